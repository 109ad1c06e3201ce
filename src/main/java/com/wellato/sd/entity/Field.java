/*
 * A field of an imported object-service entity. Jackson reads and writes its private fields
 * directly (field visibility ANY), so these values reach the JSON even though most have only
 * setters.
 */
package com.wellato.sd.entity;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class Field {

	private String name;
	private String sourceFieldname;
	private String description;
	private String dataType;
	private int fieldLength;
	/**
	 * The spellings primarykey, createable and updateable become the JSON keys, because the field
	 * names are what Jackson uses.
	 */
	private boolean primarykey;
	private boolean unique;
	private boolean nullable;
	private boolean createable;
	private boolean updateable;
	/**
	 * Starts empty; extra per-field settings are added through the getter.
	 */
	private Map<String, String> fieldProperties = new HashMap<String, String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSourceFieldname(String sourceFieldname) {
		this.sourceFieldname = sourceFieldname;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}

	public void setPrimarykey(boolean primarykey) {
		this.primarykey = primarykey;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public void setCreateable(boolean createable) {
		this.createable = createable;
	}

	public void setUpdateable(boolean updateable) {
		this.updateable = updateable;
	}

	public Map<String, String> getFieldProperties() {
		return fieldProperties;
	}
}
