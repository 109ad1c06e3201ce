/*
 * JAXB root element that links one role to one permission on one resource, each given by its id
 * together with its namespace id. All six values are strings, and the constructor stores them
 * without checks.
 */
package com.wellato.mbaas.portal.entity;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppAuthZRolePermResource {
	private String roleid;
	private String permissionid;
	private String permnsid;
	private String resourceid;
	private String resnsid;
	private String rolensid;
	
	
	/**
	 * Parameters run role, permission, permission namespace, resource, resource namespace, role
	 * namespace; the role namespace comes last rather than next to the role id, and because all
	 * are Strings a misordered call still compiles.
	 */
	public AppAuthZRolePermResource(String roleId, String permissionId,
			String permissionNsId, String resourceId, String resourceNsId,
			String roleNsId) {
		this.roleid = roleId;
		this.permissionid = permissionId;
		this.permnsid = permissionNsId;
		this.resourceid = resourceId;
		this.resnsid = resourceNsId;
		this.rolensid = roleNsId;
	}
	
	public AppAuthZRolePermResource(){}
	
	public String getRoleid() {
		return roleid;
	}
	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}
	public String getPermissionid() {
		return permissionid;
	}
	public void setPermissionid(String permissionid) {
		this.permissionid = permissionid;
	}
	public String getPermnsid() {
		return permnsid;
	}
	public void setPermnsid(String permnsid) {
		this.permnsid = permnsid;
	}
	public String getResourceid() {
		return resourceid;
	}
	public void setResourceid(String resourceid) {
		this.resourceid = resourceid;
	}
	public String getResnsid() {
		return resnsid;
	}
	public void setResnsid(String resnsid) {
		this.resnsid = resnsid;
	}
	public String getRolensid() {
		return rolensid;
	}
	public void setRolensid(String rolensid) {
		this.rolensid = rolensid;
	}
	
}
