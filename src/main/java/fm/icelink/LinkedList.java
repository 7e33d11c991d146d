/*
 * Keeps items in insertion order in an array list and hands them out through an enumerator.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * A list read through an enumerator.
 */
public class LinkedList<T> {
    private ArrayList<T> __items = new ArrayList<T>();

    public void addLast(T value) {
        __items.add(value);
    }

    public int getCount() {
        return __items.size();
    }

    public void clear() {
        __items.clear();
    }

    public LinkedListEnumerator<T> getEnumerator() {
        // The enumerator walks a snapshot, so adding or clearing during enumeration does not
        // change what it yields.
        return new LinkedListEnumerator<T>(new ArrayList<T>(__items));
    }
}
