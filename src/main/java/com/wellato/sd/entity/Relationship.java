/*
 * Set once through the public constructor; with no getters or setters, Jackson reads all eight
 * fields directly under field visibility ANY.
 */
package com.wellato.sd.entity;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * A relationship from one object of an object service to another, over the given key fields.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class Relationship {

	private String sourceObject;
	private String targetObject;
	private List<RelationKeys> relationshipFields;
	private String name;
	private String relationshipType;
	private Map<String, String> relationshipProperties;
	private boolean reverse;
	private boolean cascade;

	/**
	 * Package-private no-argument constructor that leaves the list, map and strings null and both
	 * flags false.
	 */
	Relationship() {
	}

	public Relationship(String sourceObject, String targetObject, List<RelationKeys> relationshipFields, String name,
			String relationshipType, Map<String, String> relationshipProperties, boolean reverse, boolean cascade) {
		this.sourceObject = sourceObject;
		this.targetObject = targetObject;
		// Stores the caller's list and map themselves, so later changes to them show in this
		// relationship.
		this.relationshipFields = relationshipFields;
		this.name = name;
		this.relationshipType = relationshipType;
		this.relationshipProperties = relationshipProperties;
		this.reverse = reverse;
		this.cascade = cascade;
	}
}
