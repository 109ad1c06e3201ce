/*
 * Holds the four values that describe one operation; each is set and read through plain accessors,
 * with no checks.
 */
package com.wellato.mbaas.designer.soapuiutil;

/**
 * One operation of a WSDL binding: its name, SOAP action, SOAP version and a sample request
 * envelope.
 */
public class SoapOperationInfo {

	/**
	 * These are the two version strings, but setVersion takes any string, so nothing in this class
	 * keeps version to these values.
	 */
	public static final String SOAP_VERSION_1_1 = "1.1";
	public static final String SOAP_VERSION_1_2 = "1.2";

	private String operationName;
	private String soapAction;
	private String version;
	/**
	 * The request envelope is kept as plain text, and nothing here parses it or checks it.
	 */
	private String inTemplate;

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getInTemplate() {
		return inTemplate;
	}

	public void setInTemplate(String inTemplate) {
		this.inTemplate = inTemplate;
	}
}
