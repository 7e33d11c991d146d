package fm.icelink;

import java.util.ArrayList;

/**
 * Wraps outgoing RTP packets in RED (RFC 2198, one block) and makes one ULPFEC packet
 * (RFC 5109) for each full group of media packets.
 */
public class FecProducer {
    private FecContext __context;

    // Finished FEC packets: the last protected packet's 12-byte header, one byte for the RED
    // header, then the ULPFEC packet.
    private ArrayList<byte[]> __fecPackets = new ArrayList<byte[]>();

    public FecProducer(FecContext context) {
        __context = context;
    }

    /**
     * A new packet: the header with payload type redPayloadType (marker kept), a one-byte RED
     * header naming the original payload type, then the payload. The original is not changed.
     */
    public FecRedPacket buildRedPacket(DataBuffer rtpPacket, int payloadLength, int headerLength, int redPayloadType) {
        byte[] red = new byte[headerLength + 1 + payloadLength];
        System.arraycopy(rtpPacket.getData(), rtpPacket.getIndex(), red, 0, headerLength);
        System.arraycopy(rtpPacket.getData(), rtpPacket.getIndex() + headerLength, red, headerLength + 1, payloadLength);
        red[1] = (byte)((rtpPacket.read8(1) & 0x80) | (redPayloadType & 0x7F));
        red[headerLength] = (byte)(rtpPacket.read8(1) & 0x7F);
        return new FecRedPacket(DataBuffer.wrap(red));
    }

    /**
     * Adds a media packet to the current group, queueing an FEC packet when the group is full.
     * False for a packet that is not a parseable RTP packet.
     */
    public boolean addRtpPacketAndGenerateFec(DataBuffer rtpPacket, int payloadLength, int headerLength) {
        int length = headerLength + payloadLength;
        if (headerLength < 12 || payloadLength < 0 || length > rtpPacket.getLength() || (rtpPacket.read8(0) >>> 6) != 2) {
            return false;
        }
        byte[] fec = __context.add(rtpPacket, length);
        if (fec != null) {
            byte[] packet = new byte[13 + fec.length];
            System.arraycopy(rtpPacket.getData(), rtpPacket.getIndex(), packet, 0, 12);
            System.arraycopy(fec, 0, packet, 13, fec.length);
            __fecPackets.add(packet);
        }
        return true;
    }

    public boolean getFecAvailable() {
        return __fecPackets.size() > 0;
    }

    /**
     * Dequeues the next FEC packet wrapped in RED: the last protected packet's fixed header
     * (same SSRC and timestamp) with CC=0, X=0, marker 0, the given sequence number and payload
     * type redPayloadType, a RED header naming ulpfecPayloadType, then the ULPFEC packet.
     */
    public FecRedPacket getFecPacket(int redPayloadType, int ulpfecPayloadType, int rtpSequenceNumber, int headerLength) {
        byte[] packet = __fecPackets.remove(0);
        packet[0] = (byte)0x80;
        packet[1] = (byte)(redPayloadType & 0x7F);
        packet[2] = (byte)(rtpSequenceNumber >>> 8);
        packet[3] = (byte)rtpSequenceNumber;
        packet[12] = (byte)(ulpfecPayloadType & 0x7F);
        return new FecRedPacket(DataBuffer.wrap(packet));
    }
}
