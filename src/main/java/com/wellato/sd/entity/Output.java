/*
 * Describes one output of an object service verb: id, data type, format type and collection id.
 * Jackson writes the private fields because field visibility is ANY, so collectionID keeps its
 * capital D in the JSON key.
 */
package com.wellato.sd.entity;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class Output {

	private String id;
	private String dataType;
	private String formatType;
	private String collectionID;

	public void setId(String id) {
		this.id = id;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}

	public void setCollectionID(String collectionID) {
		this.collectionID = collectionID;
	}
}
