package fm.icelink;

/**
 * A callback that a Scheduler runs after an initial delay and then every interval (ms). A limit
 * left at getUnset() does not apply; with no interval the item runs once.
 */
public class ScheduledItem {
    public static int getUnset() {
        return -1;
    }

    private IAction1<ScheduledItem> __callback;
    private int __initialDelay;
    private int __interval;
    private int __maxInvocations;
    private int __timeout;
    private int __invocations;
    private long __addedTime;
    private long __nextRunTime;
    private boolean _suspended;

    public ScheduledItem(IAction1<ScheduledItem> callback, int initialDelay, int interval, int maxInvocations, int timeout) {
        __callback = callback;
        __initialDelay = initialDelay;
        __interval = interval;
        __maxInvocations = maxInvocations;
        __timeout = timeout;
    }

    public boolean getSuspended() {
        return _suspended;
    }

    /**
     * A suspended item is not run; resumed, it runs one interval later.
     */
    public synchronized void setSuspended(boolean value) {
        if (_suspended && !value) {
            __nextRunTime = Scheduler.getCurrentTime() + __interval;
        }
        _suspended = value;
    }

    synchronized void added(long now) {
        __addedTime = now;
        __invocations = 0;
        __nextRunTime = now + Math.max(__initialDelay, 0);
    }

    /**
     * Runs the callback when due. Returns false once the item is done (its invocations or time
     * are used up).
     */
    boolean runIfDue(long now) {
        synchronized (this) {
            if (__timeout != getUnset() && now - __addedTime >= __timeout) {
                return false;
            }
            if (_suspended || now < __nextRunTime) {
                return true;
            }
            __invocations++;
            __nextRunTime = now + __interval;
        }
        __callback.invoke(this);
        return __interval != getUnset() && (__maxInvocations == getUnset() || __invocations < __maxInvocations);
    }
}
