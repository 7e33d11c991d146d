package fm.icelink;

/**
 * An action with an id. Two delegates with the same id are the same handler, so a fresh instance
 * removes a subscription.
 */
public interface IActionDelegate1<T> extends IAction1<T> {
    String getId();
}
