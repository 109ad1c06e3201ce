/*
 * Holds a conflict policy type as a plain string that defaults to the client-wins constant's name;
 * setType accepts any string unchecked.
 */
package com.wellato.mbaas.designer.test.sync;

import com.wellato.mbaas.designer.test.sync.enums.SyncEnums;

public class ConflictPolicy {
	String Type;

	public ConflictPolicy() {
		Type = SyncEnums.CONFLICTPOLICY_CLIENTWIN.getName();
	}
	
	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}
	
	
}
