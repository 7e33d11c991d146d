package fm.icelink;

/**
 * Keeps sent frames for retransmission, under the RTP sequence number of each of their packets,
 * in a ring of slots indexed by sequence number modulo length. A newer packet overwrites the
 * slot, so a frame stays readable until length later packets have been written.
 */
public class RtpSendBuffer<TFrame extends MediaFrame<TBuffer, TBufferCollection, TFormat, TFrame>, TBuffer extends MediaBuffer<TFormat, TBuffer>, TBufferCollection extends MediaBufferCollection<TBuffer, TBufferCollection, TFormat>, TFormat extends MediaFormat<TFormat>> {
    private ILog __log;
    private TFrame[] __frames;
    private int[] __rtpSequenceNumbers;

    public RtpSendBuffer(String tag, int length, IFunctionDelegate1<Integer, TFrame[]> createArray) {
        __log = Log.getLogger(tag);
        __frames = createArray.invoke(length);
        __rtpSequenceNumbers = new int[length];
    }

    /**
     * Stores the frame under every packet of its last packetized buffer.
     */
    public void write(TFrame frame) {
        for (int index = ArrayExtensions.getLength(frame.getBuffers()) - 1; index >= 0; index--) {
            TBuffer buffer = frame.getBuffers()[index];
            if (buffer.getFormat().getIsPacketized()) {
                for (DataBuffer dataBuffer : buffer.getDataBuffers()) {
                    int rtpSequenceNumber = dataBuffer.read16(2);
                    int slot = rtpSequenceNumber % __frames.length;
                    __frames[slot] = frame;
                    __rtpSequenceNumbers[slot] = rtpSequenceNumber;
                }
                return;
            }
        }
    }

    /**
     * The frame holding the packet with this RTP sequence number, or null once it was overwritten.
     */
    public TFrame read(int rtpSequenceNumber) {
        int slot = rtpSequenceNumber % __frames.length;
        if (__frames[slot] != null && __rtpSequenceNumbers[slot] == rtpSequenceNumber) {
            return __frames[slot];
        }
        if (__log.getIsVerboseEnabled()) {
            __log.verbose(StringExtensions.format("Packet {0} is no longer in the send buffer.", IntegerExtensions.toString(rtpSequenceNumber)));
        }
        return null;
    }
}
