/*
 * Binds which change-tracking columns are supported: the LastUpdateTimeStamp and SoftDeleteFlag
 * flags.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class ChangeTrackingColumnsSupported {

	@XmlElement(name = "LastUpdateTimeStamp")
	private boolean lastUpdateTimeStamp;
	@XmlElement(name = "SoftDeleteFlag")
	private boolean softDeleteFlag;
}
