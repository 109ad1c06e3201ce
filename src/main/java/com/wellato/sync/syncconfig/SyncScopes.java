/*
 * Binds the SyncScopes element as a list of SyncScope entries, one per repeated child.
 */
package com.wellato.sync.syncconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class SyncScopes {

	@XmlElement(name = "SyncScope")
	private List<SyncScope> syncScope = new ArrayList<SyncScope>();

	public List<SyncScope> getSyncScope() {
		return syncScope;
	}
}
