package com.wellato.mbaas.test.designer;

import java.util.ArrayList;

public class DataObjects {
	
	private String name;
	
	private String sourceEntityName;
	
	/**
	 * Starts as an empty list so getbusinessObjects never returns null unless the setter receives
	 * null; nests the same type recursively.
	 */
	private ArrayList<DataObjects> businessObjects = new ArrayList<DataObjects>();

	public DataObjects() {
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return the sourceEntityName
	 */
	public String getsourceEntityName() {
		// Lowercase-s accessor names make the bean property "sourceEntityName" only for mappers
		// that match case-insensitively.
		return sourceEntityName;
	}

	/**
	 * @param sourceEntityName
	 *            the sourceEntityName to set
	 */
	public void setsourceEntityName(String sourceEntityName) {
		this.sourceEntityName = sourceEntityName;
	}

	/**
	 * @return the businessObjects
	 */
	public ArrayList<DataObjects> getbusinessObjects() {
		return businessObjects;
	}

	/**
	 * @param businessObjects
	 *            the businessObjects to set
	 */
	public void setbusinessObjects(ArrayList<DataObjects> businessObjects) {
		this.businessObjects = businessObjects;
	}

}
