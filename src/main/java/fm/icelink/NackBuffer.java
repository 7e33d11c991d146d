package fm.icelink;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds received frames in a ring of slots indexed by media sequence number modulo length, and
 * releases them in order. While a position is missing and later frames are held, it asks for the
 * missing packets with generic NACKs.
 */
public class NackBuffer<TFrame extends MediaFrame<TBuffer, TBufferCollection, TFormat, TFrame>, TBuffer extends MediaBuffer<TFormat, TBuffer>, TBufferCollection extends MediaBufferCollection<TBuffer, TBufferCollection, TFormat>, TFormat extends MediaFormat<TFormat>> {
    private ILog __log;
    private TFrame[] __frames;
    // Per slot: the sequence number last NACKed there, and when (ms).
    private long[] __nackSequenceNumbers;
    private long[] __nackTimes;
    // Frames below this sequence number were released or passed over, so they are stale.
    private long __nextSequenceNumber = 0;
    private long __highestSequenceNumber = -1;
    private int _retransmissionTimeout = 100;

    public NackBuffer(String tag, int length, IFunctionDelegate1<Integer, TFrame[]> createArray) {
        __log = Log.getLogger(tag);
        __frames = createArray.invoke(length);
        __nackSequenceNumbers = new long[length];
        __nackTimes = new long[length];
        Arrays.fill(__nackSequenceNumbers, -1);
    }

    public int getLength() {
        return __frames.length;
    }

    /**
     * Milliseconds before a packet already NACKed is NACKed again. Defaults to 100.
     */
    public int getRetransmissionTimeout() {
        return _retransmissionTimeout;
    }

    public void setRetransmissionTimeout(int value) {
        _retransmissionTimeout = value;
    }

    /**
     * Returns false for a stale frame (its position was already released or passed over) or a
     * duplicate of a held one.
     */
    public boolean write(TFrame frame) {
        long sequenceNumber = frame.getBuffer().getSequenceNumber();
        if (sequenceNumber < __nextSequenceNumber || isHeld(sequenceNumber)) {
            return false;
        }
        __frames[(int)(sequenceNumber % __frames.length)] = frame;
        if (sequenceNumber > __highestSequenceNumber) {
            __highestSequenceNumber = sequenceNumber;
        }
        return true;
    }

    /**
     * Removes the frame at sequenceNumber, hands it to frameCallback and returns true. Otherwise
     * returns false: with no nackCallback the position is passed over; with one, every missing
     * packet up to the highest held frame that is not within the retransmission timeout of its
     * last NACK goes into one NACK. rtpSequenceNumber is the RTP number of sequenceNumber.
     */
    public boolean read(long sequenceNumber, int rtpSequenceNumber, long timestamp, IAction1<TFrame> frameCallback, IAction1<GenericNackControlFrame> nackCallback) {
        if (isHeld(sequenceNumber)) {
            int slot = (int)(sequenceNumber % __frames.length);
            TFrame frame = __frames[slot];
            __frames[slot] = null;
            passOver(sequenceNumber);
            frameCallback.invoke(frame);
            return true;
        }
        if (nackCallback == null) {
            passOver(sequenceNumber);
            return false;
        }

        long now = System.currentTimeMillis();
        ArrayList<GenericNack> genericNacks = new ArrayList<GenericNack>();
        int packetId = -1;
        int bitmask = 0;
        for (long missing = sequenceNumber; missing < __highestSequenceNumber; missing++) {
            int slot = (int)(missing % __frames.length);
            if (isHeld(missing) || (__nackSequenceNumbers[slot] == missing && now - __nackTimes[slot] < getRetransmissionTimeout())) {
                continue;
            }
            __nackSequenceNumbers[slot] = missing;
            __nackTimes[slot] = now;

            // Packets up to 16 after the entry's packet id go into its bitmask.
            int missingRtpSequenceNumber = (int)((rtpSequenceNumber + (missing - sequenceNumber)) % 65536);
            int offset = (missingRtpSequenceNumber - packetId + 65536) % 65536;
            if (packetId != -1 && offset <= 16) {
                bitmask |= 1 << (offset - 1);
            }
            else {
                if (packetId != -1) {
                    genericNacks.add(new GenericNack(packetId, bitmask));
                }
                packetId = missingRtpSequenceNumber;
                bitmask = 0;
            }
        }
        if (packetId != -1) {
            genericNacks.add(new GenericNack(packetId, bitmask));
            if (__log.getIsVerboseEnabled()) {
                __log.verbose(StringExtensions.format("NACK buffer is requesting lost packets from {0} ({1} entries).", IntegerExtensions.toString(genericNacks.get(0).getPacketId()), IntegerExtensions.toString(genericNacks.size())));
            }
            nackCallback.invoke(new GenericNackControlFrame(genericNacks.toArray(new GenericNack[0])));
        }
        return false;
    }

    private boolean isHeld(long sequenceNumber) {
        TFrame frame = __frames[(int)(sequenceNumber % __frames.length)];
        return frame != null && frame.getBuffer().getSequenceNumber() == sequenceNumber;
    }

    private void passOver(long sequenceNumber) {
        if (sequenceNumber >= __nextSequenceNumber) {
            __nextSequenceNumber = sequenceNumber + 1;
        }
    }
}
