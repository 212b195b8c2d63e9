package thunderheadeng.io;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging helpers.
 */
public final class TeciLogging
{
    private static final Logger LOGGER = Logger.getLogger(TeciLogging.class.getName());

    private TeciLogging() {}

    /** Logs an unexpected exception. */
    public static void log(Logger logger, Throwable t)
    {
        logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
    }

    /** Logs an exception used to leave a loop or search early (not an error). */
    public static void logFlowControlException(Exception e)
    {
        LOGGER.log(Level.FINEST, "flow control exception", e);
    }
}
