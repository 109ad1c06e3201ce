package com.wellato.sync.syncconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * What a OneToMany and a ManyToOne relationship both hold: the target object, whether changes
 * cascade to it, and the source-to-target attribute pairs that link the two objects.
 */
public abstract class Relationship {

	@XmlElement(name = "TargetObject")
	private String targetObject;
	/**
	 * Primitive, so an absent Cascade element means false.
	 */
	@XmlElement(name = "Cascade")
	private boolean cascade;
	/**
	 * Starts empty; several entries link the two objects on more than one attribute pair.
	 */
	@XmlElement(name = "RelationshipAttribute")
	private List<RelationshipAttribute> relationshipAttribute = new ArrayList<RelationshipAttribute>();

	public String getTargetObject() {
		return targetObject;
	}
}
