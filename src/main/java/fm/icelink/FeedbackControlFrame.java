/*
 * Base class for RTCP feedback messages. writeBody lays out the packet sender SSRC, then the media
 * source SSRC, then the subclass's FCI sized by getFciLength, while getHeaderCount supplies the
 * message type. parseBody picks a subclass from the packet type, the message type or a marker
 * value at the start of the FCI, and sets both SSRCs on whatever frame it builds.
 */
package fm.icelink;

/**
 * A feedback message (RFC 4585): RTPFB (PT 205) or PSFB (PT 206). The header count carries the
 * feedback message type; the body is the two SSRCs and the feedback control information (FCI).
 */
public abstract class FeedbackControlFrame extends MediaControlFrame {
    private long _packetSenderSynchronizationSource;
    private long _mediaSourceSynchronizationSource;
    private int __feedbackMessageType;

    FeedbackControlFrame(int packetType, int feedbackMessageType) {
        super(packetType);
        __feedbackMessageType = feedbackMessageType;
    }

    public long getPacketSenderSynchronizationSource() {
        return _packetSenderSynchronizationSource;
    }

    public void setPacketSenderSynchronizationSource(long value) {
        _packetSenderSynchronizationSource = value;
    }

    public long getMediaSourceSynchronizationSource() {
        return _mediaSourceSynchronizationSource;
    }

    public void setMediaSourceSynchronizationSource(long value) {
        _mediaSourceSynchronizationSource = value;
    }

    int getHeaderCount() {
        return __feedbackMessageType;
    }

    int getBodyLength() {
        return 8 + getFciLength();
    }

    void writeBody(DataBuffer body) {
        body.write32(0, _packetSenderSynchronizationSource);
        body.write32(4, _mediaSourceSynchronizationSource);
        // Subclasses get a view starting after the two SSRCs, so their FCI offsets start at 0 and
        // their writes land in the packet body.
        writeFci(body.subset(8, body.getLength() - 8));
    }

    abstract int getFciLength();

    abstract void writeFci(DataBuffer fci);

    static FeedbackControlFrame parseBody(int packetType, int feedbackMessageType, DataBuffer body) {
        // Fewer than 8 bytes cannot hold both SSRCs.
        if (body.getLength() < 8) {
            return null;
        }
        DataBuffer fci = body.subset(8, body.getLength() - 8);
        FeedbackControlFrame frame;
        // Every PT 205 message is parsed as a generic NACK, whatever its message type; PT 206
        // messages are chosen by message type.
        if (packetType == 205) {
            frame = GenericNackControlFrame.parseFci(fci);
        }
        else if (feedbackMessageType == 1) {
            frame = new PliControlFrame();
        }
        else if (feedbackMessageType == 2) {
            frame = SliControlFrame.parseFci(fci);
        }
        else if (feedbackMessageType == 3) {
            frame = RpsiControlFrame.parseFci(fci);
        }
        else if (feedbackMessageType == 4) {
            frame = FirControlFrame.parseFci(fci);
        }
        else if (fci.getLength() >= 4 && fci.read32(0) == 0x52454D42L) {
            frame = RembControlFrame.parseFci(fci);
        }
        else {
            frame = new AfbControlFrame(fci.toArray());
        }
        // A parser's null result is returned unchanged, without the SSRCs.
        if (frame != null) {
            frame.setPacketSenderSynchronizationSource(body.read32(0));
            frame.setMediaSourceSynchronizationSource(body.read32(4));
        }
        return frame;
    }
}
