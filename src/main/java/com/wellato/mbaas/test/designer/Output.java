package com.wellato.mbaas.test.designer;

/**
 * An output of an operation and its path in the back-end response.
 */
public class Output {

	/**
	 * Setters only. Both values exist to be serialised.
	 */
	private String id;
	private String path;

	public void setId(String id) {
		this.id = id;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
