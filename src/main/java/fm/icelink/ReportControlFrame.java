/*
 * Shared body layout for sender and receiver reports: a 4-byte SSRC, a sender-info section whose
 * length the subclass passes in, then 24 bytes per report block. The block count doubles as the
 * header count, and getBodyLength sizes the body. writeBody fills it, using writeSenderInfo for
 * the middle section, and readReport parses a body for a given count.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * A sender or receiver report: the sender's SSRC, any sender information, then report blocks.
 */
public abstract class ReportControlFrame extends MediaControlFrame {
    private long _synchronizationSource;
    /**
     * The setter keeps at most one block, but readReport can add many.
     */
    private ArrayList<ReportBlock> __reportBlocks = new ArrayList<ReportBlock>();
    private int __senderInfoLength;

    ReportControlFrame(int packetType, int senderInfoLength, long synchronizationSource, ReportBlock reportBlock) {
        super(packetType);
        __senderInfoLength = senderInfoLength;
        _synchronizationSource = synchronizationSource;
        setReportBlock(reportBlock);
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    public ReportBlock getReportBlock() {
        return __reportBlocks.size() == 0 ? null : __reportBlocks.get(0);
    }

    /**
     * Replaces all report blocks with this one; null removes them all.
     */
    public void setReportBlock(ReportBlock value) {
        __reportBlocks.clear();
        if (value != null) {
            __reportBlocks.add(value);
        }
    }

    public ReportBlock[] getReportBlocks() {
        // A new array each call, so changing it leaves the frame's list as it was.
        return __reportBlocks.toArray(new ReportBlock[0]);
    }

    int getHeaderCount() {
        return __reportBlocks.size();
    }

    int getBodyLength() {
        // No sender info and one block gives 4 + 0 + 24 = 28 bytes.
        return 4 + __senderInfoLength + 24 * __reportBlocks.size();
    }

    void writeBody(DataBuffer body) {
        body.write32(0, _synchronizationSource);
        writeSenderInfo(body.subset(4, __senderInfoLength));
        for (int index = 0; index < __reportBlocks.size(); index++) {
            __reportBlocks.get(index).write(body, 4 + __senderInfoLength + 24 * index);
        }
    }

    /**
     * Writes nothing here; an override fills the __senderInfoLength bytes that follow the SSRC.
     */
    void writeSenderInfo(DataBuffer senderInfo) {
    }

    boolean readReport(int count, DataBuffer body) {
        // Rejects a body shorter than the count claims before anything is read, so the loop below
        // stays in range.
        if (body.getLength() < 4 + __senderInfoLength + 24 * count) {
            return false;
        }
        _synchronizationSource = body.read32(0);
        // Appends to the blocks already there, so it expects a frame built without one, as
        // RRControlFrame.parseBody makes.
        for (int index = 0; index < count; index++) {
            __reportBlocks.add(ReportBlock.read(body, 4 + __senderInfoLength + 24 * index));
        }
        return true;
    }
}
