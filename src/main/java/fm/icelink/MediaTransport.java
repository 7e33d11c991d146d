/*
 * Base of a media layer: each public start, stop, send and receive call takes the shared lock
 * object, then hands over to the matching abstract do method that a subclass supplies. Subclasses
 * call raiseReceiveFrame and raiseReceiveControlFrames to notify subscribers. Subscribers sit in
 * plain lists, and delegates among them are removed by id. The layer also holds the RTP
 * parameters, the format collection that maps payload types to formats and back, and the local and
 * remote synchronization source lists.
 */
package fm.icelink;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A layer of the media stack. Sends and receives run under the lock object handed in, so the
 * layers of one stream should share one.
 */
public abstract class MediaTransport<TFrame extends MediaFrame<TBuffer, TBufferCollection, TFormat, TFrame>, TBuffer extends MediaBuffer<TFormat, TBuffer>, TBufferCollection extends MediaBufferCollection<TBuffer, TBufferCollection, TFormat>, TFormat extends MediaFormat<TFormat>, TFormatCollection extends MediaFormatCollection<TFormat, TFormatCollection>> {
    /**
     * Handed in and never null-checked; synchronizing on null would throw NullPointerException on
     * every public call.
     */
    protected Object __lock;

    /**
     * A random UUID string, distinct for each instance.
     */
    private String __id = UUID.randomUUID().toString();
    /**
     * Adding and removing handlers do not take the lock; raising iterates over a copy of the list.
     */
    private List<IAction1<TFrame>> __onReceiveFrame = new ArrayList<IAction1<TFrame>>();
    private List<IAction1<MediaControlFrame[]>> __onReceiveControlFrames = new ArrayList<IAction1<MediaControlFrame[]>>();
    private RtpParameters _parameters;
    private TFormatCollection _formats;
    private long[] _localSynchronizationSources;
    private long[] _remoteSynchronizationSources;

    public MediaTransport(Object lockObject) {
        __lock = lockObject;
    }

    public abstract boolean doStart();

    public abstract boolean doStop();

    public abstract boolean doSendFrame(TFrame frame);

    public abstract void doSendControlFrames(MediaControlFrame[] controlFrames);

    public abstract void doReceiveFrame(TFrame frame);

    public abstract void doReceiveControlFrames(MediaControlFrame[] controlFrames);

    public boolean start() {
        // Java monitors are reentrant, so a do method can call another public method of this or
        // another layer sharing the lock without deadlocking.
        synchronized (__lock) {
            return doStart();
        }
    }

    public boolean stop() {
        synchronized (__lock) {
            return doStop();
        }
    }

    public boolean sendFrame(TFrame frame) {
        synchronized (__lock) {
            return doSendFrame(frame);
        }
    }

    public void sendControlFrames(MediaControlFrame[] controlFrames) {
        synchronized (__lock) {
            doSendControlFrames(controlFrames);
        }
    }

    public void receiveFrame(TFrame frame) {
        synchronized (__lock) {
            doReceiveFrame(frame);
        }
    }

    public void receiveControlFrames(MediaControlFrame[] controlFrames) {
        synchronized (__lock) {
            doReceiveControlFrames(controlFrames);
        }
    }

    public void addOnReceiveFrame(IAction1<TFrame> value) {
        // A null handler is ignored; adding the same handler twice gets it notified twice, and one
        // remove takes out one copy.
        if (value != null) {
            __onReceiveFrame.add(value);
        }
    }

    public void removeOnReceiveFrame(IAction1<TFrame> value) {
        removeAction(__onReceiveFrame, value);
    }

    public void addOnReceiveControlFrames(IAction1<MediaControlFrame[]> value) {
        if (value != null) {
            __onReceiveControlFrames.add(value);
        }
    }

    public void removeOnReceiveControlFrames(IAction1<MediaControlFrame[]> value) {
        removeAction(__onReceiveControlFrames, value);
    }

    /**
     * Delegates are matched by id, so an equivalent delegate instance removes the subscription.
     */
    private static <T> void removeAction(List<IAction1<T>> actions, IAction1<T> value) {
        // A fresh delegate instance is swapped for the stored one with the same id, so the
        // equals-based remove finds it; if no stored delegate has that id, the given instance
        // itself is tried.
        if (value instanceof IActionDelegate1) {
            IAction1<T> match = Global.findIActionDelegate1WithId(actions, ((IActionDelegate1<?>)value).getId());
            if (match != null) {
                value = match;
            }
        }
        // Removes only the first match; a handler that is not in the list is left as a no-op.
        actions.remove(value);
    }

    /**
     * Iterates over a copy, so handlers may unsubscribe while being notified.
     */
    protected void raiseReceiveFrame(TFrame frame) {
        // The snapshot also means a handler added during notification is not called until the next
        // raise.
        for (IAction1<TFrame> action : new ArrayList<IAction1<TFrame>>(__onReceiveFrame)) {
            action.invoke(frame);
        }
    }

    protected void raiseReceiveControlFrames(MediaControlFrame[] controlFrames) {
        for (IAction1<MediaControlFrame[]> action : new ArrayList<IAction1<MediaControlFrame[]>>(__onReceiveControlFrames)) {
            action.invoke(controlFrames);
        }
    }

    public String getId() {
        return __id;
    }

    public RtpParameters getParameters() {
        return _parameters;
    }

    public void setParameters(RtpParameters value) {
        _parameters = value;
    }

    /**
     * Each format is mapped to the payload type it is registered under.
     */
    public void setFormats(TFormatCollection value) {
        _formats = value;
    }

    public TFormat getFormat(int payloadType) {
        // Returns null when no formats are set; if two formats share a payload type, the first in
        // collection order wins.
        if (_formats != null) {
            for (TFormat format : _formats) {
                if (format.getRegisteredPayloadType() == payloadType) {
                    return format;
                }
            }
        }
        return null;
    }

    public TFormat getFormat(String name) {
        if (_formats != null) {
            for (TFormat format : _formats) {
                // Names compare exactly, case included, and a null name matches a format whose
                // name is null.
                if (Global.equals(format.getName(), name)) {
                    return format;
                }
            }
        }
        return null;
    }

    /**
     * -1 when no format has that name.
     */
    public int getPayloadType(String name) {
        TFormat format = getFormat(name);
        // A format that is found but never registered also gives -1, since MediaFormat starts its
        // payload type at -1.
        return format == null ? -1 : format.getRegisteredPayloadType();
    }

    public long[] getLocalSynchronizationSources() {
        return _localSynchronizationSources;
    }

    /**
     * The array is stored as given, not copied.
     */
    public void setLocalSynchronizationSources(long[] value) {
        _localSynchronizationSources = value;
    }

    public long[] getRemoteSynchronizationSources() {
        return _remoteSynchronizationSources;
    }

    public void setRemoteSynchronizationSources(long[] value) {
        _remoteSynchronizationSources = value;
    }
}
