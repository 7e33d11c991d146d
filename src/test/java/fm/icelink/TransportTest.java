/*
 * Runs a pair of peers joined by a Peer.Relay that can drop, delay or hold back STUN packets, and
 * checks what reaches the other side. Each test calls connect with the features it needs, drives
 * traffic through a peer or straight into an RtpTransport, waits, and inspects the frames and
 * control frames each Peer recorded. The after hook stops both peers; tests that need a second
 * setup call stop themselves and reconnect, so the hook then stops the newest pair.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * Two peers on loopback through a relay, each IceTransport, SrtpTransport and RtpTransport.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TransportTest {
    // a sends as SSRC 1000 and b, the receive-only side, as 1001, which the assertions below
    // depend on.
    private Peer a;
    private Peer b;
    private Peer.Relay relay;

    // The flags pass straight to Peer.pair; a new Relay is made each time, so relay settings from
    // an earlier setup do not carry over.
    private void connect(boolean video, boolean nack, boolean fec, boolean jitter, boolean disableAutomaticReports) throws Exception {
        Peer[] peers = Peer.pair(video, nack, fec, jitter, disableAutomaticReports);
        a = peers[0];
        b = peers[1];
        relay = new Peer.Relay(a, b);
    }

    @After
    public void stop() {
        a.stop();
        b.stop();
    }

    // Rewraps the received frame's bytes as an RtpPacket so header fields can be read as they
    // arrived.
    private static RtpPacket packet(MediaFrame frame) {
        return RtpPacket.wrap(frame.getBuffer().getDataBuffer());
    }

    // The first four payload bytes of each frame from Peer.frame hold its index, so this returns
    // the indexes in the order the peer recorded the frames.
    private static long[] payloadIndexes(Peer peer) {
        long[] indexes = new long[peer.frames.size()];
        for (int index = 0; index < indexes.length; index++) {
            indexes[index] = packet(peer.frames.get(index)).getPayload().read32(0);
        }
        return indexes;
    }

    @Test
    public void framesArriveInOrderWithRewrittenHeaders() throws Exception {
        connect(false, false, false, false, false);
        RtpHeaderExtensionRegistry registry = new RtpHeaderExtensionRegistry();
        registry.register(3, RtpHeaderExtensionRegistry.getAbsSendTimeUri());
        a.rtp.setRtpHeaderExtensionRegistry(registry);
        a.rtp.setAbsoluteSenderTimeDirection(StreamDirection.SendReceive);
        // Each frame carries CSRCs 7 and 8 and abs-send-time is on, so every received header must
        // show both CSRCs and an extension.
        for (int index = 0; index < 5; index++) {
            MediaFrame frame = a.frame(index);
            frame.setContributingSources(new long[]{7, 8});
            a.rtp.sendFrame(frame);
        }
        Thread.sleep(300);

        assertArrayEquals(new long[]{0, 1, 2, 3, 4}, payloadIndexes(b));
        RtpPacket first = packet(b.frames.get(0));
        for (int index = 0; index < 5; index++) {
            RtpPacket packet = packet(b.frames.get(index));
            DataBuffer bytes = packet.getBuffer();
            // Sequence numbers step by 1 and timestamps by 960, that is 20 ms at the 48 kHz Opus
            // clock, each modulo its field size.
            assertEquals((first.getSequenceNumber() + index) % 65536, packet.getSequenceNumber());
            assertEquals((first.getTimestamp() + 960 * index) % (1L << 32), packet.getTimestamp());
            assertEquals(1000, packet.getSynchronizationSource());
            assertEquals(111, packet.getPayloadType());
            // 0x92 = 0x80 for version 2, plus 0x10 for the extension bit, plus CSRC count 2.
            assertEquals(0x92, bytes.read8(0));
            assertEquals(7, bytes.read32(12));
            assertEquals(8, bytes.read32(16));
            assertEquals(0xBEDE, bytes.read16(20));
            // After the 0xBEDE header the element's high nibble is ID 3, the ID registered above.
            assertEquals(3, bytes.read8(24) >> 4);
            assertEquals(20, packet.getPayload().getLength());
        }
    }

    @Test
    public void framesThatCannotBeSentAreRefused() throws Exception {
        connect(false, false, false, false, false);
        MediaFrame noSource = a.frame(0);
        // An SSRC of -1 makes sendFrame return true and the unpacketized Opus format below returns
        // false, while the counters at the end show no frame got out.
        noSource.setSynchronizationSource(-1);
        assertTrue(a.rtp.sendFrame(noSource));

        AudioFormat unregistered = new AudioFormat("PCMU", 8000, 1);
        unregistered.setIsPacketized(true);
        MediaFrame noPayloadType = a.frame(1);
        // PCMU is packetized but has no registered payload type; its return value is not checked,
        // only that nothing is sent.
        noPayloadType.getBuffer().setFormat(unregistered);
        a.rtp.sendFrame(noPayloadType);

        MediaFrame notPacketized = a.frame(2);
        notPacketized.getBuffer().setFormat(new AudioFormat("opus", 48000, 2));
        assertFalse(a.rtp.sendFrame(notPacketized));
        Thread.sleep(200);

        assertEquals(0, a.rtp.getPacketsSentRtp().getValue());
        assertEquals(0, b.frames.size());
    }

    @Test
    public void controlFramesFlowBothWaysAndKeyFrameRequestsAreThrottled() throws Exception {
        connect(false, false, false, false, false);
        // b sends each keyframe request twice, yet a receives one PLI and one FIR, and b counts
        // one PLI sent.
        b.rtp.sendControlFrames(new MediaControlFrame[]{new PliControlFrame()});
        b.rtp.sendControlFrames(new MediaControlFrame[]{new PliControlFrame()});
        b.rtp.sendControlFrames(new MediaControlFrame[]{new FirControlFrame(new FirEntry(0, 1))});
        b.rtp.sendControlFrames(new MediaControlFrame[]{new FirControlFrame(new FirEntry(0, 1))});
        b.rtp.sendControlFrames(new MediaControlFrame[]{new SRControlFrame(), new SdesControlFrame(new SdesChunk(0, new SdesItem(1, "wrong@example")))});
        a.rtp.sendControlFrames(new MediaControlFrame[]{new GenericNackControlFrame(new GenericNack(5, 0))});
        a.rtp.sendControlFrames(new MediaControlFrame[]{new AppControlFrame(0, 1, "test", new byte[4])});
        // A bare four-byte BYE with no sources; b receives it carrying a's SSRC 1000.
        a.rtp.sendControlFrames(MediaControlFrame.parse(DataBuffer.wrap(new byte[]{(byte)0x80, (byte)203, 0, 0})));
        Thread.sleep(300);

        assertEquals(1, a.count(PliControlFrame.class));
        assertEquals(1, a.count(FirControlFrame.class));
        assertEquals(1, b.rtp.getPlisSent().getValue());
        assertEquals(1, a.rtp.getFirsReceived().getValue());
        // Compound packets from the receive-only peer open with a receiver report and its CNAME,
        // which also replaces a caller's CNAME.
        assertEquals(2, a.count(RRControlFrame.class));
        SdesControlFrame sdes = a.last(SdesControlFrame.class);
        assertEquals("peer1001", sdes.getChunks()[0].getSourceDescriptionItems()[0].getText());
        assertEquals(1001, sdes.getChunks()[0].getSynchronizationSource());
        assertEquals(1, b.count(GenericNackControlFrame.class));
        assertEquals(1, b.count(AppControlFrame.class));
        assertEquals(1, b.rtp.getNacksReceived().getValue());
        assertArrayEquals(new long[]{1000}, b.last(ByeControlFrame.class).getSynchronizationSources());
    }

    @Test
    public void reportsFlowOnlyWhenAutomatic() throws Exception {
        connect(false, false, false, false, false);
        // Delaying packets toward a by 30 ms should show up in the report-based round trip time,
        // hence bounds of 25 to under 100.
        relay.delayToA = 30;
        a.send(150, 20);
        assertTrue(b.count(SRControlFrame.class) >= 2);
        assertTrue(a.count(RRControlFrame.class) >= 2);
        // With no STUN answers, the round trip time comes from the receiver reports.
        assertEquals(-1, a.ice.getSmoothedRoundTripTime());
        int roundTripTime = a.rtp.getRoundTripTime();
        assertTrue(Integer.toString(roundTripTime), roundTripTime >= 25 && roundTripTime < 100);
        stop();

        // Second setup with automatic reports disabled: the same kind of traffic yields no SR or
        // RR.
        connect(false, false, false, false, true);
        a.send(70, 20);
        assertEquals(0, b.count(SRControlFrame.class));
        assertEquals(0, a.count(RRControlFrame.class));
    }

    @Test
    public void roundTripTimeComesFromIceChecks() throws Exception {
        connect(false, false, false, false, false);
        // Letting STUN through gives the ICE checks something to measure; once connected,
        // RtpTransport reports the ICE smoothed round trip time.
        relay.passStun = true;
        Thread.sleep(2200);
        assertEquals(IceTransportState.Connected, a.ice.getState());
        assertTrue(a.ice.getSmoothedRoundTripTime() >= 0);
        assertEquals(a.ice.getSmoothedRoundTripTime(), a.rtp.getRoundTripTime());
    }

    @Test
    public void statisticsMatchWhatWasSent() throws Exception {
        connect(false, false, false, false, false);
        AudioFormat pcmu = new AudioFormat("PCMU", 8000, 1);
        // An extra PCMU format with payload type 0 is added, but the stats still report the Opus
        // codec that was sent.
        pcmu.setRegisteredPayloadType(0);
        a.formats.add(pcmu);
        assertNull(a.rtp.getSenderStats().getCodec());
        assertNull(a.rtp.getReceiverStats().getCodec());
        a.send(10, 5);
        Thread.sleep(200);
        MediaSenderStats sent = a.rtp.getSenderStats();
        MediaReceiverStats received = b.rtp.getReceiverStats();
        // 10 packets of 20 payload octets give 200 bytes sent; the received count adds the 12-byte
        // header to each, 10 × 32 = 320.
        assertEquals(10, sent.getPacketsSent());
        assertEquals(200, sent.getBytesSent());
        assertEquals(1000, sent.getSynchronizationSource());
        assertEquals(10, received.getPacketsReceived());
        assertEquals(320, received.getBytesReceived());
        assertEquals(1000, received.getSynchronizationSource());
        for (CodecStats codec : new CodecStats[]{sent.getCodec(), received.getCodec()}) {
            assertEquals("opus", codec.getName());
            assertEquals(48000, codec.getClockRate());
            assertEquals(2, codec.getChannelCount());
            assertEquals(111, codec.getPayloadType());
        }
    }

    @Test
    public void sendControlFramesSubscriptionIsRemovedById() throws Exception {
        connect(false, false, false, false, false);
        final int[] raised = new int[1];
        a.rtp.addOnSendControlFrames(delegate("subscriber", raised));
        a.rtp.sendControlFrames(new MediaControlFrame[]{new AppControlFrame(0, 1, "test", new byte[0])});
        // A new delegate with the same ID removes the first one, so removal matches on getId, not
        // on the instance.
        a.rtp.removeOnSendControlFrames(delegate("subscriber", null));
        a.rtp.sendControlFrames(new MediaControlFrame[]{new AppControlFrame(0, 1, "test", new byte[0])});
        assertEquals(1, raised[0]);
    }

    private static IActionDelegate1<MediaControlFrame[]> delegate(final String id, final int[] raised) {
        return new IActionDelegate1<MediaControlFrame[]>() {
            public String getId() {
                return id;
            }

            public void invoke(MediaControlFrame[] frames) {
                raised[0]++;
            }
        };
    }

    @Test
    public void stopSendsByeAndDetaches() throws Exception {
        connect(false, false, false, false, false);
        // Stopping b's RtpTransport sends a BYE to a, and frames sent afterwards no longer reach
        // b's frame list.
        b.rtp.stop();
        a.send(3, 5);
        Thread.sleep(200);
        assertEquals(1, a.count(ByeControlFrame.class));
        assertEquals(0, b.frames.size());
    }

    @Test
    public void lostPacketIsResentOnNack() throws Exception {
        resendsLostPacket(false);
    }

    @Test
    public void lostEncryptedPacketIsResentStraightOverIce() throws Exception {
        resendsLostPacket(true);
    }

    private void resendsLostPacket(boolean encrypted) throws Exception {
        connect(false, true, false, false, false);
        a.rtp.getFormat("opus").setIsEncrypted(encrypted);
        // The relay drops the packet 10 sequence numbers after the first; with NACK on, all 30
        // indexes must still arrive in order.
        relay.dropPacket = 10;
        a.send(30, 10);
        Thread.sleep(300);

        long[] expected = new long[30];
        for (int index = 0; index < 30; index++) {
            expected[index] = index;
        }
        assertArrayEquals(expected, payloadIndexes(b));
        assertTrue(a.rtp.getNacksReceived().getValue() >= 1);
        // Only 30 packets were sent, so a sequence number 1000 past the first was never held and
        // resendRtpPacket returns false.
        int firstSequenceNumber = relay.forwarded.get(0);
        assertFalse(a.rtp.resendRtpPacket((firstSequenceNumber + 1000) % 65536));

        // A frame passed on already is refused as stale and counted.
        b.rtp.receiveFrame(b.frames.get(3));
        assertEquals(1, b.rtp.getPacketsDiscarded().getValue());
        assertEquals(30, b.frames.size());
    }

    @Test
    public void heldFramesAreRaisedWhenAFrameBeyondTheNackBufferArrivesAcrossTheWrap() throws Exception {
        connect(false, true, false, false, false);
        // Sequence numbers are 65530, 65532, 65533 and 194, from (65530 + 200) mod 65536; 65531 is
        // missing, so 65532 and 65533 wait until 194, beyond the NACK buffer across the wrap,
        // releases them in order.
        for (int index : new int[]{0, 2, 3, 200}) {
            MediaFrame frame = b.frame(index);
            // Both the raw header bytes at offset 2 and the frame's own sequence number are set,
            // so the two agree.
            frame.getBuffer().getDataBuffer().write16(2, (65530 + index) % 65536);
            frame.getBuffer().setSequenceNumber(65530 + index);
            b.rtp.receiveFrame(frame);
        }
        assertArrayEquals(new long[]{0, 2, 3, 200}, payloadIndexes(b));
    }

    @Test
    public void fecFollowsReportedLoss() throws Exception {
        connect(false, false, true, false, false);
        // A fraction lost of 26, about 10 % of 256, turns RED/FEC on and 0 turns it off; without
        // the fec flag the same report changes nothing.
        a.rtp.receiveControlFrames(new MediaControlFrame[]{report(26)});
        assertTrue(a.rtp.getRedFecActivated());
        a.rtp.receiveControlFrames(new MediaControlFrame[]{report(0)});
        assertFalse(a.rtp.getRedFecActivated());
        stop();

        connect(false, false, false, false, false);
        a.rtp.receiveControlFrames(new MediaControlFrame[]{report(26)});
        assertFalse(a.rtp.getRedFecActivated());
        stop();

        // With no RED/FEC configuration at all, a report is still taken in.
        a = new Peer(false, new NackConfig(), null, new JitterConfig(), false, 1000, 1001, StreamDirection.SendReceive);
        b = new Peer(false, new NackConfig(), null, new JitterConfig(), false, 1001, 1000, StreamDirection.ReceiveOnly);
        relay = new Peer.Relay(a, b);
        RRControlFrame report = report(26);
        report.getReportBlock().setCumulativeNumberOfPacketsLost(3);
        a.rtp.receiveControlFrames(new MediaControlFrame[]{report});
        assertFalse(a.rtp.getRedFecActivated());
        assertEquals(3, a.rtp.getOutboundPacketsLostRtp());
    }

    // A receiver report from SSRC 1001, b's SSRC, carrying only a fraction lost.
    private static RRControlFrame report(int fractionLost) {
        ReportBlock block = new ReportBlock();
        block.setFractionLost((short)fractionLost);
        return new RRControlFrame(1001, block);
    }

    @Test
    public void lostPacketIsRecoveredFromFec() throws Exception {
        connect(false, false, true, false, false);
        // The loss report switches RED/FEC on before any frame is sent.
        a.rtp.receiveControlFrames(new MediaControlFrame[]{report(26)});
        relay.dropPacket = 5;
        a.send(12, 10);
        Thread.sleep(300);

        // The dropped sequence number never passed the relay, yet b holds every index, so it was
        // rebuilt from FEC; sorting lets the rebuilt frame arrive out of place.
        assertFalse(relay.forwarded.contains((relay.forwarded.get(0) + 5) % 65536));
        long[] indexes = payloadIndexes(b);
        Arrays.sort(indexes);
        assertArrayEquals(new long[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, indexes);
        for (Object frame : b.frames.toArray()) {
            RtpPacket packet = packet((MediaFrame)frame);
            // Rebuilt and normal frames alike come out as plain Opus with payload type 111 and the
            // exact payload a.frame made.
            assertEquals(111, packet.getPayloadType());
            assertArrayEquals(RtpPacket.wrap(a.frame((int)packet.getPayload().read32(0)).getBuffer().getDataBuffer()).getPayload().toArray(), packet.getPayload().toArray());
        }
    }

    @Test
    public void bandwidthIsEstimatedAndSentAsRemb() throws Exception {
        connect(true, false, false, false, false);
        // The average frame rate is -1 before any frame is sent.
        assertEquals(-1, a.rtp.getAverageFrameRate());
        a.send(760, 20);

        // 50 packets a second: 20 payload octets each sent, 32 octets each received.
        long upstream = a.rtp.getEstimatedUpstreamBitrate();
        // 50 × 20 × 8 = 8000 bps upstream; the REMB reflects the received size, 50 × 32 × 8 =
        // 12800 bps, hence its bounds.
        assertTrue(Long.toString(upstream), upstream > 6000 && upstream < 10000);
        RembControlFrame remb = a.last(RembControlFrame.class);
        assertTrue(remb.getBitrate() > 10000 && remb.getBitrate() < 16000);
        assertEquals(1000, remb.getSynchronizationSources()[0]);
        int frameRate = a.rtp.getAverageFrameRate();
        // About 50 frames a second are sent, so the average falls between 40 and 50.
        assertTrue(Integer.toString(frameRate), frameRate > 40 && frameRate <= 50);
    }
}
