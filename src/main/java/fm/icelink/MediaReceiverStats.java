/*
 * Receiver-side counters for one media stream: bytes, packets received, lost and discarded, and
 * jitter. Each value is stored exactly as its setter is given it, with no checks, accumulation or
 * derived values.
 */
package fm.icelink;

public class MediaReceiverStats extends MediaStats {
    private long _bytesReceived;
    private long _packetsReceived;
    private int _packetsLost;
    private long _packetsDiscarded;
    private int _jitter;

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
