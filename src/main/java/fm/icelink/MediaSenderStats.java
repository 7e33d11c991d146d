package fm.icelink;

import java.util.Date;

public class MediaSenderStats {
    private String _id;
    private Date _timestamp;
    private long _synchronizationSource;
    private CodecStats _codec;
    private long _nackCount;
    private long _pliCount;
    private long _firCount;
    private long _bytesSent;
    private long _packetsSent;
    private int _roundTripTime;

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

    public long getBytesSent() {
        return _bytesSent;
    }

    public void setBytesSent(long value) {
        _bytesSent = value;
    }

    public long getPacketsSent() {
        return _packetsSent;
    }

    public void setPacketsSent(long value) {
        _packetsSent = value;
    }

    public int getRoundTripTime() {
        return _roundTripTime;
    }

    public void setRoundTripTime(int value) {
        _roundTripTime = value;
    }
}
