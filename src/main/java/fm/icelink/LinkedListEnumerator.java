package fm.icelink;

import java.util.List;

/**
 * Starts before the first item: moveNext must be called before getCurrent.
 */
public class LinkedListEnumerator<T> {
    private List<T> __items;
    private int __index = -1;

    LinkedListEnumerator(List<T> items) {
        __items = items;
    }

    public boolean moveNext() {
        return ++__index < __items.size();
    }

    public T getCurrent() {
        return __items.get(__index);
    }
}
