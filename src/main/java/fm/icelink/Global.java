/*
 * Static helpers: null-aware equality, a cast that yields null instead of throwing, and lookup of
 * an action delegate by id.
 */
package fm.icelink;

import java.util.List;

public class Global {
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static <T> T tryCast(Object value, Class<T> type) {
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * Returns the delegate in the list whose id matches, or null.
     */
    public static <T> IAction1<T> findIActionDelegate1WithId(List<IAction1<T>> actions, String id) {
        for (IAction1<T> action : actions) {
            // Plain actions without an id are passed over; the first delegate whose id equals the
            // given one wins, and two null ids count as equal.
            if (action instanceof IActionDelegate1 && Global.equals(((IActionDelegate1<T>)action).getId(), id)) {
                return action;
            }
        }
        return null;
    }
}
