/*
 * Plain holder for one permission's name, id and description, with an empty constructor for
 * filling it property by property.
 */
package com.wellato.mbaas.portal.entity;

public class AppAuthZPermissionResource {
	private String permission_name;
	private String permissionid;
	private String permission_desc;
	public AppAuthZPermissionResource(){}
	/**
	 * Takes name, id and description in that order; all three are Strings, so a call that swaps
	 * them still compiles and stores the wrong values.
	 */
	public AppAuthZPermissionResource(String permissionName,
			String permissionId, String permissionDescription) {
		super();
		this.permission_name = permissionName;
		this.permissionid = permissionId;
		this.permission_desc = permissionDescription;
	}
	public String getPermission_name() {
		return permission_name;
	}
	public void setPermission_name(String permission_name) {
		this.permission_name = permission_name;
	}
	public String getPermissionid() {
		return permissionid;
	}
	public void setPermissionid(String permissionid) {
		this.permissionid = permissionid;
	}
	public String getPermission_desc() {
		return permission_desc;
	}
	public void setPermission_desc(String permission_desc) {
		this.permission_desc = permission_desc;
	}
	
	
}
