/*
 * Packs and unpacks the single 32-bit FCI word of a slice loss indication.
 */
package fm.icelink;

/**
 * A slice loss indication (PSFB, FMT 2): first macroblock (13 bits), number of macroblocks (13
 * bits) and picture id (6 bits).
 */
public class SliControlFrame extends FeedbackControlFrame {
    private int _first;
    private int _number;
    private int _pictureId;

    public SliControlFrame(int first, int number, int pictureId) {
        super(206, 2);
        _first = first;
        _number = number;
        _pictureId = pictureId;
    }

    public int getFirst() {
        return _first;
    }

    public int getNumber() {
        return _number;
    }

    public int getPictureId() {
        return _pictureId;
    }

    int getFciLength() {
        return 4;
    }

    void writeFci(DataBuffer fci) {
        // The fields land in bits 31-19, 18-6 and 5-0, and the cast to long keeps bit 31 from
        // turning the value negative. Example: first 1, number 2 and picture 3 give 524288 + 128 +
        // 3 = 524419.
        fci.write32(0, ((long)(_first & 0x1FFF) << 19) | ((_number & 0x1FFF) << 6) | (_pictureId & 0x3F));
    }

    static SliControlFrame parseFci(DataBuffer fci) {
        if (fci.getLength() < 4) {
            return null;
        }
        long value = fci.read32(0);
        // The word holds 32 bits, so shifting right by 19 leaves only the first field.
        return new SliControlFrame((int)(value >>> 19), (int)(value >>> 6) & 0x1FFF, (int)value & 0x3F);
    }
}
