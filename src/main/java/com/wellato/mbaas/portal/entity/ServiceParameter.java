/*
 * Describes one parameter by name and type, plus a flag marking it as a key.
 */
package com.wellato.mbaas.portal.entity;

/**
 * An input or output parameter of a service operation.
 */
public class ServiceParameter {

	private String name;
	private String type;
	/**
	 * A primitive boolean, so a parameter is not a key unless setKey(true) is called.
	 */
	private boolean key;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}
}
