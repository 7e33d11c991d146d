/*
 * Models an RTCP goodbye packet that lists the leaving sources and an optional reason. The source
 * count rides in the header count. The body holds one 4-byte SSRC per source, then, when there is
 * a reason, a one-byte length followed by the reason's UTF-8 bytes. parseBody reverses writeBody
 * and returns null when a declared length runs past the body.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * A goodbye (PT 203): the sources leaving and an optional reason.
 */
public class ByeControlFrame extends MediaControlFrame {
    private long[] _synchronizationSources;
    private String _reason;

    public ByeControlFrame(long ssrc) {
        this(new long[]{ssrc}, null);
    }

    public ByeControlFrame(long ssrc, String reason) {
        this(new long[]{ssrc}, reason);
    }

    /**
     * The public constructors wrap only one SSRC; parseBody uses this constructor to keep however
     * many SSRCs the header count gave.
     */
    private ByeControlFrame(long[] ssrcs, String reason) {
        super(203);
        _synchronizationSources = ssrcs;
        _reason = reason;
    }

    public int getSourceCount() {
        return _synchronizationSources.length;
    }

    public long[] getSynchronizationSources() {
        return _synchronizationSources;
    }

    public void setSynchronizationSources(long[] value) {
        _synchronizationSources = value;
    }

    public String getReason() {
        return _reason;
    }

    int getHeaderCount() {
        return _synchronizationSources.length;
    }

    int getBodyLength() {
        // The reason is measured in UTF-8 bytes, not characters. For example, two sources and the
        // reason "bye" give 4*2 + 1 + 3 = 12 bytes.
        return 4 * _synchronizationSources.length + (_reason == null ? 0 : 1 + _reason.getBytes(StandardCharsets.UTF_8).length);
    }

    void writeBody(DataBuffer body) {
        int offset = 4 * _synchronizationSources.length;
        for (int index = 0; index < _synchronizationSources.length; index++) {
            body.write32(4 * index, _synchronizationSources[index]);
        }
        if (_reason != null) {
            // write8 keeps only the low 8 bits, so the reason's UTF-8 length must stay below 256
            // for parseBody to read the same length back.
            body.write8(offset, _reason.getBytes(StandardCharsets.UTF_8).length);
            body.writeBytes(offset + 1, _reason.getBytes(StandardCharsets.UTF_8));
        }
    }

    static ByeControlFrame parseBody(int count, DataBuffer body) {
        int offset = 4 * count;
        // Rejects a header count whose SSRCs would not fit in the body.
        if (offset > body.getLength()) {
            return null;
        }
        long[] ssrcs = new long[count];
        for (int index = 0; index < count; index++) {
            ssrcs[index] = body.read32(4 * index);
        }
        String reason = null;
        // Any bytes after the SSRCs are read as a reason: a length byte, then that many UTF-8
        // bytes. A length that runs past the end rejects the whole packet.
        if (offset < body.getLength()) {
            int length = body.read8(offset);
            if (offset + 1 + length > body.getLength()) {
                return null;
            }
            reason = new String(body.subset(offset + 1, length).toArray(), StandardCharsets.UTF_8);
        }
        return new ByeControlFrame(ssrcs, reason);
    }
}
