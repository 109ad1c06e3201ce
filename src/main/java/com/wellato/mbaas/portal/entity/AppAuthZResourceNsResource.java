/*
 * JAXB root element for one resource namespace: its name, id and description, plus the resources
 * inside it and the permissions defined for it. The five-argument constructor stores both lists by
 * reference, and the empty constructor leaves every field null.
 */
package com.wellato.mbaas.portal.entity;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppAuthZResourceNsResource {
	private String resns_name;
	private String resnsid;
	private String resns_desc;
	private ArrayList<AppAuthZResourcesResource> resources;
	private ArrayList<AppAuthZPermissionResource> permissions;
	
	/**
	 * Arguments run name, id, description, resources, permissions; the three leading Strings are
	 * not checked, so a swapped name and id compile and are stored silently.
	 */
	public AppAuthZResourceNsResource(String resourceNsName, String resourceNsId, String resourceNsDescription, ArrayList<AppAuthZResourcesResource> resources, ArrayList<AppAuthZPermissionResource> permissions){
		this.resns_name = resourceNsName;
		this.resnsid = resourceNsId;
		this.resns_desc = resourceNsDescription;
		this.resources = resources;
		this.permissions = permissions;
	}
	
	public AppAuthZResourceNsResource(){
		
	}

	public String getResns_name() {
		return resns_name;
	}

	public void setResns_name(String resns_name) {
		this.resns_name = resns_name;
	}

	public String getResnsid() {
		return resnsid;
	}

	public void setResnsid(String resnsid) {
		this.resnsid = resnsid;
	}

	public String getResns_desc() {
		return resns_desc;
	}

	public void setResns_desc(String resns_desc) {
		this.resns_desc = resns_desc;
	}

	public ArrayList<AppAuthZResourcesResource> getResources() {
		return resources;
	}

	public void setResources(ArrayList<AppAuthZResourcesResource> resources) {
		this.resources = resources;
	}

	public ArrayList<AppAuthZPermissionResource> getPermissions() {
		return permissions;
	}

	public void setPermissions(ArrayList<AppAuthZPermissionResource> permissions) {
		this.permissions = permissions;
	}
	
}
