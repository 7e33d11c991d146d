/*
 * A callback that takes one value and returns nothing, used for event handlers.
 */
package fm.icelink;

public interface IAction1<T> {
    void invoke(T value);
}
