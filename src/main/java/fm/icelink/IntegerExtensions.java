/*
 * Formats an int as decimal text; for example -42 gives "-42".
 */
package fm.icelink;

public class IntegerExtensions {
    public static String toString(int value) {
        return String.valueOf(value);
    }
}
