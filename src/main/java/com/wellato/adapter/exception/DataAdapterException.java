package com.wellato.adapter.exception;

/**
 * A failure reported by a data adapter, with the back end's error code where it gave one.
 */
public class DataAdapterException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the back end gave no code. The one-argument constructor always leaves it null.
     */
    private final String errorCode;

    public DataAdapterException(String message) {
        this(message, null);
    }

    public DataAdapterException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
