/*
 * Fixed rates: ten million ticks per second, ten thousand per millisecond.
 */
package fm.icelink;

/**
 * Ticks are 100 ns.
 */
public class Constants {
    public static int getTicksPerSecond() {
        return 10000000;
    }

    public static int getTicksPerMillisecond() {
        return 10000;
    }
}
