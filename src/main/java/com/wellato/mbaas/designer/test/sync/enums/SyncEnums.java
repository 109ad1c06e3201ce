/*
 * Maps each of four sync constants to the string that the config classes store, read back through
 * getName.
 */
package com.wellato.mbaas.designer.test.sync.enums;

public enum SyncEnums {

	DATASOURCE_OBJSVC("objectSvc"),
	STRATEGY_OTA("OTASync"),
	CONFLICTPOLICY_CLIENTWIN("clientwins"),
	TRACKINGPOLICY_DATASOURCE("datasource");

	String name;

	private SyncEnums(String type) {
		name = type;
	}

	public String getName() {
		return name;
	}

}
