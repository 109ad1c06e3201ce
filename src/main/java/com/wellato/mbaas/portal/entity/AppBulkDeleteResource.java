/*
 * JAXB root element that gathers the groups, apps and resource namespaces of a bulk delete
 * request. toString renders the whole object as JSON through a fresh Jackson ObjectMapper, and the
 * static isEmpty reports whether all three lists lack entries.
 */
package com.wellato.mbaas.portal.entity;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

@XmlRootElement
public class AppBulkDeleteResource {
    private ArrayList<AppAuthZGroupResource> groups;
    private ArrayList<AppAuthZAppResource> apps;
    private ArrayList<AppAuthZResourceNsResource> resns;
    /**
     * Static, with no getter, so the JSON that toString produces does not include it.
     */
    private static Logger logger = Logger.getLogger(AppBulkDeleteResource.class);
    
	public ArrayList<AppAuthZGroupResource> getGroups() {
		return groups;
	}
	public void setGroups(ArrayList<AppAuthZGroupResource> groups) {
		this.groups = groups;
	}
	public ArrayList<AppAuthZAppResource> getApps() {
		return apps;
	}
	public void setApps(ArrayList<AppAuthZAppResource> apps) {
		this.apps = apps;
	}
	public ArrayList<AppAuthZResourceNsResource> getResns() {
		return resns;
	}
	public void setResns(ArrayList<AppAuthZResourceNsResource> resns) {
		this.resns = resns;
	}
	
	/**
	 * When Jackson fails, the error and its cause are logged and the method returns null instead
	 * of text.
	 */
	@Override
	public String toString(){
		ObjectMapper mapper = new ObjectMapper();
        try {
			return mapper.writeValueAsString(this);
		} catch (JsonGenerationException e) {
			logger.error("Exception occured while serializing Bulk Import Resource for Unpublish", e);
			return null;
		} catch (JsonMappingException e) {
			logger.error("Exception occured while serializing Bulk Import Resource for Unpublish",e);
			return null;
		} catch (IOException e) {
			logger.error("Exception occured while serializing Bulk Import Resource for Unpublish",e);
			return null;
		}
	}
	
	/**
	 * Null and empty lists count alike; for example, groups null, apps empty and resns with one
	 * entry gives false. The argument itself must not be null, since its fields are read directly.
	 */
	public static boolean isEmpty(AppBulkDeleteResource resource){
		if ((resource.groups != null && !resource.groups.isEmpty()) 
				|| (resource.apps != null && !resource.apps.isEmpty())
				|| (resource.resns != null && !resource.resns.isEmpty())) {
			
			return false;
		}
		return true;
		
	}
}
