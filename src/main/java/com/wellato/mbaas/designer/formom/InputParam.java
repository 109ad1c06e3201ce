package com.wellato.mbaas.designer.formom;

/**
 * A row of an operation's inputs table: where the value comes from (scope), its type, and its test and
 * default values. Nested rows name their parent collection or record.
 */
public class InputParam {

	/**
	 * The allowed choices for scope and data type. A new row's scope is null until set.
	 */
	public static final String[] scopes = { "request", "session" };
	public static final String[] dataTypes = { "string", "date", "boolean", "number" };

	private String id;
	private String scope;
	/**
	 * Defaults to dataTypes[0], "string", so reordering dataTypes changes the default of every new
	 * row.
	 */
	private String dataType = dataTypes[0];
	private String defaultValue;
	private String testValue;
	private String description;
	/**
	 * The parent record and collection; "" for a top-level row, as the console's JSON gives it.
	 */
	private String recordID = "";
	private String collectionID = "";
	private boolean encode;
	/**
	 * Both flags start false.
	 */
	private boolean passNull;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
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

	public String getRecordID() {
		return recordID;
	}

	public void setRecordID(String recordID) {
		this.recordID = recordID;
	}

	public String getCollectionID() {
		return collectionID;
	}

	public void setCollectionID(String collectionID) {
		this.collectionID = collectionID;
	}

	public boolean isEncode() {
		return encode;
	}

	public void setEncode(boolean encode) {
		this.encode = encode;
	}

	public boolean isPassNull() {
		return passNull;
	}

	public void setPassNull(boolean passNull) {
		this.passNull = passNull;
	}
}
