/*
 * Binds the root SyncConfiguration element: the app ID, an update timestamp kept as a plain
 * string, the sync scopes and the data sources. From here, the scopes and data sources lead into
 * the rest of the model.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SyncConfiguration")
public class SyncConfiguration {

	@XmlElement(name = "AppID")
	private String appID;
	@XmlElement(name = "UpdatedDateTime")
	private String updatedDateTime;
	@XmlElement(name = "SyncScopes")
	private SyncScopes syncScopes;
	@XmlElement(name = "DataSources")
	private DataSources dataSources;

	public String getAppID() {
		return appID;
	}

	public void setUpdatedDateTime(String updatedDateTime) {
		this.updatedDateTime = updatedDateTime;
	}

	public SyncScopes getSyncScopes() {
		return syncScopes;
	}

	public DataSources getDataSources() {
		return dataSources;
	}
}
