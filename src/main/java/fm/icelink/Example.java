package fm.icelink;

/**
 * Two audio endpoints on 127.0.0.1: one sends 50 frames 20 ms apart, the other counts what it
 * receives; then both print their statistics and stop.
 */
public class Example {
    /**
     * One side of the call; main and print reach its three transports directly.
     */
    static class Endpoint {
        IceTransport ice;
        AudioSrtpTransport srtp;
        AudioRtpTransport rtp;

        Endpoint(String canonicalName, long localSsrc, long remoteSsrc, StreamDirection direction) throws Exception {
            // Shared by this endpoint's SRTP and RTP layers.
            Object lock = new Object();
            // Port 0 is passed here; start later reads the peer's port through getLocalPort, so
            // both endpoints must exist before either one starts.
            ice = new IceTransport("127.0.0.1", 0);
            srtp = new AudioSrtpTransport(lock, ice);
            rtp = new AudioRtpTransport(lock, new NackConfig(), new RedFecConfig(), new JitterConfig(), false);
            AudioFormatCollection formats = new AudioFormatCollection();
            // Both endpoints register the same three formats with the same payload types: opus
            // 111, RED 63 and ULPFEC 127.
            formats.add(format("opus", 111));
            formats.add(format(MediaFormat.getRedName(), 63));
            formats.add(format(MediaFormat.getUlpFecName(), 127));
            // The same collection goes to both layers.
            srtp.setFormats(formats);
            rtp.setFormats(formats);
            rtp.setParameters(new RtpParameters(canonicalName));
            // main swaps the local and remote SSRCs between the endpoints, so each one lists the
            // other's source as remote.
            rtp.setLocalSynchronizationSources(new long[]{localSsrc});
            rtp.setRemoteSynchronizationSources(new long[]{remoteSsrc});
            rtp.setDirection(direction);
            // Links the RTP layer to the SRTP layer beneath it.
            rtp.setSrtpTransport(srtp);
        }

        static AudioFormat format(String name, int payloadType) {
            // Every format uses a 48000 Hz clock and 2 channels.
            AudioFormat format = new AudioFormat(name, 48000, 2);
            format.setIsPacketized(true);
            format.setRegisteredPayloadType(payloadType);
            return format;
        }

        void start(Endpoint peer) {
            // Starts bottom-up: ICE connects to the peer's port on loopback first, then SRTP, then
            // RTP.
            ice.start("127.0.0.1", peer.ice.getLocalPort());
            srtp.start();
            rtp.start();
        }

        void stop() {
            // Stops in the reverse of start's order.
            rtp.stop();
            srtp.stop();
            ice.stop();
        }

        void print(String name) {
            MediaSenderStats sent = rtp.getSenderStats();
            MediaReceiverStats received = rtp.getReceiverStats();
            // Placeholders {0} to {9} are filled in argument order, and a null codec prints as
            // "none".
            System.out.println(StringExtensions.format("{0}: sent {1} packets ({2} bytes), received {3} packets ({4} bytes, {5} lost, {6} discarded, jitter {7}), codec {8}, round trip time {9} ms",
                    name, LongExtensions.toString(sent.getPacketsSent()), LongExtensions.toString(sent.getBytesSent()),
                    LongExtensions.toString(received.getPacketsReceived()), LongExtensions.toString(received.getBytesReceived()),
                    IntegerExtensions.toString(received.getPacketsLost()), LongExtensions.toString(received.getPacketsDiscarded()),
                    IntegerExtensions.toString(received.getJitter()), received.getCodec() == null ? "none" : received.getCodec().getName(),
                    IntegerExtensions.toString(rtp.getRoundTripTime())));
        }
    }

    public static void main(String[] args) throws Exception {
        // Sender 1111 expects 2222 and receiver 2222 expects 1111; the receiver is receive-only.
        Endpoint sender = new Endpoint("sender@example", 1111, 2222, StreamDirection.SendReceive);
        Endpoint receiver = new Endpoint("receiver@example", 2222, 1111, StreamDirection.ReceiveOnly);
        // Final so the anonymous handler can capture it; its increment is thread-safe.
        final AtomicLong framesReceived = new AtomicLong();
        receiver.rtp.addOnReceiveFrame(new IAction1<AudioFrame>() {
            public void invoke(AudioFrame frame) {
                framesReceived.increment();
            }
        });
        // The handler is registered before either endpoint starts, so frames arriving early are
        // counted.
        sender.start(receiver);
        receiver.start(sender);

        for (int index = 0; index < 50; index++) {
            // A 12-byte RTP header (version 2) and a small payload; the transport fills in the header.
            DataBuffer packet = DataBuffer.allocate(32);
            // 0x80 sets the version to 2 with no padding, no extension and no CSRCs.
            packet.write8(0, 0x80);
            // Puts the frame index in the first four payload bytes, right after the 12-byte
            // header.
            packet.write32(12, index);
            AudioFrame frame = new AudioFrame(new AudioBuffer(packet, sender.rtp.getFormat("opus")));
            // 960 ticks of the 48000 Hz clock is 20 ms, which matches the sleep; frame 5 gets
            // timestamp 4800.
            frame.setTimestamp(index * 960L);
            // Matches the sender's local SSRC.
            frame.setSynchronizationSource(1111);
            sender.rtp.sendFrame(frame);
            Thread.sleep(20);
        }
        // Gives the last frames time to arrive before the counts are read.
        Thread.sleep(1500);

        System.out.println(StringExtensions.format("Receiver got {0} of 50 frames (the jitter buffer holds back the last 100 ms).", framesReceived.toString()));
        sender.print("Sender");
        receiver.print("Receiver");
        sender.stop();
        receiver.stop();
    }
}
