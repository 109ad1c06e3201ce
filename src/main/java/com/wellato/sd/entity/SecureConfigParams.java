package com.wellato.sd.entity;

/**
 * Secure settings of an endpoint, each with the name it has in the endpoint config and the name of
 * the operation config param that carries it.
 */
public enum SecureConfigParams {
	/**
	 * Only the user and password settings have different names on the two sides; the AWS settings
	 * use the same name on both.
	 */
	USER("rdbmsUserId", "user"),
	PASSWORD("Password", "password"),
	AWS_ACCESS_KEY_ID("AWSAPIGatewayAccessKeyId", "AWSAPIGatewayAccessKeyId"),
	AWS_SECRET_KEY("AWSAPIGatewaySecretKey", "AWSAPIGatewaySecretKey");

	private final String endpointParam;
	private final String operationParam;

	private SecureConfigParams(String endpointParam, String operationParam) {
		this.endpointParam = endpointParam;
		this.operationParam = operationParam;
	}

	public String getEndpointParam() {
		return endpointParam;
	}

	public String getOperationParam() {
		return operationParam;
	}
}
