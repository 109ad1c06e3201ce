/*
 * Models one row of an operation's HTTP headers table. Its six string fields stay null until set.
 */
package com.wellato.mbaas.designer.formom;

/**
 * A row of an operation's HTTP headers table.
 */
public class HttpHeader {

	/**
	 * Lists the scope values a header row offers: only "request", while InputParam.scopes also has
	 * "session". setScope does not check its argument against this list.
	 */
	public static final String[] scopes = { "request" };

	private String id;
	private String scope;
	private String defaultValue;
	private String testValue;
	private String description;
	private String sourceValue;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getTestValue() {
		return testValue;
	}

	public void setTestValue(String testValue) {
		this.testValue = testValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSourceValue() {
		return sourceValue;
	}

	public void setSourceValue(String sourceValue) {
		this.sourceValue = sourceValue;
	}
}
