/*
 * Names one input of an object service verb with its data type and collection id; Jackson
 * serializes the private fields directly, so setters alone are enough.
 */
package com.wellato.sd.entity;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class Input {

	private String id;
	private String dataType;
	private String collectionId;

	public void setId(String id) {
		this.id = id;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}
}
