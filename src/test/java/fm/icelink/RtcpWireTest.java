/*
 * Checks that RTCP frames survive serialization and MediaControlFrame.parse. Each test builds
 * frames, joins their bytes into one compound buffer with compound, parses it back and compares
 * the fields. Values sit at unsigned and signed edges, so a read that drops a bit or sign-extends
 * fails. The last two tests cover skipping an unknown packet type, rejecting a truncated buffer,
 * and growing an RtpPacket header in place inside its own buffer.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class RtcpWireTest {
    /**
     * Serializes each frame with getDataBuffer and appends the bytes in argument order, giving one
     * compound buffer that parse has to split back apart by itself.
     */
    private static DataBuffer compound(MediaControlFrame... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (MediaControlFrame frame : frames) {
            byte[] bytes = frame.getDataBuffer().toArray();
            out.write(bytes, 0, bytes.length);
        }
        return DataBuffer.wrap(out.toByteArray());
    }

    /**
     * Compares the seven report block fields one at a time, so a failure names the field that did
     * not round-trip.
     */
    private static void assertBlock(ReportBlock expected, ReportBlock actual) {
        assertEquals(expected.getSynchronizationSource(), actual.getSynchronizationSource());
        assertEquals(expected.getFractionLost(), actual.getFractionLost());
        assertEquals(expected.getCumulativeNumberOfPacketsLost(), actual.getCumulativeNumberOfPacketsLost());
        assertEquals(expected.getExtendedHighestSequenceNumberReceived(), actual.getExtendedHighestSequenceNumberReceived());
        assertEquals(expected.getInterarrivalJitter(), actual.getInterarrivalJitter());
        assertEquals(expected.getLastSenderReportTimestamp(), actual.getLastSenderReportTimestamp());
        assertEquals(expected.getDelaySinceLastSenderReport(), actual.getDelaySinceLastSenderReport());
    }

    @Test
    public void reportsSdesByeAndAppRoundTrip() {
        ReportBlock block = new ReportBlock();
        // 0xCAFEBABE, like the sender report timestamp below, is above Integer.MAX_VALUE, so it
        // only survives if read back as unsigned into a long.
        block.setSynchronizationSource(0xCAFEBABEL);
        // 200 sets the top bit of the 8-bit fraction field, -5 checks that a negative cumulative
        // loss keeps its sign, and 0x1FFFF carries past 16 bits as an extended sequence number
        // does after one wrap.
        block.setFractionLost((short)200);
        block.setCumulativeNumberOfPacketsLost(-5);
        block.setExtendedHighestSequenceNumberReceived(0x1FFFFL);
        block.setInterarrivalJitter(77);
        block.setLastSenderReportTimestamp(0xABCD1234L);
        block.setDelaySinceLastSenderReport(32768);
        // The NTP timestamp has its top bit set, so as a Java long it is negative and all 64 bits
        // must be kept; 4000000000 does the same for the 32-bit RTP timestamp.
        SRControlFrame sr = new SRControlFrame(0xFFFFFFF0L, 0xE1234567890ABCDEL, 4000000000L, 12, 3456, block);
        // The é is outside ASCII, so the CNAME text only matches if encoding and decoding agree on
        // its bytes.
        SdesControlFrame sdes = new SdesControlFrame(new SdesChunk(0xFFFFFFF0L, new SdesItem(SdesItemType.getCanonicalName(), "cam\u00e9ra@host")));
        ByeControlFrame bye = new ByeControlFrame(0xFFFFFFF0L, "done");
        AppControlFrame app = new AppControlFrame(9, 3, "TEST", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});

        // Four packets go in as one buffer and must come out as four frames in the same order,
        // each as its own subclass.
        MediaControlFrame[] frames = MediaControlFrame.parse(compound(sr, sdes, bye, app));
        assertEquals(4, frames.length);

        SRControlFrame sr2 = (SRControlFrame)frames[0];
        assertEquals(0xFFFFFFF0L, sr2.getSynchronizationSource());
        assertEquals(0xE1234567890ABCDEL, sr2.getNtpTimestamp());
        assertEquals(4000000000L, sr2.getRtpTimestamp());
        assertEquals(12, sr2.getPacketCount());
        assertEquals(3456, sr2.getOctetCount());
        assertEquals(1, sr2.getReportBlocks().length);
        assertBlock(block, sr2.getReportBlock());
        // Percent lost is the fraction over 256: 200 / 256 = 0.78125, exact in a double, so the
        // delta is zero.
        assertEquals(200 / 256.0, sr2.getReportBlock().getPercentLost(), 0.0);

        SdesChunk chunk = ((SdesControlFrame)frames[1]).getChunks()[0];
        assertEquals(0xFFFFFFF0L, chunk.getSynchronizationSource());
        // Type 1 is the value the item got from SdesItemType.getCanonicalName.
        assertEquals(1, chunk.getSourceDescriptionItems()[0].getType());
        assertEquals("cam\u00e9ra@host", chunk.getSourceDescriptionItems()[0].getText());

        ByeControlFrame bye2 = (ByeControlFrame)frames[2];
        assertArrayEquals(new long[]{0xFFFFFFF0L}, bye2.getSynchronizationSources());
        assertEquals("done", bye2.getReason());

        AppControlFrame app2 = (AppControlFrame)frames[3];
        assertEquals(9, app2.getSynchronizationSource());
        assertEquals(3, app2.getSubtype());
        assertEquals("TEST", app2.getName());
        assertArrayEquals(app.getData(), app2.getData());

        // A receiver report and a BYE built without a reason; the reason must read back as null,
        // not as an empty string.
        MediaControlFrame[] rr = MediaControlFrame.parse(compound(new RRControlFrame(42, block), new ByeControlFrame(42)));
        assertEquals(42, ((RRControlFrame)rr[0]).getSynchronizationSource());
        assertBlock(block, ((RRControlFrame)rr[0]).getReportBlock());
        assertNull(((ByeControlFrame)rr[1]).getReason());
    }

    @Test
    public void feedbackRoundTrip() {
        MediaControlFrame[] sent = new MediaControlFrame[]{
            new GenericNackControlFrame(new GenericNack(65534, 0x8003)), new PliControlFrame(),
            new SliControlFrame(8000, 300, 45), new RpsiControlFrame(96, new byte[]{9, 8, 7}),
            new FirControlFrame(new FirEntry(77, 250)), new AfbControlFrame(new byte[]{1, 2, 3, 4})};
        // Gives every frame distinct packet-sender and media-source SSRCs, the latter with the
        // high bit set, so swapped or sign-extended fields fail the loop below.
        for (int index = 0; index < sent.length; index++) {
            ((FeedbackControlFrame)sent[index]).setPacketSenderSynchronizationSource(1000 + index);
            ((FeedbackControlFrame)sent[index]).setMediaSourceSynchronizationSource(0xF0000000L + index);
        }
        MediaControlFrame[] frames = MediaControlFrame.parse(compound(sent));
        assertEquals(sent.length, frames.length);
        for (int index = 0; index < sent.length; index++) {
            // assertSame on the classes makes the parser pick the exact subclass, not just any
            // FeedbackControlFrame.
            assertSame(sent[index].getClass(), frames[index].getClass());
            assertEquals(1000 + index, ((FeedbackControlFrame)frames[index]).getPacketSenderSynchronizationSource());
            assertEquals(0xF0000000L + index, ((FeedbackControlFrame)frames[index]).getMediaSourceSynchronizationSource());
        }

        GenericNack nack = ((GenericNackControlFrame)frames[0]).getGenericNacks()[0];
        assertEquals(65534, nack.getPacketId());
        assertEquals(0x8003, nack.getBitmask());
        // Bitmask 0x8003 has bits 0, 1 and 15 set, marking packet IDs 65534 + 1, + 2 and + 16
        // lost; bit 2 is clear, so + 3 is not.
        assertTrue(nack.getLostPacketIdPlus(1) && nack.getLostPacketIdPlus(2) && nack.getLostPacketIdPlus(16));
        assertFalse(nack.getLostPacketIdPlus(3));

        SliControlFrame sli = (SliControlFrame)frames[2];
        // 8000 and 300 fit the 13-bit first and number fields and 45 the 6-bit picture ID, with
        // 8000 close to the 8191 top.
        assertEquals(8000, sli.getFirst());
        assertEquals(300, sli.getNumber());
        assertEquals(45, sli.getPictureId());

        RpsiControlFrame rpsi = (RpsiControlFrame)frames[3];
        assertEquals(96, rpsi.getPayloadType());
        assertArrayEquals(new byte[]{9, 8, 7}, rpsi.getBitString());

        FirEntry entry = ((FirControlFrame)frames[4]).getEntry();
        assertEquals(77, entry.getSynchronizationSource());
        assertEquals(250, entry.getSequenceNumber());

        assertArrayEquals(new byte[]{1, 2, 3, 4}, ((AfbControlFrame)frames[5]).getData());
    }

    @Test
    public void rembRoundTrip() {
        MediaControlFrame[] frames = MediaControlFrame.parse(new RembControlFrame(1500000, new long[]{1, 2}).getDataBuffer());
        assertEquals(1, frames.length);
        assertTrue(frames[0] instanceof RembControlFrame);
        // REMB travels as application-layer feedback, yet parse must return the REMB type, which
        // is not an AfbControlFrame.
        assertFalse(frames[0] instanceof AfbControlFrame);
        RembControlFrame remb = (RembControlFrame)frames[0];
        assertEquals(1500000, remb.getBitrate());
        assertArrayEquals(new long[]{1, 2}, remb.getSynchronizationSources());
        assertEquals("REMB (bitrate 1500000 bps, SSRCs 1, 2)", remb.toString());
    }

    @Test
    public void unknownTypeIsSkippedAndTruncationRejected() {
        // An RR with no report block is 8 bytes, so offset 9 is the packet-type byte of the APP
        // packet; setting it to 199 makes parse skip that packet and keep the other two.
        DataBuffer bytes = compound(new RRControlFrame(5, null), new AppControlFrame(1, 0, "ABCD", new byte[0]), new PliControlFrame());
        bytes.write8(8 + 1, 199);
        MediaControlFrame[] frames = MediaControlFrame.parse(bytes);
        assertEquals(2, frames.length);
        assertTrue(frames[0] instanceof RRControlFrame && frames[1] instanceof PliControlFrame);
        // Cutting the last 4 bytes leaves the PLI shorter than it claims, and parse then returns
        // null for the whole buffer, not the frames before it.
        assertNull(MediaControlFrame.parse(bytes.subset(0, bytes.getLength() - 4)));
    }

    @Test
    public void rtpPacketGrowsInPlace() {
        // Seven bytes are fewer than the 12-byte fixed RTP header, so wrap returns null.
        assertNull(RtpPacket.wrap(DataBuffer.allocate(7)));

        byte[] bytes = new byte[16];
        // 0x80 is version 2 with no padding, extension or CSRCs; bytes 12 to 15 are the payload.
        bytes[0] = (byte)0x80;
        bytes[12] = 10; bytes[13] = 20; bytes[14] = 30; bytes[15] = 40;
        DataBuffer buffer = DataBuffer.wrap(bytes);
        RtpPacket packet = RtpPacket.wrap(buffer);
        packet.setSequenceNumber(65000);
        packet.setPayloadType(111);
        packet.setTimestamp(0xFFFFFFFEL);
        packet.setSynchronizationSource(0x89ABCDEFL);
        // Two CSRCs add 8 bytes and the abs-send-time extension adds 8 more, a 4-byte 0xBEDE
        // header and one 4-byte element; the second setAbsSendTime call must rewrite that element,
        // not add another, as the length check shows.
        packet.setContributingSources(new long[]{7, 0xFFFFFFFFL});
        RtpHeaderExtensionRegistry registry = new RtpHeaderExtensionRegistry();
        registry.register(3, RtpHeaderExtensionRegistry.getAbsSendTimeUri());
        packet.setAbsSendTime(registry);
        packet.setAbsSendTime(registry);

        assertSame(buffer, packet.getBuffer());
        // 12 + 8 + 8 + 4 = 32: header, CSRCs, extension and the unchanged 4-byte payload, now at
        // the end of the same buffer.
        assertEquals(12 + 8 + 8 + 4, buffer.getLength());
        RtpPacket read = RtpPacket.wrap(buffer);
        assertEquals(12 + 8 + 8, read.getHeaderLength());
        assertEquals(2, buffer.read8(0) & 0x0F);
        assertEquals(0xBEDE, buffer.read16(20));
        // 0x32 is ID 3 in the high nibble and length-minus-one 2 in the low nibble, that is 3
        // value bytes.
        assertEquals(0x32, buffer.read8(24));
        assertEquals(65000, read.getSequenceNumber());
        assertEquals(111, read.getPayloadType());
        assertEquals(0xFFFFFFFEL, read.getTimestamp());
        assertEquals(0x89ABCDEFL, read.getSynchronizationSource());
        assertEquals(0xFFFFFFFFL, buffer.read32(16));
        assertArrayEquals(new byte[]{10, 20, 30, 40}, read.getPayload().toArray());

        // Abs-send-time is 6.18 fixed-point seconds: the 32.32 NTP time shifted right by 14 and
        // masked to 24 bits.
        long now = NetworkTimeProtocol.dateTimeToNtp(DateExtensions.getUtcNow()) >>> 14 & 0xFFFFFF;
        long sent = (buffer.read8(25) << 16) | buffer.read16(26);
        // The wrapped difference must be under 2^18 units of 2^-18 s, so the stored time is less
        // than one second old.
        assertTrue(((now - sent) & 0xFFFFFF) < (1 << 18));
    }
}
