/*
 * Its fields mirror Param's, but the two format values are spelled with a capital V and passNull
 * is a primitive. The identifiers of the parent collection and parent record are what place a flat
 * row back into the nested tree. Plain getters and setters only, with no checks on any value.
 */
package com.wellato.sd.entity;

/**
 * Flat row of the designer's parameter table on its way to or from the nested service model:
 * value holds the id of the parent collection and recordId that of the parent record ("" at the
 * top level).
 */
public class Parameter {

	private String id;
	private String source;
	private String target;
	private String dataType;
	private String value;
	private String recordId;
	private String format;
	private String formatValue;
	/**
	 * It has a getter but no setter here, so code that only uses the setters leaves it null.
	 */
	private String srcformatValue;
	private String description;
	private String defaultValue;
	private String testValue;
	private boolean encode;
	/**
	 * A primitive, unlike Param's Boolean passNull: handing Param's null to setPassNull throws
	 * NullPointerException on unboxing, so a copy must first turn null into true or false.
	 */
	private boolean passNull;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormatValue() {
		return formatValue;
	}

	public void setFormatValue(String formatValue) {
		this.formatValue = formatValue;
	}

	public String getSrcformatValue() {
		return srcformatValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public boolean getEncode() {
		return encode;
	}

	public void setEncode(boolean encode) {
		this.encode = encode;
	}

	public boolean getPassNull() {
		return passNull;
	}

	public void setPassNull(boolean passNull) {
		this.passNull = passNull;
	}
}
