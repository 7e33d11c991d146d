/*
 * Static helper that inserts at an index, shifting later elements right.
 */
package fm.icelink;

import java.util.ArrayList;

public class ArrayListExtensions {
    public static <T> void insert(ArrayList<T> list, int index, T value) {
        list.add(index, value);
    }
}
