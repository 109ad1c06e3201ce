/*
 * Plain holder for one resource's name, id and description; the empty constructor leaves all three
 * null, and the other constructor takes them in name, id, description order.
 */
package com.wellato.mbaas.portal.entity;

public class AppAuthZResourcesResource {

	private String resource_name;
	private String resourceid;
	private String resource_desc;
	
	public AppAuthZResourcesResource(){
		
	}
	
	/**
	 * No checks are made, so null or empty strings are stored as given.
	 */
	public AppAuthZResourcesResource(String resourceName, String resourceId, String resourceDescription) {
		super();
		this.resource_name = resourceName;
		this.resourceid = resourceId;
		this.resource_desc = resourceDescription;
	}

	public String getResource_name() {
		return resource_name;
	}

	public void setResource_name(String resource_name) {
		this.resource_name = resource_name;
	}

	public String getResourceid() {
		return resourceid;
	}

	public void setResourceid(String resourceid) {
		this.resourceid = resourceid;
	}

	public String getResource_desc() {
		return resource_desc;
	}

	public void setResource_desc(String resource_desc) {
		this.resource_desc = resource_desc;
	}

	
}
