/*
 * Carries a REMB bitrate and SSRC list as payload-specific feedback. writeFci puts a fixed 4-byte
 * identifier first, then the SSRC count, then the bitrate as exponent and mantissa, then the
 * SSRCs; parseFci checks lengths before reading them back.
 */
package fm.icelink;

/**
 * A receiver estimated maximum bitrate (PSFB, FMT 15, "REMB"): the bitrate as a 6-bit exponent
 * and 18-bit mantissa, and the SSRCs it applies to.
 */
public class RembControlFrame extends FeedbackControlFrame {
    private long _bitrate;
    private long[] _synchronizationSources;

    public RembControlFrame(long bitrate, long[] ssrcs) {
        super(206, 15);
        _bitrate = bitrate;
        // Null becomes an empty array, so the length and the loops below never meet null.
        _synchronizationSources = (ssrcs == null) ? new long[0] : ssrcs;
    }

    /**
     * In bits per second; after a parse, mantissa shifted left by exponent.
     */
    public long getBitrate() {
        return _bitrate;
    }

    public long[] getSynchronizationSources() {
        return _synchronizationSources;
    }

    int getFciLength() {
        // 8 fixed bytes (identifier, count, exponent and mantissa), plus 4 per SSRC; two SSRCs
        // give 16.
        return 8 + 4 * _synchronizationSources.length;
    }

    void writeFci(DataBuffer fci) {
        int exponent = 0;
        long mantissa = _bitrate;
        // Halves until the mantissa fits 18 bits, dropping low bits: 1,000,000 bps passes 0x3FFFF
        // (262,143) twice and ends at mantissa 250,000 with exponent 2.
        while (mantissa > 0x3FFFF) {
            mantissa >>= 1;
            exponent++;
        }
        fci.write32(0, 0x52454D42L);
        fci.write8(4, _synchronizationSources.length);
        // Byte 5 holds the exponent in its top 6 bits and the mantissa's top 2 bits.
        fci.write8(5, (exponent << 2) | (int)(mantissa >> 16));
        fci.write16(6, (int)mantissa);
        for (int index = 0; index < _synchronizationSources.length; index++) {
            fci.write32(8 + 4 * index, _synchronizationSources[index]);
        }
    }

    static RembControlFrame parseFci(DataBuffer fci) {
        // The fixed 8 bytes must be there before the count at byte 4 is read; then 4 more bytes
        // are needed for each counted SSRC.
        if (fci.getLength() < 8 || fci.getLength() < 8 + 4 * fci.read8(4)) {
            return null;
        }
        long[] ssrcs = new long[fci.read8(4)];
        for (int index = 0; index < ssrcs.length; index++) {
            ssrcs[index] = fci.read32(8 + 4 * index);
        }
        // The low 2 bits of byte 5 join bytes 6-7 into the mantissa; the top 6 bits of byte 5 give
        // the shift.
        long mantissa = ((fci.read8(5) & 0x03) << 16) | fci.read16(6);
        return new RembControlFrame(mantissa << (fci.read8(5) >> 2), ssrcs);
    }

    public String toString() {
        StringBuilder ssrcs = new StringBuilder();
        for (int index = 0; index < _synchronizationSources.length; index++) {
            ssrcs.append(index == 0 ? "" : ", ").append(LongExtensions.toString(_synchronizationSources[index]));
        }
        return StringExtensions.format("REMB (bitrate {0} bps, SSRCs {1})", LongExtensions.toString(_bitrate), ssrcs.toString());
    }
}
