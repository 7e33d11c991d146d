package fm.icelink;

import java.util.Date;

public class MediaReceiverStats {
    private String _id;
    private Date _timestamp;
    private long _synchronizationSource;
    private CodecStats _codec;
    private long _nackCount;
    private long _pliCount;
    private long _firCount;
    private long _bytesReceived;
    private long _packetsReceived;
    private int _packetsLost;
    private long _packetsDiscarded;
    private int _jitter;

    public String getId() {
        return _id;
    }

    public void setId(String value) {
        _id = value;
    }

    public Date getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(Date value) {
        _timestamp = value;
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    public CodecStats getCodec() {
        return _codec;
    }

    public void setCodec(CodecStats value) {
        _codec = value;
    }

    public long getNackCount() {
        return _nackCount;
    }

    public void setNackCount(long value) {
        _nackCount = value;
    }

    public long getPliCount() {
        return _pliCount;
    }

    public void setPliCount(long value) {
        _pliCount = value;
    }

    public long getFirCount() {
        return _firCount;
    }

    public void setFirCount(long value) {
        _firCount = value;
    }

    public long getBytesReceived() {
        return _bytesReceived;
    }

    public void setBytesReceived(long value) {
        _bytesReceived = value;
    }

    public long getPacketsReceived() {
        return _packetsReceived;
    }

    public void setPacketsReceived(long value) {
        _packetsReceived = value;
    }

    public int getPacketsLost() {
        return _packetsLost;
    }

    public void setPacketsLost(int value) {
        _packetsLost = value;
    }

    public long getPacketsDiscarded() {
        return _packetsDiscarded;
    }

    public void setPacketsDiscarded(long value) {
        _packetsDiscarded = value;
    }

    public int getJitter() {
        return _jitter;
    }

    public void setJitter(int value) {
        _jitter = value;
    }
}
