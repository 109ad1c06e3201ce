/*
 * A service definition's root, marked as a JAXB root element. Its scalar details are set through
 * setters, and its endpoints and services live in the Endpoints and Services wrappers.
 */
package com.wellato.sd.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A service definition: the endpoints of an app's integration services and their operations.
 */
@XmlRootElement
public class Application {

	private String id;
	private String name;
	private String desc;
	private String version;
	/**
	 * Both wrappers are created with the object and have no setters, so callers add to their lists
	 * through the getters.
	 */
	private Endpoints endpoints = new Endpoints();
	private Services services = new Services();

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Endpoints getEndpoints() {
		return endpoints;
	}

	public Services getServices() {
		return services;
	}

	/**
	 * Holds the endpoint list under the name endpoint, one entry per Endpoint.
	 */
	public static class Endpoints {

		private List<Endpoint> endpoint = new ArrayList<Endpoint>();

		public List<Endpoint> getEndpoint() {
			return endpoint;
		}
	}

	/**
	 * Holds the services as an ArrayList named service, filled through the getter.
	 */
	public static class Services {

		private ArrayList<Service> service = new ArrayList<Service>();

		public ArrayList<Service> getService() {
			return service;
		}
	}
}
