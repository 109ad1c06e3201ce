/*
 * Binds a ChangeTrackingPolicy element: its Type string and the nested supported-columns flags.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class ChangeTrackingPolicy {

	@XmlElement(name = "ChangeTrackingColumnsSupported")
	private ChangeTrackingColumnsSupported changeTrackingColumnsSupported;
	@XmlElement(name = "Type")
	private String type;
}
