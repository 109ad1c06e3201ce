package com.wellato.sd.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An object of an object service, as imported into the workspace (JSON): its fields,
 * relationships and verbs. Read back from the workspace's answer too, which adds its id and links.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Entity {

	/**
	 * The id and links in the workspace's answer have no fields here, so ignoreUnknown drops them.
	 */
	private String name;
	/**
	 * There is no getter, but JsonAutoDetect reads private fields, so this is still written.
	 */
	private String type;
	private HashMap<String, Object> entityProperties = new HashMap<String, Object>();
	private List<Field> fields = new ArrayList<Field>();
	private List<Relationship> relationships = new ArrayList<Relationship>();
	/**
	 * The collections are created here and have no setters; callers fill them through the getters.
	 */
	private HashMap<String, VerbDefinition> verbs = new HashMap<String, VerbDefinition>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public HashMap<String, Object> getEntityProperties() {
		return entityProperties;
	}

	public List<Field> getFields() {
		return fields;
	}

	public List<Relationship> getRelationships() {
		return relationships;
	}

	public HashMap<String, VerbDefinition> getVerbs() {
		return verbs;
	}
}
