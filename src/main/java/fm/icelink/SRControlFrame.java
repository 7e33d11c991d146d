/*
 * Models an RTCP sender report: a 20-byte sender info section (a 64-bit NTP timestamp, an RTP
 * timestamp, and packet and octet counts) on top of the SSRC and report block that
 * ReportControlFrame handles. writeSenderInfo fills the sender info area. parseBody first lets
 * readReport take the common part, then reads the sender info from after the SSRC.
 */
package fm.icelink;

/**
 * A sender report (PT 200).
 */
public class SRControlFrame extends ReportControlFrame {
    private long _ntpTimestamp;
    private long _rtpTimestamp;
    private long _packetCount;
    private long _octetCount;

    public SRControlFrame() {
        // Payload type 200 with a 20-byte sender info section, SSRC 0 and no report block until
        // they are set or parsed.
        super(200, 20, 0, null);
    }

    public SRControlFrame(long ssrc, long ntpTimestamp, long rtpTimestamp, long packetCount, long octetCount, ReportBlock reportBlock) {
        super(200, 20, ssrc, reportBlock);
        _ntpTimestamp = ntpTimestamp;
        _rtpTimestamp = rtpTimestamp;
        _packetCount = packetCount;
        _octetCount = octetCount;
    }

    public long getNtpTimestamp() {
        return _ntpTimestamp;
    }

    public void setNtpTimestamp(long value) {
        _ntpTimestamp = value;
    }

    public long getRtpTimestamp() {
        return _rtpTimestamp;
    }

    public void setRtpTimestamp(long value) {
        _rtpTimestamp = value;
    }

    public long getPacketCount() {
        return _packetCount;
    }

    public void setPacketCount(long value) {
        _packetCount = value;
    }

    public long getOctetCount() {
        return _octetCount;
    }

    public void setOctetCount(long value) {
        _octetCount = value;
    }

    void writeSenderInfo(DataBuffer senderInfo) {
        // The 64-bit NTP value goes out as two 32-bit words, high word first, so
        // 0x0000000100000002 becomes words 1 and 2.
        senderInfo.write32(0, _ntpTimestamp >>> 32);
        senderInfo.write32(4, _ntpTimestamp);
        senderInfo.write32(8, _rtpTimestamp);
        senderInfo.write32(12, _packetCount);
        senderInfo.write32(16, _octetCount);
    }

    static SRControlFrame parseBody(int count, DataBuffer body) {
        SRControlFrame frame = new SRControlFrame();
        if (!frame.readReport(count, body)) {
            return null;
        }
        // Body offset 0 holds the SSRC, so the sender info starts at offset 4, and the two NTP
        // words are joined back high word first.
        frame.setNtpTimestamp((body.read32(4) << 32) | body.read32(8));
        frame.setRtpTimestamp(body.read32(12));
        frame.setPacketCount(body.read32(16));
        frame.setOctetCount(body.read32(20));
        return frame;
    }
}
