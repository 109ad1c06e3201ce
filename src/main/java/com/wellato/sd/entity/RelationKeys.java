/*
 * Pairs a source and target field of one relationship key; Jackson writes both private fields as
 * sourceField and targetField because field visibility is ANY.
 */
package com.wellato.sd.entity;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class RelationKeys {

	private String sourceField;
	private String targetField;

	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	public void setTargetField(String targetField) {
		this.targetField = targetField;
	}
}
