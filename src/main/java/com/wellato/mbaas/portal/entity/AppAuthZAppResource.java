/*
 * JAXB root element that describes one app in an authorization payload: its identifiers, display
 * data, publish state, session limits, and nested lists of roles and services. The class has only
 * the implicit no-argument constructor, so every field starts null, including the boxed
 * auto_extend flag and the two session timeouts. The accessors hand out and store list references
 * directly, so a caller that changes a returned list changes this object.
 */
package com.wellato.mbaas.portal.entity;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppAuthZAppResource {
	
    private String baseid;
    private String appid;
    private String icon;
    private String type;
    private String envguid;
    private String displayname;
    private String desc;
    private String publish_id;
    private String publish_status;
    private String publish_meta;
    /**
     * Boxed Boolean, where null means not given and differs from false; unboxing a null into a
     * boolean throws NullPointerException.
     */
    private Boolean auto_extend;
    /**
     * No range check is made, so zero, negative or null values pass through as given.
     */
    private Integer session_idle_timeout_mins;
    private Integer session_max_duration_mins;
    
	public String getPublish_id() {
		return publish_id;
	}

	public void setPublish_id(String publish_id) {
		this.publish_id = publish_id;
	}

	public String getPublish_status() {
		return publish_status;
	}

	public void setPublish_status(String publish_status) {
		this.publish_status = publish_status;
	}

	public String getPublish_meta() {
		return publish_meta;
	}

	public void setPublish_meta(String publish_meta) {
		this.publish_meta = publish_meta;
	}

	/**
	 * Declared after the publish accessors but still part of the same bean; JAXB's default access
	 * maps public getter and setter pairs, so the field's position in the file does not matter.
	 */
	private ArrayList<AppAuthZRolesResource> roles;
    private ArrayList<AppAuthZServiceResource> svcs;
	
    public String getBaseid() {
		return baseid;
	}

	public void setBaseid(String baseid) {
		this.baseid = baseid;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appId) {
		this.appid = appId;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEnvguid() {
		return envguid;
	}

	public void setEnvguid(String envguid) {
		this.envguid = envguid;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public ArrayList<AppAuthZRolesResource> getRoles() {
		return roles;
	}

	public void setRoles(ArrayList<AppAuthZRolesResource> roles) {
		this.roles = roles;
	}

	public ArrayList<AppAuthZServiceResource> getSvcs() {
		return svcs;
	}

	public void setSvcs(ArrayList<AppAuthZServiceResource> svcs) {
		this.svcs = svcs;
	}

	public Boolean getAuto_extend() {
		return auto_extend;
	}

	public void setAuto_extend(Boolean auto_extend) {
		this.auto_extend = auto_extend;
	}

	public Integer getSession_idle_timeout_mins() {
		return session_idle_timeout_mins;
	}

	public void setSession_idle_timeout_mins(Integer session_idle_timeout_mins) {
		this.session_idle_timeout_mins = session_idle_timeout_mins;
	}

	public Integer getSession_max_duration_mins() {
		return session_max_duration_mins;
	}

	public void setSession_max_duration_mins(Integer session_max_duration_mins) {
		this.session_max_duration_mins = session_max_duration_mins;
	}
	
}
