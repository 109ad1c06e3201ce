package com.wellato.mbaas.designer.exception;

/**
 * A designer failure with a message for the user and an error code (an HTTP status where the
 * failure came from a remote call).
 */
public class CustomException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * An HTTP status when the failure came from a remote call, otherwise the code the designer
	 * chose.
	 */
	private final int errorCode;

	public CustomException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
