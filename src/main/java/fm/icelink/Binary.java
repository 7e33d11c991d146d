/*
 * Converts between integers and bytes in either byte order: four bytes to an unsigned value, or a
 * long to eight bytes.
 */
package fm.icelink;

public class Binary {
    public static long fromBytes32(byte[] bytes, int offset, boolean littleEndian) {
        long value = 0;
        for (int index = 0; index < 4; index++) {
            // Builds the value most significant byte first, and the mask stops sign extension. In
            // little-endian mode, bytes 01 02 03 04 give 0x04030201.
            value = (value << 8) | (bytes[offset + (littleEndian ? 3 - index : index)] & 0xFF);
        }
        return value;
    }

    public static byte[] toBytes64(long value, boolean littleEndian) {
        byte[] bytes = new byte[8];
        for (int index = 0; index < 8; index++) {
            bytes[littleEndian ? index : 7 - index] = (byte)(value >>> (8 * index));
        }
        return bytes;
    }
}
