package fm.icelink;

/**
 * A reference picture selection indication (PSFB, FMT 3): a payload type and a native bit
 * string, padded to 32 bits with the padding bit count in the first byte.
 */
public class RpsiControlFrame extends FeedbackControlFrame {
    private int _payloadType;
    private byte[] _bitString;

    public RpsiControlFrame(int payloadType, byte[] bitString) {
        super(206, 3);
        _payloadType = payloadType;
        _bitString = bitString;
    }

    public int getPayloadType() {
        return _payloadType;
    }

    public byte[] getBitString() {
        return _bitString;
    }

    int getFciLength() {
        return (2 + _bitString.length + 3) & ~3;
    }

    void writeFci(DataBuffer fci) {
        fci.write8(0, 8 * (fci.getLength() - 2 - _bitString.length));
        fci.write8(1, _payloadType & 0x7F);
        fci.writeBytes(2, _bitString);
    }

    static RpsiControlFrame parseFci(DataBuffer fci) {
        if (fci.getLength() < 2 || fci.read8(0) / 8 > fci.getLength() - 2) {
            return null;
        }
        return new RpsiControlFrame(fci.read8(1) & 0x7F, fci.subset(2, fci.getLength() - 2 - fci.read8(0) / 8).toArray());
    }
}
