/*
 * Binds one pair that links a source object's attribute to a target object's attribute.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class RelationshipAttribute {

	@XmlElement(name = "SourceObjectAttribute")
	private String sourceObjectAttribute;
	@XmlElement(name = "TargetObjectAttribute")
	private String targetObjectAttribute;
}
