/*
 * Checked exception that carries only a message string to its caller.
 */
package com.wellato.exception;

public class IntegrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public IntegrationException(String message) {
        super(message);
    }
}
