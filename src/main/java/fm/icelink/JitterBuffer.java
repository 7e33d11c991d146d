package fm.icelink;

import java.util.TreeMap;

/**
 * Delays received frames so they leave in sequence order at the pace they were sent. A frame is
 * due bufferLength ms after the moment it should arrive: the arrival time of the first frame plus
 * its RTP timestamp distance from the first frame, by clockRate.
 */
public class JitterBuffer<TFrame extends MediaFrame<TBuffer, TBufferCollection, TFormat, TFrame>, TBuffer extends MediaBuffer<TFormat, TBuffer>, TBufferCollection extends MediaBufferCollection<TBuffer, TBufferCollection, TFormat>, TFormat extends MediaFormat<TFormat>> {
    private ILog __log;
    private int __clockRate;
    private int __bufferLength;
    private TreeMap<Long, TFrame> __frames = new TreeMap<Long, TFrame>();
    private long __firstTimestamp = -1;
    private long __firstTime;
    private long __lastSequenceNumber = -1;

    public JitterBuffer(String tag, int clockRate, int bufferLength) {
        __log = Log.getLogger(tag);
        __clockRate = clockRate;
        __bufferLength = bufferLength;
    }

    /**
     * Returns false for a frame at or before the last one released, or a duplicate of a held one.
     */
    public boolean push(TFrame frame) {
        long sequenceNumber = frame.getBuffer().getSequenceNumber();
        if (sequenceNumber <= __lastSequenceNumber || __frames.containsKey(sequenceNumber)) {
            if (__log.getIsVerboseEnabled()) {
                __log.verbose(StringExtensions.format("Jitter buffer is refusing frame {0} (last released {1}).", LongExtensions.toString(sequenceNumber), LongExtensions.toString(__lastSequenceNumber)));
            }
            return false;
        }
        if (__firstTimestamp == -1) {
            __firstTimestamp = frame.getTimestamp();
            __firstTime = System.currentTimeMillis();
        }
        __frames.put(sequenceNumber, frame);
        return true;
    }

    /**
     * Releases the due frames in sequence order, stopping at the first that is not due yet.
     */
    public void pull(IAction1<TFrame> callback) {
        long now = System.currentTimeMillis();
        while (!__frames.isEmpty()) {
            TFrame frame = __frames.firstEntry().getValue();
            // The RTP distance is a signed 32-bit difference, so it survives timestamp wrap-around.
            long delay = (long)(int)(frame.getTimestamp() - __firstTimestamp) * 1000 / __clockRate;
            if (now < __firstTime + delay + __bufferLength) {
                return;
            }
            __frames.pollFirstEntry();
            __lastSequenceNumber = frame.getBuffer().getSequenceNumber();
            callback.invoke(frame);
        }
    }
}
