package com.wellato.mbaas.portal.entity;

/**
 * Maps a group to a client app platform in a preview publish.
 */
public class ClientAppPlatformPolicyGroupInfo {

	private String groupId;
	/**
	 * Boxed, so it may be null when not given. Check before unboxing.
	 */
	private Boolean active;
	private String policyId;

	public ClientAppPlatformPolicyGroupInfo(String groupId, Boolean active, String policyId) {
		this.groupId = groupId;
		this.active = active;
		this.policyId = policyId;
	}

	public String getGroupId() {
		return groupId;
	}

	public Boolean getActive() {
		return active;
	}

	public String getPolicyId() {
		return policyId;
	}
}
