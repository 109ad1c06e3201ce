/*
 * Binds a sync object's SyncAttributes element as a list of repeated SyncAttribute children.
 */
package com.wellato.sync.syncconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class SyncAttributes {

	@XmlElement(name = "SyncAttribute")
	private List<SyncAttribute> syncAttribute = new ArrayList<SyncAttribute>();

	public List<SyncAttribute> getSyncAttribute() {
		return syncAttribute;
	}
}
