/*
 * Builds the JSON text for a reconfiguration publish from an app profile, a shared service profile
 * and an app key and secret. getConsolidatedProfileForPublish fetches either profile when it is
 * null, then writes appConfiguration, integration (an optional profileId and etag plus a services
 * map) and the key and secret.
 */
package com.wellato.designer.reconfig;

import com.wellato.mbaas.test.designer.GsonHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReconfigProfile {

	AppProfile appProfile;
	ServiceProfile serviceProfile;
	String appkey;
	String appsecret;

	public ReconfigProfile(AppProfile appProfile, ServiceProfile serviceProfile) {
		this.appProfile = appProfile;
		this.serviceProfile = serviceProfile;
	}

	public ReconfigProfile() {
	}

	public AppProfile getAppProfile() {
		return appProfile;
	}

	public ServiceProfile getServiceProfile() {
		return serviceProfile;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getAppsecret() {
		return appsecret;
	}

	public void setAppsecret(String appsecret) {
		this.appsecret = appsecret;
	}

	public String getConsolidatedProfileForPublish(String waasAppId) throws Exception {
		JSONObject consolidatedProfile = new JSONObject();
		// Fetching here makes the no-argument constructor usable; the fetched profiles are kept on
		// the object and reused by later calls.
		if (appProfile == null) {
			this.appProfile = new AppProfile(waasAppId);
		}
		if (serviceProfile ==null) {
			serviceProfile = new ServiceProfile();
		}
		consolidatedProfile.put("appConfiguration", GsonHelper.toJsonObject(appProfile));
		JSONObject integration = new JSONObject();
		String sharedSvcProfileId = serviceProfile.getProfileId();
		// Without a shared profile id, integration carries only services, with no profileId or
		// etag.
		if (sharedSvcProfileId != null) {
			integration.put("profileId", sharedSvcProfileId);
			integration.put("etag", serviceProfile.getEtag());
		}
		ArrayList<ServiceConfigParam> services = serviceProfile.getServiceProfile();
		JSONObject servicesJSON = new JSONObject();
		// Example: a service "A" with url "u" and no config becomes {"A":{"url":"u","config":{}}};
		// entries are keyed by serviceId, so a later entry with the same id replaces an earlier
		// one.
		for (int index = 0; index < services.size(); index++) {
			ServiceConfigParam serviceConfigParam = services.get(index);
			String reconfiguredUrl =  serviceConfigParam.getUrl();
			JSONObject reconfigParams = serviceConfigParam.getConfig();
			JSONObject serviceConfig = new JSONObject(); 
            if(null != reconfiguredUrl) {
            	serviceConfig.put("url", reconfiguredUrl);
            }
			// config is always written, as an empty object when absent, whereas url is left out
			// when null.
			if(null != reconfigParams){
				serviceConfig.put("config",reconfigParams);
			} else
				serviceConfig.put("config", new JSONObject());
            servicesJSON.put(serviceConfigParam.getServiceId(), serviceConfig);
		}
		
		integration.put("services", servicesJSON);
		consolidatedProfile.put("integration", integration);
		// org.json's put with a null value removes the key, so an unset appkey or appsecret is
		// left out of the output.
		consolidatedProfile.put("appkey", appkey);
		consolidatedProfile.put("appsecret", appsecret);
		return consolidatedProfile.toString();
	}

}
