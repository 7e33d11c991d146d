/*
 * Holds one reception report's fields and moves them to and from 24 bytes at a given offset in a
 * DataBuffer. The order is SSRC, fraction lost, cumulative loss, extended highest sequence,
 * jitter, last SR timestamp and delay since it. ReportControlFrame places the blocks one after
 * another and calls write or read for each.
 */
package fm.icelink;

/**
 * A 24-byte reception report block (RFC 3550 section 6.4.1).
 */
public class ReportBlock {
    private long _synchronizationSource;
    /**
     * A fixed-point value in units of 1/256, one byte on the wire.
     */
    private short _fractionLost;
    /**
     * Signed, but only 24 bits of it go on the wire.
     */
    private int _cumulativeNumberOfPacketsLost;
    private long _extendedHighestSequenceNumberReceived;
    private long _interarrivalJitter;
    private long _lastSenderReportTimestamp;
    private long _delaySinceLastSenderReport;

    public ReportBlock() {
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    public short getFractionLost() {
        return _fractionLost;
    }

    public void setFractionLost(short value) {
        _fractionLost = value;
    }

    /**
     * The fraction lost as a ratio: 0.05 for 5 %.
     */
    public double getPercentLost() {
        // A stored value of 13 gives 13/256, about 0.051.
        return _fractionLost / 256.0;
    }

    public int getCumulativeNumberOfPacketsLost() {
        return _cumulativeNumberOfPacketsLost;
    }

    public void setCumulativeNumberOfPacketsLost(int value) {
        _cumulativeNumberOfPacketsLost = value;
    }

    public long getExtendedHighestSequenceNumberReceived() {
        return _extendedHighestSequenceNumberReceived;
    }

    public void setExtendedHighestSequenceNumberReceived(long value) {
        _extendedHighestSequenceNumberReceived = value;
    }

    public long getInterarrivalJitter() {
        return _interarrivalJitter;
    }

    public void setInterarrivalJitter(long value) {
        _interarrivalJitter = value;
    }

    public long getLastSenderReportTimestamp() {
        return _lastSenderReportTimestamp;
    }

    public void setLastSenderReportTimestamp(long value) {
        _lastSenderReportTimestamp = value;
    }

    public long getDelaySinceLastSenderReport() {
        return _delaySinceLastSenderReport;
    }

    public void setDelaySinceLastSenderReport(long value) {
        _delaySinceLastSenderReport = value;
    }

    void write(DataBuffer buffer, int offset) {
        buffer.write32(offset, _synchronizationSource);
        buffer.write8(offset + 4, _fractionLost);
        // The 24-bit count is split: byte 5 gets the value shifted right by 16, and bytes 6-7 get
        // the rest through write16.
        buffer.write8(offset + 5, _cumulativeNumberOfPacketsLost >> 16);
        buffer.write16(offset + 6, _cumulativeNumberOfPacketsLost);
        buffer.write32(offset + 8, _extendedHighestSequenceNumberReceived);
        buffer.write32(offset + 12, _interarrivalJitter);
        buffer.write32(offset + 16, _lastSenderReportTimestamp);
        buffer.write32(offset + 20, _delaySinceLastSenderReport);
    }

    /**
     * Reads the layout that write produces. Loss bytes FF FF FF become 0xFFFFFF00 before the
     * arithmetic shift, then -1. Bytes 00 00 05 become 5.
     */
    static ReportBlock read(DataBuffer buffer, int offset) {
        ReportBlock block = new ReportBlock();
        block.setSynchronizationSource(buffer.read32(offset));
        // Stored as read; getPercentLost divides it by 256.
        block.setFractionLost((short)buffer.read8(offset + 4));
        // Shift the 24-bit value to the top and back to extend its sign.
        block.setCumulativeNumberOfPacketsLost(((buffer.read8(offset + 5) << 24) | (buffer.read16(offset + 6) << 8)) >> 8);
        block.setExtendedHighestSequenceNumberReceived(buffer.read32(offset + 8));
        block.setInterarrivalJitter(buffer.read32(offset + 12));
        block.setLastSenderReportTimestamp(buffer.read32(offset + 16));
        block.setDelaySinceLastSenderReport(buffer.read32(offset + 20));
        return block;
    }
}
