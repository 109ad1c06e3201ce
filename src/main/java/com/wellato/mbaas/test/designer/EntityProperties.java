package com.wellato.mbaas.test.designer;

/**
 * Represents the Entity data elements in the Test configuration File 
 * 
 *
 */
public class EntityProperties {

	/**
	 * Null until set; callers must check before use.
	 */
	private BackendMeta backendMeta = null;
	
	public EntityProperties() {
		
	}

	/**
	 * @return the backendMeta
	 */
	public BackendMeta getBackendMeta() {
		return backendMeta;
	}

	/**
	 * @param backendMeta the backendMeta to set
	 */
	public void setBackendMeta(BackendMeta backendMeta) {
		this.backendMeta = backendMeta;
	}
	
}
