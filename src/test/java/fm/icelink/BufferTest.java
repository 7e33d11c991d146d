/*
 * Tests NackBuffer, RtpSendBuffer and JitterBuffer with audio frames whose extended sequence
 * numbers are set apart from the RTP numbers in their packets, so wraparound past 65535 can be
 * tested. Released frames and NACKs pass through callbacks into lists that the assertions check.
 * named turns each NACK back into the RTP numbers it asks for.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BufferTest {
    /**
     * The buffers take a factory for typed frame arrays, because Java cannot create generic
     * arrays.
     */
    private static final IFunctionDelegate1<Integer, AudioFrame[]> createArray = new IFunctionDelegate1<Integer, AudioFrame[]>() {
        public String getId() {
            return "createArray";
        }

        public AudioFrame[] invoke(Integer length) {
            return new AudioFrame[length];
        }
    };

    private final List<Long> released = new ArrayList<Long>();
    private final List<GenericNackControlFrame> nacks = new ArrayList<GenericNackControlFrame>();

    private final IAction1<AudioFrame> frameCallback = new IAction1<AudioFrame>() {
        public void invoke(AudioFrame frame) {
            released.add(frame.getBuffer().getSequenceNumber());
        }
    };

    private final IAction1<GenericNackControlFrame> nackCallback = new IAction1<GenericNackControlFrame>() {
        public void invoke(GenericNackControlFrame nack) {
            nacks.add(nack);
        }
    };

    /**
     * A 16-byte RTP packet: 0x80 marks version 2, the RTP sequence number sits at byte 2 and the
     * timestamp at byte 4.
     */
    private static DataBuffer packet(int rtpSequenceNumber, long timestamp) {
        DataBuffer packet = DataBuffer.allocate(16);
        packet.write8(0, 0x80);
        packet.write16(2, rtpSequenceNumber);
        packet.write32(4, timestamp);
        return packet;
    }

    /**
     * The extended number goes on the buffer and the RTP number into the packet, so each test
     * picks both.
     */
    private static AudioFrame frame(long sequenceNumber, int rtpSequenceNumber, long timestamp) {
        AudioFormat format = new AudioFormat("opus", 8000, 1);
        format.setIsPacketized(true);
        AudioBuffer buffer = new AudioBuffer(packet(rtpSequenceNumber, timestamp), format);
        buffer.setSequenceNumber(sequenceNumber);
        AudioFrame frame = new AudioFrame(buffer);
        frame.setTimestamp(timestamp);
        return frame;
    }

    /**
     * A generic NACK names its packet id plus id+i for each set bit i; for example, id 65535 with
     * bits 2 and 3 names 65535, 1 and 2.
     */
    private static List<Integer> named(GenericNackControlFrame nack) {
        List<Integer> numbers = new ArrayList<Integer>();
        for (GenericNack genericNack : nack.getGenericNacks()) {
            numbers.add(genericNack.getPacketId());
            for (int i = 1; i <= 16; i++) {
                if (genericNack.getLostPacketIdPlus(i)) {
                    numbers.add((genericNack.getPacketId() + i) % 65536);
                }
            }
        }
        return numbers;
    }

    @Test
    public void nackBufferReleasesInOrderAndNacksMissingNumbersOncePerTimeout() throws Exception {
        NackBuffer<AudioFrame, AudioBuffer, AudioBufferCollection, AudioFormat> buffer = new NackBuffer<AudioFrame, AudioBuffer, AudioBufferCollection, AudioFormat>("test", 64, createArray);
        // Frames that are still missing are named again only after 50 ms.
        buffer.setRetransmissionTimeout(50);
        // Sequence number 100 is RTP number 65534, so the missing numbers wrap past 65535.
        assertTrue(buffer.write(frame(100, 65534, 0)));
        assertTrue(buffer.read(100, 65534, 0, frameCallback, nackCallback));
        // 101 is absent, so read returns false, and with nothing held beyond it the test expects
        // no NACK yet.
        assertFalse(buffer.read(101, 65535, 0, frameCallback, nackCallback));
        assertEquals(Arrays.asList(100L), released);
        assertTrue(nacks.isEmpty());

        // Held: 102, 105, 120. Missing: 101, 103, 104, 106..119 (RTP 65535, 1, 2, 4..17).
        assertTrue(buffer.write(frame(102, 0, 0)));
        assertTrue(buffer.write(frame(105, 3, 0)));
        assertTrue(buffer.write(frame(120, 18, 0)));
        List<Integer> expected = new ArrayList<Integer>(Arrays.asList(65535, 1, 2));
        for (int rtp = 4; rtp <= 17; rtp++) {
            expected.add(rtp);
        }
        // Reading at the gap reports every missing number in one NACK.
        assertFalse(buffer.read(101, 65535, 0, frameCallback, nackCallback));
        assertEquals(1, nacks.size());
        assertEquals(expected, named(nacks.get(0)));
        // Id 65535 covers 1, 2 and 4 to 15 through bits 2, 3 and 5 to 16; 17 lies past its 16
        // bits, so a second entry starts there.
        assertEquals(2, nacks.get(0).getGenericNacks().length);

        // Within the 50 ms timeout the same gaps are not named again.
        assertFalse(buffer.read(101, 65535, 0, frameCallback, nackCallback));
        assertEquals(1, nacks.size());
        // 100 ms exceeds the timeout, so the next read repeats the full NACK.
        Thread.sleep(100);
        assertFalse(buffer.read(101, 65535, 0, frameCallback, nackCallback));
        assertEquals(2, nacks.size());
        assertEquals(expected, named(nacks.get(1)));

        // Once 101 arrives, 101 and 102 are released in order and 103 blocks the rest.
        assertTrue(buffer.write(frame(101, 65535, 0)));
        assertTrue(buffer.read(101, 65535, 0, frameCallback, nackCallback));
        assertTrue(buffer.read(102, 0, 0, frameCallback, nackCallback));
        assertFalse(buffer.read(103, 1, 0, frameCallback, nackCallback));
        assertEquals(Arrays.asList(100L, 101L, 102L), released);
        // No third NACK is sent, because the last one is still within its timeout.
        assertEquals(2, nacks.size());
    }

    @Test
    public void nackBufferRefusesStaleAndDuplicateFramesAndFlushPassesOver() {
        NackBuffer<AudioFrame, AudioBuffer, AudioBufferCollection, AudioFormat> buffer = new NackBuffer<AudioFrame, AudioBuffer, AudioBufferCollection, AudioFormat>("test", 64, createArray);
        assertTrue(buffer.write(frame(10, 500, 0)));
        // A frame that is already held, or already released, is refused.
        assertFalse(buffer.write(frame(10, 500, 0)));
        assertTrue(buffer.read(10, 500, 0, frameCallback, nackCallback));
        assertFalse(buffer.write(frame(10, 500, 0)));

        assertTrue(buffer.write(frame(12, 502, 0)));
        // A read with -1 and no NACK callback returns false for the missing 11, yet after it a
        // late 11 is refused and 12 is released next.
        assertFalse(buffer.read(11, 501, -1, frameCallback, null));
        assertFalse(buffer.write(frame(11, 501, 0)));
        assertTrue(buffer.read(12, 502, -1, frameCallback, null));
        assertEquals(Arrays.asList(10L, 12L), released);
        assertTrue(nacks.isEmpty());
    }

    @Test
    public void rtpSendBufferKeepsLastLengthPacketsAcrossWrapAround() {
        RtpSendBuffer<AudioFrame, AudioBuffer, AudioBufferCollection, AudioFormat> buffer = new RtpSendBuffer<AudioFrame, AudioBuffer, AudioBufferCollection, AudioFormat>("test", 4, createArray);
        AudioFrame first = frame(0, 65533, 0);
        AudioFrame wrapping = frame(2, 65535, 0);
        AudioFrame wrapped = frame(3, 0, 0);
        buffer.write(first);
        buffer.write(frame(1, 65534, 0));
        buffer.write(wrapping);
        buffer.write(wrapped);
        // A length of 4 holds RTP numbers 65533 to 0 across the wrap, and each frame is found by
        // its RTP number.
        assertSame(first, buffer.read(65533));
        assertSame(wrapping, buffer.read(65535));
        assertSame(wrapped, buffer.read(0));

        // One frame, two packets (RTP 1 and 2), in its last (packetized) buffer.
        AudioFrame twoPackets = frame(4, 1, 0);
        twoPackets.getBuffer().setDataBuffers(new DataBuffer[]{packet(1, 0), packet(2, 0)});
        buffer.write(twoPackets);
        // The two packets take two places and push out the oldest numbers, 65533 and 65534.
        assertNull(buffer.read(65533));
        assertNull(buffer.read(65534));
        // RTP number 5 was never sent, so it is not found even while 1 and 2 are held.
        assertNull(buffer.read(5));
        // Both packets of the frame lead back to the same frame.
        assertSame(twoPackets, buffer.read(1));
        assertSame(twoPackets, buffer.read(2));
        assertSame(wrapping, buffer.read(65535));
    }

    @Test
    public void jitterBufferReleasesInOrderAfterBufferLength() throws Exception {
        JitterBuffer<AudioFrame, AudioBuffer, AudioBufferCollection, AudioFormat> buffer = new JitterBuffer<AudioFrame, AudioBuffer, AudioBufferCollection, AudioFormat>("test", 8000, 50);
        // 160 samples at 8 kHz are 20 ms apart: frames 1, 2, 3 fall due after 30, 50 and 70 ms.
        assertTrue(buffer.push(frame(2, 2, 160)));
        assertTrue(buffer.push(frame(3, 3, 320)));
        assertTrue(buffer.push(frame(1, 1, 0)));
        // A second push of a sequence number that is already held is refused.
        assertFalse(buffer.push(frame(3, 3, 320)));
        buffer.pull(frameCallback);
        // Nothing is due straight after pushing, so pull releases nothing.
        assertTrue(released.isEmpty());

        Thread.sleep(100);
        buffer.pull(frameCallback);
        // After 100 ms all three are due and come out in sequence order, not in push order 2, 3,
        // 1.
        assertEquals(Arrays.asList(1L, 2L, 3L), released);
        // Numbers already released are refused, and the next new number is accepted.
        assertFalse(buffer.push(frame(3, 3, 320)));
        assertFalse(buffer.push(frame(2, 2, 160)));
        assertTrue(buffer.push(frame(4, 4, 480)));
    }
}
