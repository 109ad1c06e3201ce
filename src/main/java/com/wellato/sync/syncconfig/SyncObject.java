/*
 * Binds one SyncObject of a scope: its global and source names, its source schema, two flags, and
 * the nested attributes, relationships, filter parameters, timestamp and soft-delete attributes
 * and operations. Setters cover the parts that are built in code. The timestamp, soft-delete and
 * operation parts have neither getter nor setter, so they are reached only through their annotated
 * fields.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class SyncObject {

	@XmlElement(name = "GlobalName")
	private String globalName;
	@XmlElement(name = "SourceName")
	private String sourceName;
	@XmlElement(name = "SourceSchema")
	private String sourceSchema;
	/**
	 * These are primitive booleans, so a missing Generated or IntersectionTable element leaves
	 * them false.
	 */
	@XmlElement(name = "Generated")
	private boolean generated;
	@XmlElement(name = "IntersectionTable")
	private boolean intersectionTable;
	/**
	 * Null until it is set or bound, so getSyncAttributes and getRelationships can return null.
	 */
	@XmlElement(name = "SyncAttributes")
	private SyncAttributes syncAttributes;
	@XmlElement(name = "Relationships")
	private Relationships relationships;
	@XmlElement(name = "FilterParameters")
	private FilterParameters filterParameters;
	@XmlElement(name = "UpdateTimeStampAttribute")
	private UpdateTimeStampAttribute updateTimeStampAttribute;
	@XmlElement(name = "SoftDeleteFlagAttribute")
	private SoftDeleteFlagAttribute softDeleteFlagAttribute;
	@XmlElement(name = "Operations")
	private Operations operations;

	public String getGlobalName() {
		return globalName;
	}

	public void setGlobalName(String globalName) {
		this.globalName = globalName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setSourceSchema(String sourceSchema) {
		this.sourceSchema = sourceSchema;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	public void setIntersectionTable(boolean intersectionTable) {
		this.intersectionTable = intersectionTable;
	}

	public SyncAttributes getSyncAttributes() {
		return syncAttributes;
	}

	public void setSyncAttributes(SyncAttributes syncAttributes) {
		this.syncAttributes = syncAttributes;
	}

	public Relationships getRelationships() {
		return relationships;
	}

	public void setRelationships(Relationships relationships) {
		this.relationships = relationships;
	}

	public void setFilterParameters(FilterParameters filterParameters) {
		this.filterParameters = filterParameters;
	}
}
