/*
 * Builds one test endpoint by stacking an RtpTransport on an SrtpTransport on an IceTransport, all
 * sharing one lock object and one format collection, and records every frame and control frame the
 * RTP layer raises. pair makes a sender and a receiver with crossed SSRCs. Relay links two peers
 * through two loopback sockets, starts their layers and points each ICE transport at the relay. It
 * can drop one RTP packet, delay return traffic and block STUN.
 */
package fm.icelink;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A test endpoint: IceTransport, SrtpTransport and RtpTransport as the example joins them, with
 * what it receives collected. Pairs talk through a relay on 127.0.0.1 that can drop packets.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class Peer {
    final IceTransport ice;
    final SrtpTransport srtp;
    final RtpTransport rtp;
    final MediaFormatCollection formats;
    final long ssrc;
    final boolean video;
    // Synchronized, because transport threads add to these lists while the test thread reads them.
    final List<MediaFrame> frames = Collections.synchronizedList(new ArrayList<MediaFrame>());
    final List<MediaControlFrame> controlFrames = Collections.synchronizedList(new ArrayList<MediaControlFrame>());

    Peer(boolean video, NackConfig nackConfig, RedFecConfig redFecConfig, JitterConfig jitterConfig, boolean disableAutomaticReports, long ssrc, long remoteSsrc, StreamDirection direction) throws Exception {
        Object lock = new Object();
        this.video = video;
        this.ssrc = ssrc;
        ice = new IceTransport("127.0.0.1", 0);
        formats = video ? new VideoFormatCollection() : new AudioFormatCollection();
        String[] names = {video ? "VP8" : "opus", MediaFormat.getRedName(), MediaFormat.getUlpFecName()};
        // The payload types follow the names: the codec gets 96 for video or 111 for audio, RED
        // gets 63 and ULPFEC gets 127.
        int[] payloadTypes = {video ? 96 : 111, 63, 127};
        for (int index = 0; index < names.length; index++) {
            // All three formats use a clock rate of 90000 for video, or 48000 with two channels
            // for audio.
            MediaFormat format = video ? new VideoFormat(names[index], 90000) : new AudioFormat(names[index], 48000, 2);
            format.setIsPacketized(true);
            format.setRegisteredPayloadType(payloadTypes[index]);
            formats.add(format);
        }
        srtp = video ? new VideoSrtpTransport(lock, ice) : new AudioSrtpTransport(lock, ice);
        rtp = video ? new VideoRtpTransport(lock, nackConfig, redFecConfig, jitterConfig, disableAutomaticReports) : new AudioRtpTransport(lock, nackConfig, redFecConfig, jitterConfig, disableAutomaticReports);
        srtp.setFormats(formats);
        rtp.setFormats(formats);
        rtp.setParameters(new RtpParameters("peer" + ssrc));
        rtp.setLocalSynchronizationSources(new long[]{ssrc});
        rtp.setRemoteSynchronizationSources(new long[]{remoteSsrc});
        rtp.setDirection(direction);
        // RTP sends and receives through the SRTP layer, which sends over the ICE transport.
        rtp.setSrtpTransport(srtp);
        rtp.addOnReceiveFrame(new IAction1<MediaFrame>() {
            public void invoke(MediaFrame frame) {
                frames.add(frame);
            }
        });
        rtp.addOnReceiveControlFrames(new IAction1<MediaControlFrame[]>() {
            public void invoke(MediaControlFrame[] received) {
                Collections.addAll(controlFrames, received);
            }
        });
    }

    /**
     * A pair with NACK, FEC and jitter buffering as given, the first sending, the second receiving.
     */
    static Peer[] pair(boolean video, boolean nack, boolean fec, boolean jitter, boolean disableAutomaticReports) throws Exception {
        Peer[] peers = new Peer[2];
        for (int index = 0; index < 2; index++) {
            NackConfig nackConfig = new NackConfig();
            nackConfig.setDisableBuffering(!nack);
            RedFecConfig redFecConfig = new RedFecConfig();
            redFecConfig.setDisabled(!fec);
            redFecConfig.setMinimumReportsBeforeFec(0);
            JitterConfig jitterConfig = new JitterConfig();
            jitterConfig.setDisableBuffering(!jitter);
            jitterConfig.setBufferLength(50);
            // Peer 0 gets SSRC 1000 and remote 1001 and both sends and receives; peer 1 gets SSRC
            // 1001 and remote 1000 and only receives.
            peers[index] = new Peer(video, nackConfig, redFecConfig, jitterConfig, disableAutomaticReports, 1000 + index, 1001 - index, index == 0 ? StreamDirection.SendReceive : StreamDirection.ReceiveOnly);
        }
        return peers;
    }

    MediaFrame frame(int index) {
        DataBuffer packet = DataBuffer.allocate(32);
        packet.write8(0, 0x80);
        // The frame index goes in the first payload word after the 12-byte header, so each sent
        // frame carries its index.
        packet.write32(12, index);
        MediaFrame frame = video ? new VideoFrame(new VideoBuffer(packet, (VideoFormat)rtp.getFormat("VP8"))) : new AudioFrame(new AudioBuffer(packet, (AudioFormat)rtp.getFormat("opus")));
        // A timestamp step of 3000 at 90 kHz is 1/30 s, and a step of 960 at 48 kHz is 20 ms.
        frame.setTimestamp(index * (video ? 3000L : 960L));
        frame.setSynchronizationSource(ssrc);
        return frame;
    }

    void send(int count, int interval) throws Exception {
        for (int index = 0; index < count; index++) {
            rtp.sendFrame(frame(index));
            Thread.sleep(interval);
        }
    }

    int count(Class<?> type) {
        int count = 0;
        // toArray takes a snapshot under the list's lock; iterating the list itself would need a
        // manual lock.
        for (Object frame : controlFrames.toArray()) {
            count += type.isInstance(frame) ? 1 : 0;
        }
        return count;
    }

    /**
     * The last control frame of that type received, or null.
     */
    <T> T last(Class<T> type) {
        T last = null;
        for (Object frame : controlFrames.toArray()) {
            last = type.isInstance(frame) ? type.cast(frame) : last;
        }
        return last;
    }

    void stop() {
        // Stops the layers from the top down.
        rtp.stop();
        srtp.stop();
        ice.stop();
    }

    /**
     * Forwards datagrams between two peers. STUN is dropped unless passStun, so the round trip
     * time comes from reports; dropPacket drops the RTP packet from a to b of that index (from 0);
     * delayToA holds each datagram from b to a that many ms.
     */
    static class Relay {
        /**
         * Volatile, because the test thread sets these while the forwarding threads read them.
         */
        volatile boolean passStun;
        volatile int dropPacket = -1;
        volatile int delayToA;
        /**
         * Only the a-to-b thread updates this count, which numbers RTP packets from 0.
         */
        int rtpPackets;
        final List<Integer> forwarded = Collections.synchronizedList(new ArrayList<Integer>());

        Relay(Peer a, Peer b) throws Exception {
            DatagramSocket facingA = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
            DatagramSocket facingB = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
            // What a sends to facingA leaves from facingB for b's port, and the reverse, so each
            // peer sees the relay as its remote.
            forward(facingA, facingB, b.ice.getLocalPort(), true);
            forward(facingB, facingA, a.ice.getLocalPort(), false);
            // The receive handlers are in place before the ICE transports start.
            a.srtp.start();
            b.srtp.start();
            a.rtp.start();
            b.rtp.start();
            a.ice.start("127.0.0.1", facingA.getLocalPort());
            b.ice.start("127.0.0.1", facingB.getLocalPort());
        }

        private void forward(final DatagramSocket from, final DatagramSocket to, final int port, final boolean toB) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    byte[] bytes = new byte[2048];
                    while (true) {
                        // A fresh packet each time, because receive shrinks the packet's length to
                        // that of the last datagram.
                        DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                        try {
                            from.receive(packet);
                            // STUN has its first two bits set to 0, while RTP and RTCP start with
                            // version bits 10.
                            boolean stun = (bytes[0] & 0xC0) == 0;
                            // A second byte of 200 to 206 marks RTCP, the same range
                            // processDatagram checks.
                            boolean rtp = !stun && ((bytes[1] & 0xFF) < 200 || (bytes[1] & 0xFF) > 206);
                            int sequenceNumber = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
                            // The post-increment counts every RTP packet from a to b, and the
                            // default of -1 never matches.
                            if (rtp && toB && rtpPackets++ == dropPacket) {
                                continue;
                            }
                            else if (!stun || passStun) {
                                if (rtp && toB) {
                                    forwarded.add(sequenceNumber);
                                }
                                // Only traffic back to a is delayed.
                                Thread.sleep(toB ? 0 : delayToA);
                                to.send(new DatagramPacket(bytes, packet.getLength(), new InetSocketAddress("127.0.0.1", port)));
                            }
                        }
                        catch (Exception ex) {
                            // Closing a socket, or any other failure, ends the thread.
                            return;
                        }
                    }
                }
            });
            // Daemon threads let the JVM exit while the sockets are still open.
            thread.setDaemon(true);
            thread.start();
        }
    }
}
