/*
 * Builds and parses the body of an RTCP source description. The header count is the number of
 * chunks, and the body is the chunks back to back, each padded to a 32-bit boundary. Parsing walks
 * the body chunk by chunk and returns null on any read that would pass its end.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A source description (PT 202): one chunk per source.
 */
public class SdesControlFrame extends MediaControlFrame {
    private SdesChunk[] _chunks;

    public SdesControlFrame(SdesChunk... chunks) {
        super(202);
        _chunks = chunks;
    }

    public SdesChunk[] getChunks() {
        return _chunks;
    }

    int getHeaderCount() {
        return _chunks.length;
    }

    int getBodyLength() {
        int length = 0;
        for (SdesChunk chunk : _chunks) {
            length += chunk.getLength();
        }
        return length;
    }

    void writeBody(DataBuffer body) {
        int offset = 0;
        for (SdesChunk chunk : _chunks) {
            chunk.write(body, offset);
            // getLength includes the padding, so each chunk starts on a 32-bit boundary.
            offset += chunk.getLength();
        }
    }

    static SdesControlFrame parseBody(int count, DataBuffer body) {
        SdesChunk[] chunks = new SdesChunk[count];
        int offset = 0;
        for (int index = 0; index < count; index++) {
            if (offset + 4 > body.getLength()) {
                return null;
            }
            long ssrc = body.read32(offset);
            offset += 4;
            ArrayList<SdesItem> items = new ArrayList<SdesItem>();
            // Items run until a null type byte; the chunk then ends on the next 32-bit boundary.
            while (true) {
                if (offset >= body.getLength()) {
                    return null;
                }
                int type = body.read8(offset);
                if (type == 0) {
                    break;
                }
                // Checks that both the length byte and the text it announces lie inside the body.
                if (offset + 2 > body.getLength() || offset + 2 + body.read8(offset + 1) > body.getLength()) {
                    return null;
                }
                byte[] text = body.subset(offset + 2, body.read8(offset + 1)).toArray();
                items.add(new SdesItem(type, new String(text, StandardCharsets.UTF_8)));
                offset += 2 + text.length;
            }
            // offset sits on the null type byte: a null at 11 moves to 12 and a null at 12 moves
            // to 16, matching SdesChunk.getLength.
            offset = (offset + 4) & ~3;
            chunks[index] = new SdesChunk(ssrc, items.toArray(new SdesItem[0]));
        }
        return new SdesControlFrame(chunks);
    }
}
