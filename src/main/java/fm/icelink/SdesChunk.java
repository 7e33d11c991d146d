/*
 * Holds one SSRC with its SDES items, and computes and writes their wire form: the SSRC word, then
 * each item as a type byte, a length byte and UTF-8 text.
 */
package fm.icelink;

/**
 * An SDES chunk: an SSRC and its items.
 */
public class SdesChunk {
    private long _synchronizationSource;
    private SdesItem[] _sourceDescriptionItems;

    public SdesChunk(long ssrc, SdesItem... items) {
        _synchronizationSource = ssrc;
        _sourceDescriptionItems = items;
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    public SdesItem[] getSourceDescriptionItems() {
        return _sourceDescriptionItems;
    }

    /**
     * The SSRC, the items, then 1-4 null bytes ending on a 32-bit boundary.
     */
    int getLength() {
        int length = 4;
        for (SdesItem item : _sourceDescriptionItems) {
            length += 2 + item.getTextBytes().length;
        }
        // Example: an SSRC plus one item with 5 bytes of text is 11 bytes, giving 12 (one null
        // byte); an exact 12 gives 16 (four null bytes), so a terminator always fits.
        return (length + 4) & ~3;
    }

    void write(DataBuffer buffer, int offset) {
        buffer.write32(offset, _synchronizationSource);
        offset += 4;
        for (SdesItem item : _sourceDescriptionItems) {
            byte[] text = item.getTextBytes();
            buffer.write8(offset, item.getType());
            // The length takes one byte, so the text must fit in 255 bytes.
            buffer.write8(offset + 1, text.length);
            buffer.writeBytes(offset + 2, text);
            offset += 2 + text.length;
        }
    }
}
