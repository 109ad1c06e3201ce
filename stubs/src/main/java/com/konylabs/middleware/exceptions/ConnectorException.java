/*
 * Stand-in for the middleware runtime's connector failure (com.konylabs.middleware), which no
 * registry serves: a message with an error code and the connector type that raised it.
 */
package com.konylabs.middleware.exceptions;

public class ConnectorException extends Exception {

    /** The class a Java operation names could not be loaded. */
    public static final String CLASS_NOT_LOADED = "8018";
    /** The back end could not be reached or answered with a body the connector cannot read. */
    public static final String BACKEND_FAILURE = "1011";
    /** The operation's settings do not let the connector run it. */
    public static final String INVALID_SERVICE = "1012";

    private final String errorCode;
    private final String connectorType;

    public ConnectorException(String errorCode, String connectorType, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.connectorType = connectorType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getConnectorType() {
        return connectorType;
    }
}
