/*
 * Binds a data source's Services element as a list of repeated Service children.
 */
package com.wellato.sync.syncconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Services {

	@XmlElement(name = "Service")
	private List<Service> service = new ArrayList<Service>();

	public List<Service> getService() {
		return service;
	}
}
