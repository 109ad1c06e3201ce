package com.wellato.mbaas.test.designer;

/**
 * A service-driven object service: its name, its former name and its configuration.
 */
public class ServiceDriven {

	/**
	 * Setters only. oldName keeps the former name next to the new one.
	 */
	private String oldName;
	private String name;
	private Config config;

	public void setOldName(String oldName) {
		this.oldName = oldName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setConfig(Config config) {
		this.config = config;
	}
}
