/*
 * A one-argument function that returns a result and carries an id string.
 */
package fm.icelink;

public interface IFunctionDelegate1<T, R> {
    String getId();

    R invoke(T value);
}
