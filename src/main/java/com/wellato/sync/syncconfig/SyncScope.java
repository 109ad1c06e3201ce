/*
 * Binds one SyncScope: its name, namespace, data source, strategy, conflict and change-tracking
 * policies, identity providers, sync objects and operations. The identity provider and sync object
 * lists start empty, while the policy and operation parts stay null when absent.
 */
package com.wellato.sync.syncconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class SyncScope {

	@XmlElement(name = "Name")
	private String name;
	@XmlElement(name = "Namespace")
	private String namespace;
	/**
	 * The element name is Datasource, unlike the DataSource used by Operation and DataSources.
	 */
	@XmlElement(name = "Datasource")
	private String datasource;
	@XmlElement(name = "Strategy")
	private String strategy;
	@XmlElement(name = "ConflictPolicy")
	private ConflictPolicy conflictPolicy;
	@XmlElement(name = "ChangeTrackingPolicy")
	private ChangeTrackingPolicy changeTrackingPolicy;
	@XmlElement(name = "IdentityProvider")
	private List<IdentityProvider> identityProvider = new ArrayList<IdentityProvider>();
	@XmlElement(name = "SyncObject")
	private List<SyncObject> syncObject = new ArrayList<SyncObject>();
	@XmlElement(name = "Operations")
	private Operations operations;

	public String getDatasource() {
		return datasource;
	}

	public List<IdentityProvider> getIdentityProvider() {
		return identityProvider;
	}

	public List<SyncObject> getSyncObject() {
		return syncObject;
	}
}
