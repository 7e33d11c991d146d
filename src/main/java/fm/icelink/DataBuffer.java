package fm.icelink;

/**
 * Bytes with an offset and length, read and written in network byte order. A packet that grows in
 * place takes new bytes through setData, so every holder of this object sees the change.
 */
public class DataBuffer {
    private byte[] __data;
    private int __index;
    private int __length;

    private DataBuffer(byte[] data, int index, int length) {
        __data = data;
        __index = index;
        __length = length;
    }

    public static DataBuffer wrap(byte[] data) {
        return new DataBuffer(data, 0, data.length);
    }

    public static DataBuffer wrap(byte[] data, int index, int length) {
        return new DataBuffer(data, index, length);
    }

    public static DataBuffer allocate(int length) {
        return wrap(new byte[length]);
    }

    public byte[] getData() {
        return __data;
    }

    public int getIndex() {
        return __index;
    }

    public int getLength() {
        return __length;
    }

    /**
     * Replaces the contents with the whole array.
     */
    public void setData(byte[] data) {
        __data = data;
        __index = 0;
        __length = data.length;
    }

    /**
     * A view of part of these bytes; writes through it show here too.
     */
    public DataBuffer subset(int offset, int length) {
        return new DataBuffer(__data, __index + offset, length);
    }

    /**
     * Lets go of the bytes; the buffer is empty after.
     */
    public void free() {
        setData(new byte[0]);
    }

    public byte[] toArray() {
        byte[] bytes = new byte[__length];
        System.arraycopy(__data, __index, bytes, 0, __length);
        return bytes;
    }

    public int read8(int offset) {
        return __data[__index + offset] & 0xFF;
    }

    public int read16(int offset) {
        return (read8(offset) << 8) | read8(offset + 1);
    }

    public long read32(int offset) {
        return ((long)read16(offset) << 16) | read16(offset + 2);
    }

    public void write8(int offset, int value) {
        __data[__index + offset] = (byte)value;
    }

    public void write16(int offset, int value) {
        write8(offset, value >>> 8);
        write8(offset + 1, value);
    }

    public void write32(int offset, long value) {
        write16(offset, (int)(value >>> 16));
        write16(offset + 2, (int)value);
    }

    public void writeBytes(int offset, byte[] bytes) {
        System.arraycopy(bytes, 0, __data, __index + offset, bytes.length);
    }
}
