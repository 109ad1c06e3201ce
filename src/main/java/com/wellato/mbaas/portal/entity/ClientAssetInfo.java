/*
 * Holds a client asset version with auto-deploy and delete flags. All three come from the only
 * constructor, and delete has no setter, so it cannot change after construction.
 */
package com.wellato.mbaas.portal.entity;

public class ClientAssetInfo {
	private String version;
	private boolean autoDeploy;
	private boolean delete;

	public ClientAssetInfo(String version, boolean autoDeploy, boolean delete) {
		super();
		this.version = version;
		this.autoDeploy = autoDeploy;
		this.delete = delete;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isAutoDeploy() {
		return autoDeploy;
	}

	public void setAutoDeploy(boolean autoDeploy) {
		this.autoDeploy = autoDeploy;
	}

	public boolean isDelete() {
		return delete;
	}
}
