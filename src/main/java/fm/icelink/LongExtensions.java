/*
 * Formats a long as decimal text; for example 123 gives "123".
 */
package fm.icelink;

public class LongExtensions {
    public static String toString(long value) {
        return String.valueOf(value);
    }
}
