package fm.icelink;

import java.util.Random;

/**
 * A random number source shared by all threads.
 */
public class LockedRandomizer {
    private static Random __random = new Random();

    public static synchronized int next(int max) {
        return __random.nextInt(max);
    }

    public static synchronized int next(int min, int max) {
        return min + (int)(__random.nextDouble() * ((long)max - min));
    }
}
