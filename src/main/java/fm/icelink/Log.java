package fm.icelink;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands on to java.util.logging: verbose is FINEST, debug FINE, info INFO, warn WARNING and
 * error SEVERE, so levels are set the standard way.
 */
public class Log implements ILog {
    private Logger __logger;

    private Log(String tag) {
        __logger = Logger.getLogger(tag);
    }

    public static ILog getLogger(String tag) {
        return new Log(tag);
    }

    public boolean getIsVerboseEnabled() {
        return __logger.isLoggable(Level.FINEST);
    }

    public boolean getIsDebugEnabled() {
        return __logger.isLoggable(Level.FINE);
    }

    public void verbose(String message) {
        __logger.finest(message);
    }

    public void debug(String message) {
        __logger.fine(message);
    }

    public void debug(String message, Exception ex) {
        __logger.log(Level.FINE, message, ex);
    }

    public void info(String message) {
        __logger.info(message);
    }

    public void warn(String message) {
        __logger.warning(message);
    }

    public void error(String message) {
        __logger.severe(message);
    }
}
