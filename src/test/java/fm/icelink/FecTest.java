/*
 * Tests RED wrapping and ULPFEC recovery end to end. A FecProducer wraps each media packet in RED
 * and builds one FEC packet over a group of four. A FecReceiver is then fed the RED packets with
 * chosen ones left out. A single loss must be rebuilt byte for byte whether the FEC packet comes
 * first or last, while two losses leave only the received packets.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class FecTest {
    /**
     * The payload types used for the RED and ULPFEC wrappers.
     */
    private static final int RED = 116;
    private static final int ULPFEC = 117;

    /**
     * Builds an RTP packet: 0x80 is version 2, byte 1 carries the marker bit over payload type 96,
     * bytes 8-11 hold a fixed SSRC, and payload bytes come from the sequence number and position
     * so that each packet differs.
     */
    private static byte[] packet(int seq, long timestamp, boolean marker, int payloadLength) {
        DataBuffer buffer = DataBuffer.allocate(12 + payloadLength);
        buffer.write8(0, 0x80);
        buffer.write8(1, (marker ? 0x80 : 0) | 96);
        buffer.write16(2, seq);
        buffer.write32(4, timestamp);
        buffer.write32(8, 0x11223344L);
        for (int i = 0; i < payloadLength; i++) {
            buffer.write8(12 + i, seq * 7 + i * 13);
        }
        return buffer.getData();
    }

    private static FecRedPacket red(FecProducer producer, byte[] packet) {
        return producer.buildRedPacket(DataBuffer.wrap(packet), packet.length - 12, 12, RED);
    }

    // Feeds one RED packet and returns what the receiver hands on.
    private static List<byte[]> feed(FecReceiver receiver, FecRedPacket red) {
        List<byte[]> out = new ArrayList<byte[]>();
        DataBuffer data = red.getData();
        // The sequence number comes from bytes 2-3 of the RED packet; processReceivedFec runs only
        // when the add returns true, and its list collects the packets handed on.
        if (receiver.addReceivedRedPacket(12, data.read16(2), data, red.getLength(), ULPFEC)) {
            LinkedList<DataBuffer> packets = new LinkedList<DataBuffer>();
            receiver.processReceivedFec(packets);
            LinkedListEnumerator<DataBuffer> e = packets.getEnumerator();
            while (e.moveNext()) {
                out.add(e.getCurrent().toArray());
            }
        }
        return out;
    }

    /**
     * The group crosses the 65535 wrap and mixes marker bits and payload lengths from 0 to 55, so
     * recovery must restore header fields and length, not just payload bytes.
     */
    private static byte[][] group() {
        return new byte[][] {
            packet(65534, 9000, false, 30),
            packet(65535, 9000, true, 7),
            packet(0, 12000, false, 55),
            packet(1, 15000, true, 0)
        };
    }

    // Sends the group and its FEC packet, skipping the lost positions; returns all packets handed on.
    private static List<byte[]> run(boolean[] lost, boolean fecFirst) {
        byte[][] media = group();
        FecProducer producer = new FecProducer(new FecContext());
        FecRedPacket[] reds = new FecRedPacket[media.length];
        for (int i = 0; i < media.length; i++) {
            reds[i] = red(producer, media[i]);
            assertEquals(true, producer.addRtpPacketAndGenerateFec(DataBuffer.wrap(media[i]), media[i].length - 12, 12));
        }
        assertEquals(true, producer.getFecAvailable());
        FecRedPacket fec = producer.getFecPacket(RED, ULPFEC, 2, 12);
        // Taking the FEC packet clears getFecAvailable.
        assertEquals(false, producer.getFecAvailable());

        FecReceiver receiver = new FecReceiver();
        List<byte[]> out = new ArrayList<byte[]>();
        if (fecFirst) {
            out.addAll(feed(receiver, fec));
        }
        for (int i = 0; i < media.length; i++) {
            if (!lost[i]) {
                out.addAll(feed(receiver, reds[i]));
            }
        }
        if (!fecFirst) {
            out.addAll(feed(receiver, fec));
        }
        return out;
    }

    @Test
    public void redWrapThenUnwrapGivesOriginal() {
        byte[] original = packet(1234, 5678, true, 20);
        byte[] copy = original.clone();
        FecRedPacket red = red(new FecProducer(new FecContext()), original);
        // Wrapping must leave the source packet unchanged.
        assertArrayEquals(copy, original);
        FecReceiver receiver = new FecReceiver();
        List<byte[]> out = feed(receiver, red);
        assertEquals(1, out.size());
        assertArrayEquals(original, out.get(0));
        // Feeding the same RED packet again hands nothing on.
        assertEquals(0, feed(receiver, red).size());
    }

    @Test
    public void recoversEachSingleLoss() {
        for (int fecFirst = 0; fecFirst < 2; fecFirst++) {
            for (int lostIndex = 0; lostIndex < 4; lostIndex++) {
                boolean[] lost = new boolean[4];
                lost[lostIndex] = true;
                List<byte[]> out = run(lost, fecFirst == 1);
                // The three received packets plus the rebuilt one.
                assertEquals(4, out.size());
                int recovered = 0;
                for (int i = 0; i < out.size(); i++) {
                    if (Arrays.equals(group()[lostIndex], out.get(i))) {
                        recovered++;
                    }
                }
                assertEquals(1, recovered);
            }
        }
    }

    @Test
    public void noRecoveryWithTwoLost() {
        // One FEC packet over four cannot rebuild two losses, so only packets 0 and 2 pass.
        List<byte[]> out = run(new boolean[] { false, true, false, true }, false);
        assertEquals(2, out.size());
        assertArrayEquals(group()[0], out.get(0));
        assertArrayEquals(group()[2], out.get(1));
    }
}
