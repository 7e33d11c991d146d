/*
 * Returns the smaller or larger of two longs through java.lang.Math.
 */
package fm.icelink;

public class MathAssistant {
    public static long min(long a, long b) {
        return Math.min(a, b);
    }

    public static long max(long a, long b) {
        return Math.max(a, b);
    }
}
