package com.wellato.mbaas.portal.util;

/**
 * Error codes, with their messages, that the filters send back in the JSON error response.
 */
public enum ResultCode {
	/**
	 * Clients receive the number, not the name. Changing a code changes what they see.
	 */
	INTERNAL_ERROR(100, "Internal error"),
	ILLEGAL_OPERATION(101, "Illegal operation"),
	UNAUTHORIZED(102, "Unauthorized request"),
	INVALID_ACCOUNT(103, "Invalid account"),
	SESSION_TIMED_OUT(104, "Session timed out");

	private final int code;
	private final String message;

	private ResultCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
