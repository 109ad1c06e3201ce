/*
 * Shared service profile for a publish. The constructor fetches the current profile through
 * PublishUtils and keeps profileId and etag only when present. addService collects
 * ServiceConfigParam entries in insertion order for ReconfigProfile to serialize.
 */
package com.wellato.designer.reconfig;

import com.wellato.mbaas.test.util.PublishUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServiceProfile {
	private String profileId;
	private String etag;
	private ArrayList<ServiceConfigParam> services = new ArrayList<ServiceConfigParam>();

	public ServiceProfile() throws Exception {
		JSONObject serviceProfile = PublishUtils.getServiceProfile();
		if (serviceProfile.has("profileId")) {
			this.profileId = serviceProfile.getString("profileId");
			this.etag = serviceProfile.getString("etag");
		}
	}

	public String getProfileId() {
		return profileId;
	}

	public void addService(ServiceConfigParam serviceConfig) {
		services.add(serviceConfig);
	}

	/**
	 * Returns the live list, so changes made by callers show up in what ReconfigProfile
	 * serializes.
	 */
	public ArrayList<ServiceConfigParam> getServiceProfile() {
		return services;
	}

	public String getEtag() {
		return etag;
	}
}
