package fm.icelink;

import java.util.ArrayList;

/**
 * An RTCP packet (RFC 3550 section 6). Its wire form is built from the current field values on
 * each call to getDataBuffer, so changes made after construction are sent.
 */
public abstract class MediaControlFrame {
    private int __packetType;

    MediaControlFrame(int packetType) {
        __packetType = packetType;
    }

    /**
     * The 5-bit count (or feedback message type) of the common header.
     */
    abstract int getHeaderCount();

    /**
     * The bytes after the 4-byte common header; zero padding to 32 bits is added.
     */
    abstract int getBodyLength();

    abstract void writeBody(DataBuffer body);

    public DataBuffer getDataBuffer() {
        DataBuffer buffer = DataBuffer.allocate(4 + ((getBodyLength() + 3) & ~3));
        buffer.write8(0, 0x80 | getHeaderCount());
        buffer.write8(1, __packetType);
        buffer.write16(2, buffer.getLength() / 4 - 1);
        writeBody(buffer.subset(4, buffer.getLength() - 4));
        return buffer;
    }

    /**
     * Splits a compound RTCP packet into frames. Packets of an unknown type or feedback message
     * type are skipped; a malformed compound gives null.
     */
    public static MediaControlFrame[] parse(DataBuffer compound) {
        ArrayList<MediaControlFrame> frames = new ArrayList<MediaControlFrame>();
        int offset = 0;
        while (offset < compound.getLength()) {
            if (compound.getLength() - offset < 4 || (compound.read8(offset) >> 6) != 2) {
                return null;
            }
            int length = 4 * (compound.read16(offset + 2) + 1);
            if (offset + length > compound.getLength()) {
                return null;
            }
            int padding = 0;
            if ((compound.read8(offset) & 0x20) != 0) {
                padding = compound.read8(offset + length - 1);
                if (padding == 0 || padding > length - 4) {
                    return null;
                }
            }
            int count = compound.read8(offset) & 0x1F;
            int packetType = compound.read8(offset + 1);
            DataBuffer body = compound.subset(offset + 4, length - 4 - padding);
            offset += length;
            MediaControlFrame frame;
            if (packetType == 200) {
                frame = SRControlFrame.parseBody(count, body);
            }
            else if (packetType == 201) {
                frame = RRControlFrame.parseBody(count, body);
            }
            else if (packetType == 202) {
                frame = SdesControlFrame.parseBody(count, body);
            }
            else if (packetType == 203) {
                frame = ByeControlFrame.parseBody(count, body);
            }
            else if (packetType == 204) {
                frame = AppControlFrame.parseBody(count, body);
            }
            else if ((packetType == 205 && count == 1) || (packetType == 206 && ((count >= 1 && count <= 4) || count == 15))) {
                frame = FeedbackControlFrame.parseBody(packetType, count, body);
            }
            else {
                continue;
            }
            if (frame == null) {
                return null;
            }
            frames.add(frame);
        }
        return frames.toArray(new MediaControlFrame[0]);
    }
}
