package fm.icelink;

import java.util.ArrayList;

/**
 * Unwraps received RED packets (RFC 2198) and recovers a single lost media packet per ULPFEC
 * packet (RFC 5109, one level) by XOR.
 */
public class FecReceiver {
    // Recent media packets (plain RTP), indexed by sequence number modulo the length.
    private byte[][] __history = new byte[64][];

    // FEC packets not yet used: a 12-byte RTP header (for the SSRC) then the ULPFEC packet.
    // Kept until they recover a packet, protect nothing missing, or are pushed out by newer ones.
    private ArrayList<byte[]> __fecPackets = new ArrayList<byte[]>();

    // Packets ready to hand on, in sequence order.
    private ArrayList<byte[]> __ready = new ArrayList<byte[]>();

    /**
     * Takes the primary (last) block of a RED packet. An FEC block is kept for recovery; a media
     * block is rebuilt as a plain RTP packet and made ready unless already seen. Returns true
     * when any packet is ready.
     */
    public boolean addReceivedRedPacket(int headerLength, int sequenceNumber, DataBuffer redPacket, int length, int ulpfecPayloadType) {
        // Redundant block headers (F=1) are 4 bytes and carry a 10-bit block length.
        int offset = headerLength;
        int skipped = 0;
        while (offset < length && (redPacket.read8(offset) & 0x80) != 0) {
            skipped += redPacket.read16(offset + 2) & 0x3FF;
            offset += 4;
        }
        int start = offset + 1 + skipped;
        if (start > length) {
            return __ready.size() > 0;
        }
        int blockPayloadType = redPacket.read8(offset) & 0x7F;
        boolean isFec = blockPayloadType == ulpfecPayloadType;
        int copied = isFec ? 12 : headerLength;
        byte[] packet = new byte[copied + length - start];
        System.arraycopy(redPacket.getData(), redPacket.getIndex(), packet, 0, copied);
        System.arraycopy(redPacket.getData(), redPacket.getIndex() + start, packet, copied, length - start);
        if (isFec) {
            if (packet.length < 26) {
                return __ready.size() > 0;
            }
            __fecPackets.add(packet);
            if (__fecPackets.size() > 8) {
                __fecPackets.remove(0);
            }
        }
        else {
            if (find(sequenceNumber) != null) {
                return __ready.size() > 0;
            }
            packet[1] = (byte)((packet[1] & 0x80) | blockPayloadType);
            store(packet);
            addReady(packet);
        }
        recover();
        return __ready.size() > 0;
    }

    /**
     * Adds every ready packet to the list and clears the ready set.
     */
    public boolean processReceivedFec(LinkedList<DataBuffer> packets) {
        for (int i = 0; i < __ready.size(); i++) {
            packets.addLast(DataBuffer.wrap(__ready.get(i).clone()));
        }
        boolean added = __ready.size() > 0;
        __ready.clear();
        return added;
    }

    private void recover() {
        for (int i = __fecPackets.size() - 1; i >= 0; i--) {
            byte[] fec = __fecPackets.get(i);
            int base = read16(fec, 14);
            int mask = read16(fec, 24);
            int missing = -1;
            int missingCount = 0;
            for (int bit = 0; bit < 16; bit++) {
                int sequenceNumber = (base + bit) & 0xFFFF;
                if ((mask & (0x8000 >>> bit)) != 0 && find(sequenceNumber) == null) {
                    missing = sequenceNumber;
                    missingCount++;
                }
            }
            if (missingCount > 1) {
                continue;
            }
            __fecPackets.remove(i);
            if (missingCount == 1) {
                byte[] packet = rebuild(fec, base, mask, missing);
                if (packet != null) {
                    store(packet);
                    addReady(packet);
                }
            }
        }
    }

    /**
     * XORs the FEC header (less the level header) and level-0 payload with the held packets'
     * header bytes, length after the fixed header, and bytes after it.
     */
    private byte[] rebuild(byte[] fec, int base, int mask, int missing) {
        int protectionLength = Math.min(read16(fec, 22), fec.length - 26);
        byte[] bits = new byte[10 + protectionLength];
        System.arraycopy(fec, 12, bits, 0, 10);
        System.arraycopy(fec, 26, bits, 10, protectionLength);
        for (int bit = 0; bit < 16; bit++) {
            int sequenceNumber = (base + bit) & 0xFFFF;
            if ((mask & (0x8000 >>> bit)) != 0 && sequenceNumber != missing) {
                byte[] held = find(sequenceNumber);
                for (int j = 0; j < 8; j++) {
                    bits[j] ^= held[j];
                }
                bits[8] ^= (byte)((held.length - 12) >>> 8);
                bits[9] ^= (byte)(held.length - 12);
                for (int j = 12; j < held.length && j - 2 < bits.length; j++) {
                    bits[j - 2] ^= held[j];
                }
            }
        }
        int length = read16(bits, 8);
        if (10 + length > bits.length) {
            return null;
        }
        byte[] packet = new byte[12 + length];
        packet[0] = (byte)(0x80 | (bits[0] & 0x3F));
        packet[1] = bits[1];
        packet[2] = (byte)(missing >>> 8);
        packet[3] = (byte)missing;
        System.arraycopy(bits, 4, packet, 4, 4);
        System.arraycopy(fec, 8, packet, 8, 4);
        System.arraycopy(bits, 10, packet, 12, length);
        return packet;
    }

    private byte[] find(int sequenceNumber) {
        byte[] held = __history[sequenceNumber & 63];
        return held != null && read16(held, 2) == sequenceNumber ? held : null;
    }

    // A late packet does not push a newer one out of its slot.
    private void store(byte[] packet) {
        int sequenceNumber = read16(packet, 2);
        byte[] held = __history[sequenceNumber & 63];
        if (held == null || isNewer(sequenceNumber, read16(held, 2))) {
            __history[sequenceNumber & 63] = packet;
        }
    }

    private void addReady(byte[] packet) {
        int i = __ready.size();
        while (i > 0 && isNewer(read16(__ready.get(i - 1), 2), read16(packet, 2))) {
            i--;
        }
        __ready.add(i, packet);
    }

    private static boolean isNewer(int sequenceNumber, int other) {
        int difference = (sequenceNumber - other) & 0xFFFF;
        return difference != 0 && difference < 0x8000;
    }

    private static int read16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 8 | (bytes[offset + 1] & 0xFF);
    }
}
