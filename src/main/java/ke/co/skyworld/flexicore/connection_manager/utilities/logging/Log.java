/*
 * Static helpers that look up log4j's Logger for the caller class on each call and write the
 * message at error, debug or info level, prefixed with the method name and "(): ".
 */
package ke.co.skyworld.flexicore.connection_manager.utilities.logging;

import org.apache.log4j.Logger;

/**
 * Writes through log4j's logger for the caller class, as "method(): message".
 */
public class Log
{
    public static void error(Class<?> caller, String method, String message)
    {
        Logger.getLogger(caller).error(method + "(): " + message);
    }

    public static void debug(Class<?> caller, String method, String message)
    {
        Logger.getLogger(caller).debug(method + "(): " + message);
    }

    public static void info(Class<?> caller, String method, String message)
    {
        Logger.getLogger(caller).info(method + "(): " + message);
    }
}
