package com.wellato.mbaas.designer.formom;

/**
 * A row of an operation's outputs table: the path of the value in the back-end response, where it goes
 * (scope), and its type and format. Nested rows name their parent collection or record.
 */
public class OutputParam {

	/**
	 * Accepted values for scope, dataType and formatType. The setters do not check against these
	 * lists, so a field may hold any string.
	 */
	public static final String[] scopes = { "response", "session" };
	public static final String[] dataTypes = { "string" };
	public static final String[] formatTypes = { "none" };

	private String id;
	private String path;
	private String scope;
	private String dataType;
	private String formatType;
	private String formatValue;
	/**
	 * The parent record and collection; "" for a top-level row, as the console's JSON gives it.
	 */
	private String recordID = "";
	/**
	 * Like recordID, this defaults to "" rather than null. A row built here with no parent
	 * therefore matches a top-level row read from the console's JSON.
	 */
	private String collectionID = "";
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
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

	public String getFormatType() {
		return formatType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}

	public String getFormatValue() {
		return formatValue;
	}

	public void setFormatValue(String formatValue) {
		this.formatValue = formatValue;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
