package com.wellato.foundation.common.dataaccess.exception;

/**
 * A failure of a data provider. The callers pass an error code and a further argument with each
 * failure; the message and the cause are what is kept.
 */
public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataAccessException(int errorCode, String message, Object[] arguments) {
        super(message);
    }

    public DataAccessException(Throwable cause, int errorCode, String message, Object[] arguments) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString(), as Throwable(Throwable) sets it, or null when
     * the cause is null.
     */
    public DataAccessException(Throwable cause, Object[] arguments) {
        super(cause);
    }
}
