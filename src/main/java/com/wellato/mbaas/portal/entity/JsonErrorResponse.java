/*
 * Holds an error's code, message, details, request id and status, all fixed at construction since
 * there are no setters.
 */
package com.wellato.mbaas.portal.entity;

/**
 * The JSON body the filters answer with when they refuse a request.
 */
public class JsonErrorResponse {

	/**
	 * The top-level code is set independently of details.getCode(), so the two can differ.
	 */
	private int code;
	private String message;
	/**
	 * Details may be null, since the constructor accepts whatever it is given.
	 */
	private ErrorDetails details;
	private String requestId;
	private String status;

	public JsonErrorResponse(int code, String message, ErrorDetails details, String requestId, String status) {
		this.code = code;
		this.message = message;
		this.details = details;
		this.requestId = requestId;
		this.status = status;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public ErrorDetails getDetails() {
		return details;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getStatus() {
		return status;
	}
}
