/*
 * Packs generic NACK entries into the control information of a generic NACK and reads them back.
 * Each entry takes 4 bytes: the 16-bit lost packet id at offset 0, then its 16-bit bitmask at
 * offset 2, so entry i starts at byte 4*i.
 */
package fm.icelink;

/**
 * A generic NACK (RTPFB, FMT 1, RFC 4585 section 6.2.1).
 */
public class GenericNackControlFrame extends FeedbackControlFrame {
    private GenericNack[] _genericNacks;

    public GenericNackControlFrame(GenericNack... genericNacks) {
        super(205, 1);
        _genericNacks = genericNacks;
    }

    public GenericNack[] getGenericNacks() {
        return _genericNacks;
    }

    int getFciLength() {
        return 4 * _genericNacks.length;
    }

    void writeFci(DataBuffer fci) {
        for (int index = 0; index < _genericNacks.length; index++) {
            fci.write16(4 * index, _genericNacks[index].getPacketId());
            fci.write16(4 * index + 2, _genericNacks[index].getBitmask());
        }
    }

    static GenericNackControlFrame parseFci(DataBuffer fci) {
        // A trailing fragment under 4 bytes is dropped, and an empty FCI gives a frame with no
        // entries rather than null, unlike the FIR parser.
        GenericNack[] genericNacks = new GenericNack[fci.getLength() / 4];
        for (int index = 0; index < genericNacks.length; index++) {
            genericNacks[index] = new GenericNack(fci.read16(4 * index), fci.read16(4 * index + 2));
        }
        return new GenericNackControlFrame(genericNacks);
    }
}
