/*
 * Binds a ConflictPolicy element, which holds only its Type as a string.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class ConflictPolicy {

	@XmlElement(name = "Type")
	private String type;
}
