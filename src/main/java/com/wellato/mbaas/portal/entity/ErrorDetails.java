/*
 * Holds a message, a numeric code and a detail text, set once through the constructor; there are
 * no setters.
 */
package com.wellato.mbaas.portal.entity;

/**
 * The "details" part of a JSON error response.
 */
public class ErrorDetails {

	private String message;
	/**
	 * This code is separate from the code in JsonErrorResponse, and nothing here keeps the two
	 * equal.
	 */
	private int code;
	private String detail;

	public ErrorDetails(String message, int code, String detail) {
		this.message = message;
		this.code = code;
		this.detail = detail;
	}

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}

	public String getDetail() {
		return detail;
	}
}
