/*
 * Binds one DataSource element and exposes its Services for reading.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class DataSource {

	@XmlElement(name = "Services")
	private Services services;

	public Services getServices() {
		return services;
	}
}
