package com.wellato.mbaas.portal.entity;

/**
 * Maps a user to a client app platform in a preview publish.
 */
public class ClientAppPlatformPolicyUserInfo {

	/**
	 * Nests the whole user entry (id, name, email), whereas the group variant carries only the
	 * group id.
	 */
	private ClientTargetUserInfo user;
	private Boolean active;
	private String policyId;

	public ClientAppPlatformPolicyUserInfo(ClientTargetUserInfo user, Boolean active, String policyId) {
		this.user = user;
		this.active = active;
		this.policyId = policyId;
	}

	public ClientTargetUserInfo getUser() {
		return user;
	}

	public Boolean getActive() {
		return active;
	}

	public String getPolicyId() {
		return policyId;
	}
}
