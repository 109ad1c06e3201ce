package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class Service {

	/** The service and operation, such as "orders.get". */
	@XmlElement(name = "ID")
	private String id;

	/**
	 * Null when the ID element is absent from the XML.
	 */
	public String getID() {
		return id;
	}
}
