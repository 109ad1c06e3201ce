package com.wellato.mbaas.test.designer;

import java.util.ArrayList;
import java.util.List;

/**
 * Objects of an object service mapped to integration service operations; the payload holds one item
 * per object in metadata.
 */
public class ServicesMetadata {

	private String objectName;
	private String type;
	private String operationId;
	private String serviceId;
	/**
	 * The type nests: the top item holds one child per object, each with its own objectName, type,
	 * serviceId and operationId. The list starts empty, not null.
	 */
	private List<ServicesMetadata> metadata = new ArrayList<ServicesMetadata>();

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public List<ServicesMetadata> getMetadata() {
		return metadata;
	}

	public void setMetadata(List<ServicesMetadata> metadata) {
		this.metadata = metadata;
	}
}
