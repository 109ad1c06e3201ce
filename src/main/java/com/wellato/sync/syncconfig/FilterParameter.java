/*
 * Binds one FilterParameter element, which holds only a Name string.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class FilterParameter {

	@XmlElement(name = "Name")
	private String name;
}
