/*
 * Builds and parses the control information of a full intra request. Each entry fills an 8-byte
 * slot: the 32-bit SSRC at offset 0 and the 8-bit sequence number at offset 4, with bytes 5 to 7
 * left unwritten. getFciLength sizes the buffer that writeFci then fills, and parseFci reads one
 * back into entries.
 */
package fm.icelink;

/**
 * A full intra request (PSFB, FMT 4, RFC 5104): one 8-byte entry per SSRC.
 */
public class FirControlFrame extends FeedbackControlFrame {
    private FirEntry[] _entries;

    public FirControlFrame(FirEntry... entries) {
        super(206, 4);
        _entries = entries;
    }

    public FirEntry[] getEntries() {
        return _entries;
    }

    /**
     * Null when the frame was built with no entries.
     */
    public FirEntry getEntry() {
        return _entries.length == 0 ? null : _entries[0];
    }

    int getFciLength() {
        return 8 * _entries.length;
    }

    void writeFci(DataBuffer fci) {
        for (int index = 0; index < _entries.length; index++) {
            fci.write32(8 * index, _entries[index].getSynchronizationSource());
            fci.write8(8 * index + 4, _entries[index].getSequenceNumber());
        }
    }

    static FirControlFrame parseFci(DataBuffer fci) {
        // Integer division drops a trailing partial slot, so a 20-byte FCI gives 2 entries.
        FirEntry[] entries = new FirEntry[fci.getLength() / 8];
        for (int index = 0; index < entries.length; index++) {
            entries[index] = new FirEntry(fci.read32(8 * index), fci.read8(8 * index + 4));
        }
        // An FCI shorter than 8 bytes yields null rather than a frame with no entries.
        return entries.length == 0 ? null : new FirControlFrame(entries);
    }
}
