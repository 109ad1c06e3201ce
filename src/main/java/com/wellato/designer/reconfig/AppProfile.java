/*
 * Holds the app-level part of a reconfiguration publish. The constructor fetches the app's current
 * profile through PublishUtils and keeps profileId and etag only when the response has a
 * profileId; otherwise both stay null. syncBackup starts false and webClientVersion starts null
 * until set, and ReconfigProfile serializes the whole object with GsonHelper.
 */
package com.wellato.designer.reconfig;

import com.wellato.mbaas.test.util.PublishUtils;

import org.json.JSONObject;

public class AppProfile {
	private String profileId;
	private String etag;
	private boolean syncBackup = false;
	private String webClientVersion;

	public AppProfile(String waasAppId) throws Exception {
		JSONObject appProfile = PublishUtils.getAppProfile(waasAppId);
		if (appProfile.has("profileId")) {
			this.profileId = appProfile.getString("profileId");
			// etag is read with getString, so a response that has profileId but no etag throws
			// JSONException.
			this.etag = appProfile.getString("etag");
		}
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public boolean isSyncBackup() {
		return syncBackup;
	}

	public void setSyncBackup(boolean syncBackup) {
		this.syncBackup = syncBackup;
	}

	public String getWebClientVersion() {
		return webClientVersion;
	}

	public void setWebClientVersion(String webClientVersion) {
		this.webClientVersion = webClientVersion;
	}

	/**
	 * Overwrites any explicit version with the literal "Skip", which is serialized as
	 * webClientVersion.
	 */
	public void skipWebClientPublish() {
		this.webClientVersion = "Skip";
	}

	/**
	 * Overwrites any explicit version with the literal "Remove".
	 */
	public void removeWebClientFromRuntime() {
		this.webClientVersion = "Remove";
	}

}
