/*
 * Logging by level, plus checks that let callers skip building verbose or debug messages when
 * those levels are off.
 */
package fm.icelink;

public interface ILog {
    boolean getIsVerboseEnabled();

    boolean getIsDebugEnabled();

    void verbose(String message);

    void debug(String message);

    void debug(String message, Exception ex);

    void info(String message);

    void warn(String message);

    void error(String message);
}
