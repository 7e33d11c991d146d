package fm.icelink;

/**
 * Application layer feedback (PSFB, FMT 15) other than REMB: opaque data.
 */
public class AfbControlFrame extends FeedbackControlFrame {
    private byte[] _data;

    public AfbControlFrame(byte[] data) {
        super(206, 15);
        _data = data;
    }

    public byte[] getData() {
        return _data;
    }

    int getFciLength() {
        return _data.length;
    }

    void writeFci(DataBuffer fci) {
        fci.writeBytes(0, _data);
    }
}
