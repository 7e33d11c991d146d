/*
 * Receiver report built on the shared report layout with no sender info, so its body is the SSRC
 * followed by the report blocks.
 */
package fm.icelink;

/**
 * A receiver report (PT 201).
 */
public class RRControlFrame extends ReportControlFrame {
    public RRControlFrame() {
        super(201, 0, 0, null);
    }

    public RRControlFrame(long ssrc, ReportBlock reportBlock) {
        super(201, 0, ssrc, reportBlock);
    }

    static RRControlFrame parseBody(int count, DataBuffer body) {
        // An empty frame with no block, so readReport appends only the parsed blocks; null means
        // the body was too short.
        RRControlFrame frame = new RRControlFrame();
        return frame.readReport(count, body) ? frame : null;
    }
}
