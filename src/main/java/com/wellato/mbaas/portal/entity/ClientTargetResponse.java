/*
 * JAXB root named ClientTargets that holds lists of target groups and users. Both lists start
 * empty and have no setters, so the getters never return null, and callers fill them by adding to
 * the returned lists.
 */
package com.wellato.mbaas.portal.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the client targets (groups and users) of a response.
 */
@XmlRootElement(name = "ClientTargets")
public class ClientTargetResponse implements Serializable {
	
	
	private static final long serialVersionUID = 8617218282922743479L;
	private List<ClientTargetInfo> groups = new ArrayList<ClientTargetInfo>();
	
	private List<ClientTargetInfo> users  = new ArrayList<ClientTargetInfo>();

	public List<ClientTargetInfo> getGroups() {
		return groups;
	}

	public List<ClientTargetInfo> getUsers() {
		return users;
	}
	
}
