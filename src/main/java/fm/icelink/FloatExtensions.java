/*
 * Formats a float as text through String.valueOf, e.g. 1.5f gives "1.5".
 */
package fm.icelink;

public class FloatExtensions {
    public static String toString(float value) {
        return String.valueOf(value);
    }
}
