/*
 * Pairs a set of supported change-tracking column flags with a policy type string. A new instance
 * gets its own flags object, with both flags true, and its type set to the name of the datasource
 * tracking constant in SyncEnums. setType accepts any string without checking it.
 */
package com.wellato.mbaas.designer.test.sync;

import com.wellato.mbaas.designer.test.sync.enums.SyncEnums;

public class ChangeTrackingPolicy {

	ChangeTrackingColumnsSupported ChangeTrackingColumnsSupported;
	String Type;
	
	public ChangeTrackingPolicy() {
		ChangeTrackingColumnsSupported = new ChangeTrackingColumnsSupported();
		Type = SyncEnums.TRACKINGPOLICY_DATASOURCE.getName();
	}

	public ChangeTrackingColumnsSupported getChangeTrackingColumnsSupported() {
		return ChangeTrackingColumnsSupported;
	}

	public void setChangeTrackingColumnsSupported(
			ChangeTrackingColumnsSupported changeTrackingColumnsSupported) {
		ChangeTrackingColumnsSupported = changeTrackingColumnsSupported;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}
	
	
}
