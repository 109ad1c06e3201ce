/*
 * Holds one endpoint's identity, URL, type and configuration, and can form a tree. Each endpoint
 * may contain nested endpoints of the same class, and each carries its own linked-jar list. Some
 * fields have only setters here, so in this class they can be written but not read back.
 */
package com.wellato.mbaas.test.designer;

import java.util.ArrayList;
import java.util.List;

/**
 * An integration service endpoint as the console takes it (endpoint_info), with its nested endpoints
 * and linked jars. Field names are the JSON names.
 */
public class Endpoint {

	private String id;
	private String name;
	private String serviceId;
	private String type;
	private String url;
	private String currentName;
	private String endpointDisplayName;
	private String integration;
	private String service;
	private List<String> versions;
	private Config config;
	/**
	 * Both lists start empty rather than null, so their getters return a list until a setter
	 * replaces it.
	 */
	private List<JarInfo> linkedJarInfo = new ArrayList<JarInfo>();
	/**
	 * Nested endpoints are Endpoint objects too, and nothing limits how deep the tree goes.
	 */
	private List<Endpoint> endpoint = new ArrayList<Endpoint>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCurrentName() {
		return currentName;
	}

	public void setCurrentName(String currentName) {
		this.currentName = currentName;
	}

	public String getEndpointDisplayName() {
		return endpointDisplayName;
	}

	public void setEndpointDisplayName(String endpointDisplayName) {
		this.endpointDisplayName = endpointDisplayName;
	}

	/**
	 * Integration, service, versions and config have setters but no getters in this class.
	 */
	public void setIntegration(String integration) {
		this.integration = integration;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setVersions(List<String> versions) {
		this.versions = versions;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	/**
	 * The getter returns the stored list itself, so adding to it changes this endpoint.
	 */
	public List<JarInfo> getLinkedJarInfo() {
		return linkedJarInfo;
	}

	public void setLinkedJarInfo(List<JarInfo> linkedJarInfo) {
		this.linkedJarInfo = linkedJarInfo;
	}

	public List<Endpoint> getEndpoint() {
		return endpoint;
	}

	/**
	 * The setter replaces the whole nested list; passing null makes getEndpoint return null.
	 */
	public void setEndpoint(List<Endpoint> endpoint) {
		this.endpoint = endpoint;
	}
}
