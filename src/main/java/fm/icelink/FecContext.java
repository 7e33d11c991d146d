package fm.icelink;

import java.util.Arrays;

/**
 * The producer's current group: a fixed number of consecutive media packets, and the ULPFEC
 * packet (RFC 5109, one level, 16-bit mask) built up from them by XOR as they are added.
 */
public class FecContext {
    private int _groupSize;

    // The ULPFEC packet under construction (null while the group is empty).
    private byte[] __fec;
    private int __count;
    private int __nextSequenceNumber;

    public FecContext() {
        setGroupSize(4);
    }

    public int getGroupSize() {
        return _groupSize;
    }

    private void setGroupSize(int value) {
        _groupSize = value;
    }

    /**
     * Adds a media packet of the given length to the group. A packet that does not follow the
     * last one starts a new group. Returns the finished ULPFEC packet when the group is full
     * (the next packet then starts a new group), else null.
     */
    byte[] add(DataBuffer packet, int length) {
        int sequenceNumber = packet.read16(2);
        if (__count > 0 && sequenceNumber != __nextSequenceNumber) {
            __count = 0;
        }
        if (__count == 0) {
            __fec = new byte[14];
            __fec[2] = (byte)(sequenceNumber >>> 8);
            __fec[3] = (byte)sequenceNumber;
        }
        int protectedLength = length - 12;
        if (14 + protectedLength > __fec.length) {
            __fec = Arrays.copyOf(__fec, 14 + protectedLength);
            __fec[10] = (byte)(protectedLength >>> 8);
            __fec[11] = (byte)protectedLength;
        }
        // P/X/CC, M/PT and timestamp recovery.
        for (int i = 0; i < 8; i++) {
            if (i != 2 && i != 3) {
                __fec[i] ^= (byte)packet.read8(i);
            }
        }
        // Length recovery.
        __fec[8] ^= (byte)(protectedLength >>> 8);
        __fec[9] ^= (byte)protectedLength;
        // Mask bit relative to the sequence number base.
        int mask = ((__fec[12] & 0xFF) << 8 | (__fec[13] & 0xFF)) | (0x8000 >>> __count);
        __fec[12] = (byte)(mask >>> 8);
        __fec[13] = (byte)mask;
        // Everything after the fixed 12-byte header.
        for (int i = 12; i < length; i++) {
            __fec[i + 2] ^= (byte)packet.read8(i);
        }
        __count++;
        __nextSequenceNumber = (sequenceNumber + 1) & 0xFFFF;
        if (__count < getGroupSize()) {
            return null;
        }
        // E=0, L=0.
        __fec[0] &= 0x3F;
        __count = 0;
        return __fec;
    }
}
