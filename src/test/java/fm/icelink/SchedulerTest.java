/*
 * Runs three counting items on one Scheduler to check that a suspended item waits until resumed
 * and that an invocation limit or a timeout stops the others.
 */
package fm.icelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SchedulerTest {
    /**
     * Each run increments runs[index], so the test reads the invocation count of each item from
     * one shared array.
     */
    private static ScheduledItem item(final int[] runs, final int index, int interval, int maxInvocations, int timeout) {
        return new ScheduledItem(new IAction1<ScheduledItem>() {
            public void invoke(ScheduledItem item) {
                runs[index]++;
            }
        }, 0, interval, maxInvocations, timeout);
    }

    @Test
    public void suspendedItemsWaitAndLimitsEndItems() throws Exception {
        int[] runs = new int[3];
        ScheduledItem suspended = item(runs, 0, 300, ScheduledItem.getUnset(), ScheduledItem.getUnset());
        suspended.setSuspended(true);
        Scheduler scheduler = new Scheduler();
        scheduler.add(suspended);
        scheduler.add(item(runs, 1, 20, 3, ScheduledItem.getUnset()));
        // The 120 ms timeout ends this item after two or three 50 ms intervals, depending on
        // timing.
        scheduler.add(item(runs, 2, 50, ScheduledItem.getUnset(), 120));
        scheduler.start();
        Thread.sleep(400);
        assertEquals(0, runs[0]);
        assertEquals(3, runs[1]);
        assertTrue(runs[2] >= 2 && runs[2] <= 3);

        // Resumed, it runs one interval later.
        suspended.setSuspended(false);
        Thread.sleep(150);
        assertEquals(0, runs[0]);
        Thread.sleep(300);
        assertEquals(1, runs[0]);
        scheduler.stop();
    }
}
