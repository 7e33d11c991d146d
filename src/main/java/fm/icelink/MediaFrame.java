/*
 * Holds the buffers of one media frame together with its RTP timestamp, synchronization source and
 * contributing sources. The methods here never change the buffer array in place: setBuffer,
 * addBuffer and removeBuffers each assign a fresh copy. An array handed out earlier by getBuffers
 * therefore keeps its contents, and a clone can take its own copy and diverge.
 */
package fm.icelink;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * An ordered list of buffers, each a later stage of the same media; the packetized one is last.
 */
public abstract class MediaFrame<TBuffer extends MediaBuffer<TFormat, TBuffer>, TBufferCollection extends MediaBufferCollection<TBuffer, TBufferCollection, TFormat>, TFormat extends MediaFormat<TFormat>, TFrame extends MediaFrame<TBuffer, TBufferCollection, TFormat, TFrame>> implements Cloneable {
    private TBuffer[] _buffers;
    private long _timestamp;
    /**
     * Starts at -1, outside the unsigned 32-bit range an SSRC can take, to mean unset.
     */
    private long _synchronizationSource = -1;
    private long[] _contributingSources;

    public MediaFrame(TBuffer buffer) {
        // Array.newInstance with the buffer's runtime class makes a real array of that class, so
        // the unchecked cast holds. A null buffer throws here, and later buffers must be instances
        // of that same class or storing them throws ArrayStoreException.
        _buffers = (TBuffer[])Array.newInstance(buffer.getClass(), 1);
        _buffers[0] = buffer;
    }

    public TBuffer getBuffer() {
        // getBuffer gives the first stage and getLastBuffer the last; both return null after
        // removeBuffers.
        return _buffers.length == 0 ? null : _buffers[0];
    }

    public TBuffer getLastBuffer() {
        return _buffers.length == 0 ? null : _buffers[_buffers.length - 1];
    }

    public TBuffer[] getBuffers() {
        return _buffers;
    }

    /**
     * Replaces all buffers with one.
     */
    public void setBuffer(TBuffer value) {
        // Arrays.copyOf keeps the runtime component type fixed by the constructor.
        _buffers = Arrays.copyOf(_buffers, 1);
        _buffers[0] = value;
    }

    public void addBuffer(TBuffer value) {
        // Each call copies the whole array to grow it by one; a frame with 2 buffers becomes
        // length 3, with the new one at index 2.
        _buffers = Arrays.copyOf(_buffers, _buffers.length + 1);
        _buffers[_buffers.length - 1] = value;
    }

    public void removeBuffers() {
        // Leaves an empty array of the same component type, so later addBuffer calls still work.
        _buffers = Arrays.copyOf(_buffers, 0);
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(long value) {
        _timestamp = value;
    }

    /**
     * -1 while unset.
     */
    public long getSynchronizationSource() {
        return _synchronizationSource;
    }

    public void setSynchronizationSource(long value) {
        _synchronizationSource = value;
    }

    public long[] getContributingSources() {
        return _contributingSources;
    }

    public void setContributingSources(long[] value) {
        _contributingSources = value;
    }

    /**
     * Shallow: the clone's buffer array may be replaced without touching this frame.
     */
    public TFrame clone() {
        try {
            MediaFrame<TBuffer, TBufferCollection, TFormat, TFrame> clone = (MediaFrame<TBuffer, TBufferCollection, TFormat, TFrame>)super.clone();
            // Only the array is copied: the buffers themselves and the contributing sources array
            // stay shared with the original.
            clone._buffers = Arrays.copyOf(_buffers, _buffers.length);
            return (TFrame)clone;
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
