package com.wellato.mbaas.test.designer;

public class DataModelVerbs {
	
	/**
	 * Null until set; the class holds a single verb per instance.
	 */
	private String verb;
	
	public DataModelVerbs() {
	}
	/**
	 * @return the verb
	 */
	public String getVerb() {
		return verb;
	}

	/**
	 * @param verb
	 *            the verb to set
	 */
	public void setVerb(String verb) {
		this.verb = verb;
	}

	
}
