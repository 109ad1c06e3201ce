package com.wellato.mbaas.test.designer;

/**
 * The integration service operation that an object verb maps to.
 */
public class BackendMeta {

	/**
	 * Setters only. The values are written in order to be serialised and are never read in this
	 * class.
	 */
	private String serviceId;
	private String operationId;

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}
}
