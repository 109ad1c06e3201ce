/*
 * Models one row of an operation's OData query options table. The row is keyed by an ODataOptions
 * value rather than by a free-text id.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.sd.entity.ODataOptions;

/**
 * A row of an operation's OData query options table: the option and its test and default values.
 */
public class ODataParam {

	/**
	 * Unlike the String id of HttpHeader and InputParam, the key is typed as ODataOptions, so only
	 * values of that type can name the row.
	 */
	private ODataOptions id;
	private String defaultValue;
	private String testValue;
	private String description;
	/**
	 * False until set.
	 */
	private boolean encode;

	public ODataOptions getId() {
		return id;
	}

	public void setId(ODataOptions id) {
		this.id = id;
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

	public boolean isEncode() {
		return encode;
	}

	public void setEncode(boolean encode) {
		this.encode = encode;
	}
}
