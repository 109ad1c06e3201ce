/*
 * Binds the soft-delete flag attribute: its global name and the values that mean active, deleted
 * and inactive.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class SoftDeleteFlagAttribute {

	@XmlElement(name = "GlobalName")
	private String globalName;
	@XmlElement(name = "ActiveValue")
	private String activeValue;
	@XmlElement(name = "DeleteValue")
	private String deleteValue;
	@XmlElement(name = "InactiveValue")
	private String inactiveValue;
}
