/*
 * Top-level sync configuration: name, namespace, data source, strategy, identity providers, sync
 * objects, operations, and the conflict and change-tracking policies. The constructor fills only
 * the two lists, the strategy and the operations holder; every other field stays null until its
 * setter runs. The list fields are raw, so no element type is enforced on what callers add.
 */
package com.wellato.mbaas.designer.test.sync;

import com.wellato.mbaas.designer.test.sync.enums.SyncEnums;

import java.util.ArrayList;
import java.util.List;

public class SyncConfig {

	/**
	 * Strategy defaults to the OTA constant's name; SyncObject and IdentityProvider start as empty
	 * lists and Operations as an empty holder.
	 */
	public SyncConfig() {
		SyncObject = new ArrayList();
		Strategy = SyncEnums.STRATEGY_OTA.getName();
		IdentityProvider = new ArrayList();
		Operations = new Operations();
	}
	
	/**
	 * These two policy objects are not created by the constructor, so their own defaults apply
	 * only after a caller builds and sets them; until then the getters return null.
	 */
	ConflictPolicy ConflictPolicy;
	ChangeTrackingPolicy ChangeTrackingPolicy;
	List SyncObject;
	String Strategy;
	String Datasource;
	List IdentityProvider;
	String Name;
	String Namespace;
	Operations Operations;
	
	
	public ConflictPolicy getConflictPolicy() {
		return ConflictPolicy;
	}
	public void setConflictPolicy(ConflictPolicy conflictPolicy) {
		ConflictPolicy = conflictPolicy;
	}
	public ChangeTrackingPolicy getChangeTrackingPolicy() {
		return ChangeTrackingPolicy;
	}
	public void setChangeTrackingPolicy(ChangeTrackingPolicy changeTrackingPolicy) {
		ChangeTrackingPolicy = changeTrackingPolicy;
	}
	public List getSyncObject() {
		return SyncObject;
	}
	public void setSyncObject(List syncObject) {
		SyncObject = syncObject;
	}
	public String getStrategy() {
		return Strategy;
	}
	public void setStrategy(String strategy) {
		Strategy = strategy;
	}
	public String getDatasource() {
		return Datasource;
	}
	public void setDatasource(String datasource) {
		Datasource = datasource;
	}
	public List getIdentityProvider() {
		return IdentityProvider;
	}
	public void setIdentityProvider(List identityProvider) {
		IdentityProvider = identityProvider;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getNamespace() {
		return Namespace;
	}
	public void setNamespace(String namespace) {
		Namespace = namespace;
	}
	public Operations getOperations() {
		return Operations;
	}
	public void setOperations(Operations operations) {
		Operations = operations;
	}
	
	
}
