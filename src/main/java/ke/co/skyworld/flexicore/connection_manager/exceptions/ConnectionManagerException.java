/*
 * Checked exception for connection manager failures that takes a numeric error code on most
 * constructors. A static table maps each known code to a short label. Every constructor writes the
 * code and its label to standard error as soon as the object is built. The code is printed but not
 * stored on the exception, so callers cannot read it back later.
 */
package ke.co.skyworld.flexicore.connection_manager.exceptions;

import java.util.LinkedHashMap;

public class ConnectionManagerException
extends Exception
{
    /**
     * LinkedHashMap keeps the labels in the order they are put in the static block, from -1
     * through 111. The map is public and mutable, so any code can add or change labels.
     */
    public static final LinkedHashMap<Integer, String> ERROR_CODES = new LinkedHashMap<Integer, String>();
    static
    {
        ERROR_CODES.put(ConnErrorCodes.OTHER_ERROR, "OTHER ERROR");
        ERROR_CODES.put(ConnErrorCodes.INIT_NOT_CALLED, "INITIALIZE NOT CALLED");
        ERROR_CODES.put(ConnErrorCodes.GENERATE_CONNECTION_NOT_CALLED, "GENERATE CONNECTION NOT CALLED");
        ERROR_CODES.put(ConnErrorCodes.ERROR_GENERATING_CONNECTIONS, "ERROR GENERATING CONNECTIONS");
    }

    public ConnectionManagerException(String message, int errorCode)
    {
        super(message);
        // A code missing from the table prints "Error State : null", since get returns null and
        // string concatenation renders it as "null".
        System.err.println("Error Code  : " + errorCode);
        System.err.println("Error State : " + ERROR_CODES.get(errorCode));
    }

    public ConnectionManagerException(String message, Throwable cause, int errorCode)
    {
        super(message, cause);
        System.err.println("Error Code  : " + errorCode);
        System.err.println("Error State : " + ERROR_CODES.get(errorCode));
    }

    /**
     * With no code given, this constructor reports OTHER_ERROR (-1), which prints the label "OTHER
     * ERROR".
     */
    public ConnectionManagerException(Throwable cause)
    {
        super(cause);
        System.err.println("Error Code  : " + ConnErrorCodes.OTHER_ERROR);
        System.err.println("Error State : " + ERROR_CODES.get(ConnErrorCodes.OTHER_ERROR));
    }

    public ConnectionManagerException(Throwable cause, int errorCode)
    {
        super(cause);
        System.err.println("Error Code  : " + errorCode);
        System.err.println("Error State : " + ERROR_CODES.get(errorCode));
    }

    public ConnectionManagerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, int errorCode)
    {
        super(message, cause, enableSuppression, writableStackTrace);
        System.err.println("Error Code  : " + errorCode);
        System.err.println("Error State : " + ERROR_CODES.get(errorCode));
    }

    /**
     * These codes are the keys of the label table above. A new code needs its own entry there, or
     * its label prints as null.
     */
    public static class ConnErrorCodes
    {
        public static final int OTHER_ERROR                     = -1;
        public static final int INIT_NOT_CALLED                 = 100;
        public static final int GENERATE_CONNECTION_NOT_CALLED  = 110;
        public static final int ERROR_GENERATING_CONNECTIONS    = 111;
    }
}
