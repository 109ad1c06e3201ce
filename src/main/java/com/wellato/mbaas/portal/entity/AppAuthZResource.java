/*
 * JAXB root element that bundles a whole authorization model: groups, role namespaces, apps,
 * resource namespaces, and the role-permission links between them. The five-argument constructor
 * stores each list reference as given and accepts null for any of them, so the caller's later
 * changes show through here. The no-argument constructor leaves all five lists null, so any getter
 * can return null on a freshly built or partly filled instance.
 */
package com.wellato.mbaas.portal.entity;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppAuthZResource {

    private ArrayList<AppAuthZGroupResource> groups;
    private ArrayList<AppAuthZRoleNsResource> rolens;
    private ArrayList<AppAuthZAppResource> apps;
    private ArrayList<AppAuthZResourceNsResource> resns;
    private ArrayList<AppAuthZRolePermResource> role_permissions;
    
    public AppAuthZResource() {}
    
    public AppAuthZResource(ArrayList<AppAuthZGroupResource> groups,
			ArrayList<AppAuthZRoleNsResource> rolens,
			ArrayList<AppAuthZAppResource> apps,
			ArrayList<AppAuthZResourceNsResource> resources,
			ArrayList<AppAuthZRolePermResource> rolePermissions) {
		super();
		this.groups = groups;
		this.rolens = rolens;
		this.apps = apps;
		// Goes through the setter rather than a direct assignment; the setter does nothing extra,
		// so the effect is the same.
		this.setResns(resources);
		this.role_permissions = rolePermissions;
	}

	public ArrayList<AppAuthZGroupResource> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<AppAuthZGroupResource> groups) {
		this.groups = groups;
	}

	public ArrayList<AppAuthZRoleNsResource> getRolens() {
		return rolens;
	}

	public void setRolens(ArrayList<AppAuthZRoleNsResource> rolens) {
		this.rolens = rolens;
	}

	public ArrayList<AppAuthZAppResource> getApps() {
		return apps;
	}

	public void setApps(ArrayList<AppAuthZAppResource> apps) {
		this.apps = apps;
	}

	public ArrayList<AppAuthZRolePermResource> getRole_permissions() {
		return role_permissions;
	}

	public void setRole_permissions(
			ArrayList<AppAuthZRolePermResource> role_permissions) {
		this.role_permissions = role_permissions;
	}

	public ArrayList<AppAuthZResourceNsResource> getResns() {
		return resns;
	}

	public void setResns(ArrayList<AppAuthZResourceNsResource> resns) {
		this.resns = resns;
	}

}
