package com.wellato.mbaas.portal.entity;

/**
 * One line of the publish summary kept in the publish metadata.
 */
public class PublishSummaryObject {

	private String message;
	private String detailedMessage;
	private Boolean success;

	/**
	 * Values are set only here. success is boxed and may be null when a line has no outcome.
	 */
	public PublishSummaryObject(String message, String detailedMessage, Boolean success) {
		this.message = message;
		this.detailedMessage = detailedMessage;
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public String getDetailedMessage() {
		return detailedMessage;
	}

	public Boolean getSuccess() {
		return success;
	}
}
