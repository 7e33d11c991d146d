/*
 * Models an RTCP application-defined packet. The constructor or parseBody fills the fields, and
 * the base class uses getHeaderCount, getBodyLength and writeBody to lay out the packet. The
 * subtype travels in the header count slot. The body is the SSRC, four name bytes, then the data.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * An application-defined packet (PT 204): subtype, SSRC, a 4-character ASCII name and data (a
 * multiple of 4 bytes; zero padding is added otherwise).
 */
public class AppControlFrame extends MediaControlFrame {
    private long _synchronizationSource;
    private int _subtype;
    private String _name;
    private byte[] _data;

    public AppControlFrame(long ssrc, int subtype, String name, byte[] data) {
        super(204);
        _synchronizationSource = ssrc;
        _subtype = subtype;
        _name = name;
        _data = data;
    }

    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    public int getSubtype() {
        return _subtype;
    }

    public String getName() {
        return _name;
    }

    public byte[] getData() {
        return _data;
    }

    int getHeaderCount() {
        return _subtype;
    }

    int getBodyLength() {
        return 8 + _data.length;
    }

    void writeBody(DataBuffer body) {
        body.write32(0, _synchronizationSource);
        // The name must encode to four ASCII bytes, because the body reserves offsets 4 to 7 for
        // it and the data starts at 8.
        body.writeBytes(4, _name.getBytes(StandardCharsets.US_ASCII));
        body.writeBytes(8, _data);
    }

    static AppControlFrame parseBody(int count, DataBuffer body) {
        // Fewer than 8 bytes cannot hold the SSRC and the name, so the body is rejected with null.
        if (body.getLength() < 8) {
            return null;
        }
        String name = new String(body.subset(4, 4).toArray(), StandardCharsets.US_ASCII);
        // Everything from byte 8 to the end is copied out as the data, so a body of exactly 8
        // bytes gives an empty array.
        return new AppControlFrame(body.read32(0), count, name, body.subset(8, body.getLength() - 8).toArray());
    }
}
