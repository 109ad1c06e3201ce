/*
 * Carries a group's id, name and description as plain strings, with one getter and one setter per
 * field.
 */
package com.wellato.mbaas.portal.entity;

/**
 * A group in the auth service's bulk import.
 */
public class AppAuthZGroupResource {

	/**
	 * The field names are snake_case and the accessors mirror them, as in getGroup_name.
	 */
	private String groupid;
	private String group_name;
	private String group_desc;

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public String getGroup_desc() {
		return group_desc;
	}

	public void setGroup_desc(String group_desc) {
		this.group_desc = group_desc;
	}
}
