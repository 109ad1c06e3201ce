/*
 * Holds a tenant id and a backend request id as plain mutable strings; both stay null until their
 * setters run.
 */
package com.wellato.mbaas.portal.entity;

public class TenantContext {
	
	private String tenantId;
	
	private String backendRequestId;

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getBackendRequestId() {
		return backendRequestId;
	}

	public void setBackendRequestId(String backendRequestId) {
		this.backendRequestId = backendRequestId;
	}
	
}
