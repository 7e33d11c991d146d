/*
 * Sender-side values for one media stream, bytes and packets sent and a round trip time, stored as
 * given by their setters with no checks or derived values.
 */
package fm.icelink;

public class MediaSenderStats extends MediaStats {
    private long _bytesSent;
    private long _packetsSent;
    private int _roundTripTime;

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
