package com.wellato.appgeneration.exception;

/**
 * Thrown when an app cannot be generated from the object service definitions it is given.
 */
public class AppGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppGenerationException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so the stack trace of the underlying failure survives the wrap.
	 */
	public AppGenerationException(String message, Throwable cause) {
		super(message, cause);
	}
}
