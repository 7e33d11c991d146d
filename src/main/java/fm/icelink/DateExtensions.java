/*
 * Date helpers: the current time, and conversion to ticks counted from year one.
 */
package fm.icelink;

import java.util.Date;

public class DateExtensions {
    // Milliseconds from 0001-01-01 to 1970-01-01.
    private static long __epochOffsetMs = 62135596800000L;

    public static Date getUtcNow() {
        return new Date();
    }

    /**
     * 100-ns ticks since 0001-01-01.
     */
    public static long getTicks(Date date) {
        // Moves Unix milliseconds onto the year-one epoch, then scales by 10000 ticks each;
        // 1970-01-01 gives 621355968000000000.
        return (date.getTime() + __epochOffsetMs) * Constants.getTicksPerMillisecond();
    }
}
