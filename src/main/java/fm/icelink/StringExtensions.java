/*
 * Substitutes numbered placeholders with the arguments' string values.
 */
package fm.icelink;

public class StringExtensions {
    /**
     * Replaces {0}, {1}, ... with the arguments in order.
     */
    public static String format(String format, Object... args) {
        String result = format;
        for (int index = 0; index < args.length; index++) {
            // Every occurrence is replaced and null becomes "null", so ("{0}-{1}{0}", 1, 2) gives
            // "1-21".
            result = result.replace("{" + index + "}", String.valueOf(args[index]));
        }
        return result;
    }
}
