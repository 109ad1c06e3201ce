/*
 * A plain bean that JAXB binds by field under the package's field access, so each field name is
 * its XML element name. MiddlewareServiceHelper reads name and encode for inputs, and name, source
 * and target for outputs; the other fields travel with the XML.
 */
package com.wellato.sd.entity;

/**
 * One input, output, template or header parameter of an operation.
 */
public class Param {

	/**
	 * Input and output names become the runtime param names in MiddlewareServiceHelper.
	 */
	private String name;
	/**
	 * For an output, MiddlewareServiceHelper uses this as the runtime param's path and target as
	 * its target scope.
	 */
	private String source;
	private String target;
	private String dataType;
	private String targetDataType;
	private String format;
	/**
	 * Lower-case v here and in srcformatvalue: as element names under field access, renaming them
	 * changes the stored XML; Parameter spells its counterparts formatValue and srcformatValue.
	 */
	private String formatvalue;
	private String srcformatvalue;
	private String description;
	private String defaultValue;
	private String testValue;
	private String sourceValue;
	private String accessType;
	/**
	 * A primitive, so it is false when unset or absent from the XML, whereas passNull is a Boolean
	 * and stays null when absent.
	 */
	private boolean encode;
	private Boolean passNull;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public void setTargetDataType(String targetDataType) {
		this.targetDataType = targetDataType;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormatvalue() {
		return formatvalue;
	}

	public void setFormatvalue(String formatvalue) {
		this.formatvalue = formatvalue;
	}

	public void setSrcformatvalue(String srcformatvalue) {
		this.srcformatvalue = srcformatvalue;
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

	public String getSourceValue() {
		return sourceValue;
	}

	public void setSourceValue(String sourceValue) {
		this.sourceValue = sourceValue;
	}

	public void setAccessType(String accessType) {
		this.accessType = accessType;
	}

	public boolean getEncode() {
		return encode;
	}

	public void setEncode(boolean encode) {
		this.encode = encode;
	}

	public Boolean getPassNull() {
		return passNull;
	}

	public void setPassNull(Boolean passNull) {
		this.passNull = passNull;
	}
}
