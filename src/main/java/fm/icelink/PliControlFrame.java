package fm.icelink;

/**
 * A picture loss indication (PSFB, FMT 1); it has no FCI.
 */
public class PliControlFrame extends FeedbackControlFrame {
    public PliControlFrame() {
        super(206, 1);
    }

    int getFciLength() {
        return 0;
    }

    void writeFci(DataBuffer fci) {
    }
}
