/*
 * Static helpers returning the length of a long array or an object array.
 */
package fm.icelink;

public class ArrayExtensions {
    public static int getLength(long[] array) {
        return array.length;
    }

    public static <T> int getLength(T[] array) {
        return array.length;
    }
}
