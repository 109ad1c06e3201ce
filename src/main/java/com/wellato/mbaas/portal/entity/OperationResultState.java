package com.wellato.mbaas.portal.entity;

/**
 * Outcome of an operation as shown to the user: success, a heading, the detailed message and a
 * flag ("success"/"warning") for the UI.
 */
public class OperationResultState {

	private boolean success;
	private String heading;
	private String detailedMessage;
	/**
	 * Expected to be "success" or "warning", but it is free text and not checked.
	 */
	private String newFlag;
	/**
	 * Set when a failed publish step must not stop the steps after it.
	 */
	private boolean ignoreFailure;

	/**
	 * No-argument constructor for readers that fill the fields through the setters.
	 */
	public OperationResultState() {
	}

	/**
	 * This constructor leaves ignoreFailure false, so a failed step stops the later ones unless
	 * the flag is set.
	 */
	public OperationResultState(boolean success, String heading, String detailedMessage, String newFlag) {
		this.success = success;
		this.heading = heading;
		this.detailedMessage = detailedMessage;
		this.newFlag = newFlag;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getDetailedMessage() {
		return detailedMessage;
	}

	public void setDetailedMessage(String detailedMessage) {
		this.detailedMessage = detailedMessage;
	}

	public String getNewFlag() {
		return newFlag;
	}

	public void setNewFlag(String newFlag) {
		this.newFlag = newFlag;
	}

	public boolean isIgnoreFailure() {
		return ignoreFailure;
	}

	public void setIgnoreFailure(boolean ignoreFailure) {
		this.ignoreFailure = ignoreFailure;
	}
}
