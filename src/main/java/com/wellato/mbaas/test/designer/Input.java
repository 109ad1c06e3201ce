/*
 * Keeps an input's id and default value, and offers setters only.
 */
package com.wellato.mbaas.test.designer;

/**
 * An input of an operation.
 */
public class Input {

	private String id;
	private String defaultValue;

	public void setId(String id) {
		this.id = id;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
