package fm.icelink;

/**
 * The layer under RtpTransport, over an IceTransport. No caller hands it keys, so it protects
 * nothing: packets and compound RTCP go over the ICE transport as they are. Received datagrams
 * are split into RTCP (parsed into control frames) and RTP (made into frames by payload type).
 */
public abstract class SrtpTransport<TFrame extends MediaFrame<TBuffer, TBufferCollection, TFormat, TFrame>, TBuffer extends MediaBuffer<TFormat, TBuffer>, TBufferCollection extends MediaBufferCollection<TBuffer, TBufferCollection, TFormat>, TFormat extends MediaFormat<TFormat>, TFormatCollection extends MediaFormatCollection<TFormat, TFormatCollection>>
    extends MediaTransport<TFrame, TBuffer, TBufferCollection, TFormat, TFormatCollection> {

    private static ILog _log = Log.getLogger("FM.IceLink.Srtp.Transport");

    private IceTransport _rtpTransport;

    // Highest extended sequence number received, -1 before the first packet.
    private long __highestSequenceNumber = -1;

    private IAction1<DataBuffer> __onIceReceive = new IAction1<DataBuffer>() {
        public void invoke(DataBuffer dataBuffer) {
            processDatagram(dataBuffer);
        }
    };

    public SrtpTransport(Object lockObject, IceTransport rtpTransport) {
        super(lockObject);
        _rtpTransport = rtpTransport;
    }

    public IceTransport getRtpTransport() {
        return _rtpTransport;
    }

    /**
     * Makes the concrete one-buffer frame for a packet.
     */
    protected abstract TFrame createFrame(DataBuffer dataBuffer, TFormat format);

    /**
     * A one-buffer frame: the packet, its format, the extended sequence number (RTP number plus
     * 65536 per rollover), the RTP timestamp and the SSRC.
     */
    public TFrame generateFrame(RtpPacket packet, TFormat format) {
        TFrame frame = createFrame(packet.getBuffer(), format);
        frame.getBuffer().setSequenceNumber(extendSequenceNumber(packet.getSequenceNumber()));
        frame.setTimestamp(packet.getTimestamp());
        frame.setSynchronizationSource(packet.getSynchronizationSource());
        return frame;
    }

    /**
     * Late and repeated packets land within half the number space behind the highest one.
     */
    private synchronized long extendSequenceNumber(int sequenceNumber) {
        if (__highestSequenceNumber == -1) {
            __highestSequenceNumber = sequenceNumber;
            return sequenceNumber;
        }
        int delta = (sequenceNumber - (int)(__highestSequenceNumber % 65536) + 98304) % 65536 - 32768;
        long extended = __highestSequenceNumber + delta;
        __highestSequenceNumber = MathAssistant.max(__highestSequenceNumber, extended);
        return extended;
    }

    public boolean doStart() {
        _rtpTransport.addOnReceive(__onIceReceive);
        return true;
    }

    public boolean doStop() {
        _rtpTransport.removeOnReceive(__onIceReceive);
        return true;
    }

    /**
     * Sends every packet of the frame's last buffer.
     */
    public boolean doSendFrame(TFrame frame) {
        for (DataBuffer dataBuffer : frame.getLastBuffer().getDataBuffers()) {
            _rtpTransport.send(dataBuffer);
        }
        return true;
    }

    /**
     * Sends the frames as one compound RTCP packet.
     */
    public void doSendControlFrames(MediaControlFrame[] controlFrames) {
        DataBuffer[] dataBuffers = new DataBuffer[controlFrames.length];
        int length = 0;
        for (int index = 0; index < controlFrames.length; index++) {
            dataBuffers[index] = controlFrames[index].getDataBuffer();
            length += dataBuffers[index].getLength();
        }
        DataBuffer compound = DataBuffer.allocate(length);
        int offset = 0;
        for (DataBuffer dataBuffer : dataBuffers) {
            compound.writeBytes(offset, dataBuffer.toArray());
            offset += dataBuffer.getLength();
        }
        _rtpTransport.send(compound);
    }

    public void doReceiveFrame(TFrame frame) {
        raiseReceiveFrame(frame);
    }

    public void doReceiveControlFrames(MediaControlFrame[] controlFrames) {
        raiseReceiveControlFrames(controlFrames);
    }

    private void processDatagram(DataBuffer dataBuffer) {
        if (dataBuffer.getLength() >= 2 && dataBuffer.read8(1) >= 200 && dataBuffer.read8(1) <= 206) {
            MediaControlFrame[] controlFrames = MediaControlFrame.parse(dataBuffer);
            if (controlFrames != null) {
                receiveControlFrames(controlFrames);
            }
            return;
        }
        RtpPacket packet = RtpPacket.wrap(dataBuffer);
        if (packet == null) {
            _log.debug("Discarding malformed RTP packet.");
            return;
        }
        TFormat format = getFormat(packet.getPayloadType());
        if (format == null) {
            _log.debug(StringExtensions.format("Discarding RTP packet of unknown payload type {0}.", IntegerExtensions.toString(packet.getPayloadType())));
            return;
        }
        receiveFrame(generateFrame(packet, format));
    }
}
