package fm.icelink;

/**
 * A view of an RTP packet (RFC 3550) over a DataBuffer. Setters write through to the buffer;
 * adding CSRCs or a header extension grows the same DataBuffer object in place.
 */
public class RtpPacket {
    private DataBuffer __buffer;

    private RtpPacket(DataBuffer buffer) {
        __buffer = buffer;
    }

    /**
     * Returns null when the buffer is not a well-formed RTP packet.
     */
    public static RtpPacket wrap(DataBuffer buffer) {
        if (buffer.getLength() < 12 || (buffer.read8(0) >> 6) != 2) {
            return null;
        }
        RtpPacket packet = new RtpPacket(buffer);
        // The extension's own header must fit before its length can be read.
        if (12 + 4 * packet.getContributingSourceCount() + (packet.getExtension() ? 4 : 0) > buffer.getLength()
            || packet.getHeaderLength() + packet.getPaddingLength() > buffer.getLength()) {
            return null;
        }
        return packet;
    }

    public DataBuffer getBuffer() {
        return __buffer;
    }

    private int getContributingSourceCount() {
        return __buffer.read8(0) & 0x0F;
    }

    private boolean getExtension() {
        return (__buffer.read8(0) & 0x10) != 0;
    }

    private int getPaddingLength() {
        return (__buffer.read8(0) & 0x20) != 0 ? __buffer.read8(__buffer.getLength() - 1) : 0;
    }

    /**
     * 12 bytes, plus the CSRC list, plus the header extension with its 4-byte header.
     */
    public int getHeaderLength() {
        int length = 12 + 4 * getContributingSourceCount();
        if (getExtension()) {
            length += 4 + 4 * __buffer.read16(length + 2);
        }
        return length;
    }

    public int getPayloadType() {
        return __buffer.read8(1) & 0x7F;
    }

    public void setPayloadType(int value) {
        __buffer.write8(1, (__buffer.read8(1) & 0x80) | (value & 0x7F));
    }

    public int getSequenceNumber() {
        return __buffer.read16(2);
    }

    public void setSequenceNumber(int value) {
        __buffer.write16(2, value);
    }

    public long getTimestamp() {
        return __buffer.read32(4);
    }

    public void setTimestamp(long value) {
        __buffer.write32(4, value);
    }

    public long getSynchronizationSource() {
        return __buffer.read32(8);
    }

    public void setSynchronizationSource(long value) {
        __buffer.write32(8, value);
    }

    /**
     * Null means none. Grows or shrinks the packet in place.
     */
    public void setContributingSources(long[] value) {
        int count = (value == null) ? 0 : value.length;
        splice(12, 4 * getContributingSourceCount(), 4 * count);
        __buffer.write8(0, (__buffer.read8(0) & 0xF0) | count);
        for (int index = 0; index < count; index++) {
            __buffer.write32(12 + 4 * index, value[index]);
        }
    }

    /**
     * Writes the current NTP time as 6.18 fixed-point seconds in an RFC 5285 one-byte header
     * extension element under the id the registry holds for abs-send-time. An element with that
     * id is overwritten; otherwise one is added to the one-byte extension, or the extension is
     * added. Does nothing without an id, or when the packet carries another kind of extension.
     */
    public void setAbsSendTime(RtpHeaderExtensionRegistry registry) {
        int id = (registry == null) ? -1 : registry.getId(RtpHeaderExtensionRegistry.getAbsSendTimeUri());
        if (id == -1) {
            return;
        }
        int value = (int)((NetworkTimeProtocol.dateTimeToNtp(DateExtensions.getUtcNow()) >>> 14) & 0xFFFFFF);
        int start = 12 + 4 * getContributingSourceCount();
        if (!getExtension()) {
            splice(start, 0, 8);
            __buffer.write8(0, __buffer.read8(0) | 0x10);
            __buffer.write16(start, 0xBEDE);
            __buffer.write16(start + 2, 1);
            writeAbsSendTime(start + 4, id, value);
            return;
        }
        if (__buffer.read16(start) != 0xBEDE) {
            return;
        }
        int end = getHeaderLength();
        int offset = start + 4;
        while (offset < end) {
            int elementId = __buffer.read8(offset) >> 4;
            if (elementId == 15) {
                break;
            }
            if (elementId == id) {
                writeAbsSendTime(offset, id, value);
                return;
            }
            // A zero byte is padding; an element is its id/length byte plus 1-16 bytes of data.
            offset += (elementId == 0) ? 1 : 2 + (__buffer.read8(offset) & 0x0F);
        }
        splice(end, 0, 4);
        __buffer.write16(start + 2, __buffer.read16(start + 2) + 1);
        writeAbsSendTime(end, id, value);
    }

    private void writeAbsSendTime(int offset, int id, int value) {
        __buffer.write8(offset, (id << 4) | 2);
        __buffer.write8(offset + 1, value >>> 16);
        __buffer.write16(offset + 2, value);
    }

    /**
     * The bytes after the header, less any padding.
     */
    public DataBuffer getPayload() {
        int headerLength = getHeaderLength();
        return __buffer.subset(headerLength, __buffer.getLength() - headerLength - getPaddingLength());
    }

    /**
     * Replaces removeLength bytes at offset with insertLength zero bytes, through setData.
     */
    private void splice(int offset, int removeLength, int insertLength) {
        if (removeLength == insertLength) {
            return;
        }
        byte[] bytes = new byte[__buffer.getLength() - removeLength + insertLength];
        System.arraycopy(__buffer.getData(), __buffer.getIndex(), bytes, 0, offset);
        System.arraycopy(__buffer.getData(), __buffer.getIndex() + offset + removeLength, bytes, offset + insertLength, __buffer.getLength() - offset - removeLength);
        __buffer.setData(bytes);
    }
}
