package com.wellato.mbaas.portal.entity;

import java.util.ArrayList;

/**
 * A role of an app and the groups that hold it, in the auth service's bulk import.
 */
public class AppAuthZRolesResource {

	private String roleid;
	/**
	 * Ids of the groups holding the role. The field is null until set, and the getter returns the
	 * list itself, not a copy.
	 */
	private ArrayList<String> groups;

	public String getRoleid() {
		return roleid;
	}

	public void setRoleid(String roleid) {
		this.roleid = roleid;
	}

	public ArrayList<String> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<String> groups) {
		this.groups = groups;
	}
}
