/*
 * Carries the details of a sync service request: a jar id, the sync config held as a string rather
 * than a SyncConfig object, a service id, the sync service name and scope metadata.
 */
package com.wellato.mbaas.designer.test.sync;

/**
 * Sync Payload    
 */
public class SyncPayload {
    
	int jarId;
	String syncconfig;
	String serviceId;
	String syncServiceName;
	String syncScopeMeta;
	
	public SyncPayload(){
		// jarId starts at -1 rather than the int default of 0, while every string field stays null
		// until set.
		jarId = -1;
	}
	public int getJarId() {
		return jarId;
	}
	public void setJarId(int jarId) {
		this.jarId = jarId;
	}
	public String getSyncconfig() {
		return syncconfig;
	}
	public void setSyncconfig(String syncconfig) {
		this.syncconfig = syncconfig;
	}
	public String getServiceId() {
		return serviceId;
	}
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public String getSyncServiceName() {
		return syncServiceName;
	}
	public void setSyncServiceName(String syncServiceName) {
		this.syncServiceName = syncServiceName;
	}
	public String getSyncScopeMeta() {
		return syncScopeMeta;
	}
	public void setSyncScopeMeta(String syncScopeMeta) {
		this.syncScopeMeta = syncScopeMeta;
	}	
	
	
}
