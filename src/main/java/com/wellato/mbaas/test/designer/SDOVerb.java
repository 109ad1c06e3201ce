/*
 * Pairs an OpConfig with two Boolean validation flags. Since both flags are objects, they stay
 * null until set, and Gson's default settings omit them from the JSON. Nothing here keeps the
 * success and error flags consistent with each other.
 */
package com.wellato.mbaas.test.designer;

public class SDOVerb {
	
	/**
	 * Stored as a reference, so changes made to the OpConfig after it is set show up here as well.
	 */
	private OpConfig operationConfig;
	private Boolean operationValidationSuccess;
	private Boolean operationValidationError;
	
	public OpConfig getOperationConfig() {
		return operationConfig;
	}
	public void setOperationConfig(OpConfig operationConfig) {
		this.operationConfig = operationConfig;
	}

	public Boolean getOperationValidationSuccess() {
		return operationValidationSuccess;
	}

	public void setOperationValidationSuccess(Boolean operationValidationSuccess) {
		this.operationValidationSuccess = operationValidationSuccess;
	}

	public Boolean getOperationValidationError() {
		return operationValidationError;
	}

	public void setOperationValidationError(Boolean operationValidationError) {
		this.operationValidationError = operationValidationError;
	}	

}
