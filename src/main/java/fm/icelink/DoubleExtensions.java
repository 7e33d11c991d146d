/*
 * Formats with String.valueOf, so 1.5 becomes "1.5".
 */
package fm.icelink;

public class DoubleExtensions {
    public static String toString(double value) {
        return String.valueOf(value);
    }
}
