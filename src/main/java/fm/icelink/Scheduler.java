/*
 * Polls a snapshot of its ScheduledItems on one daemon thread, runs each one that is due, and
 * drops any whose runIfDue reports it done. add stamps the item's start time before the item joins
 * the list. start and stop swap the thread field that the loop checks on each pass.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * Runs the items added to it on its own thread, checking every 10 ms.
 */
public class Scheduler {
    private ArrayList<ScheduledItem> __items = new ArrayList<ScheduledItem>();
    private Thread __thread;

    /**
     * Monotonic time in ms.
     */
    public static long getCurrentTime() {
        return System.nanoTime() / 1000000;
    }

    public synchronized void add(ScheduledItem item) {
        item.added(getCurrentTime());
        __items.add(item);
    }

    public synchronized void remove(ScheduledItem item) {
        __items.remove(item);
    }

    public synchronized void start() {
        if (__thread != null) {
            return;
        }
        __thread = new Thread(new Runnable() {
            public void run() {
                loop(Thread.currentThread());
            }
        }, "Scheduler");
        __thread.setDaemon(true);
        __thread.start();
    }

    /**
     * Does not wait for a callback that is running.
     */
    public synchronized void stop() {
        __thread = null;
    }

    private void loop(Thread thread) {
        while (true) {
            ArrayList<ScheduledItem> items;
            synchronized (this) {
                // A stop, or a stop followed by a start, changes this field, so an old loop ends
                // instead of running alongside the new one.
                if (__thread != thread) {
                    return;
                }
                // Callbacks run on this copy, outside the lock, so they may add or remove items.
                items = new ArrayList<ScheduledItem>(__items);
            }
            for (ScheduledItem item : items) {
                if (!item.runIfDue(getCurrentTime())) {
                    remove(item);
                }
            }
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ex) {
                return;
            }
        }
    }
}
