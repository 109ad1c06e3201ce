/*
 * One service entry for reconfiguration: a service id plus either a replacement url or a config
 * object. Each constructor fills one shape: url only, credentials with client id, secret and login
 * url, scheme with gateway and port, or url, userid and password copied from a JSONObject. The
 * credential-style constructors leave url null, so ReconfigProfile sends only config for them.
 */
package com.wellato.designer.reconfig;

import org.json.JSONObject;

public class ServiceConfigParam {
	private String serviceId;
	private String url;
    private JSONObject config;
    
	public ServiceConfigParam(String serviceId, String url) {
		this.serviceId = serviceId;
		this.url = url;
	}
	
	public ServiceConfigParam(String serviceId, String username, String password, String clientId,String clientSecret,String loginUrl) {
		this.serviceId = serviceId;
	    // A null argument here removes its key, so for example a null loginUrl is left out of the
	    // config.
	    JSONObject config = new JSONObject();
		config.put("username", username);
		config.put("password", password);
		config.put("client_id", clientId);
		config.put("client_secret", clientSecret);
		config.put("loginUrl", loginUrl);
		this.config = config;
	}
	
	public ServiceConfigParam(String serviceId, String port,String scheme,String gatewayaddress) {
		this.serviceId = serviceId;
		JSONObject config = new JSONObject();
		config.put("Scheme", scheme);
		config.put("Gatewayaddress", gatewayaddress);
		config.put("Port", port);
		this.config = config;
	}
	
	public ServiceConfigParam(String serviceId, JSONObject reconfig) {
		this.serviceId = serviceId;
	    JSONObject config = new JSONObject();
		// get throws JSONException when a key is missing, so reconfig must hold url, userid and
		// password.
		config.put("url", reconfig.get("url"));
		config.put("userid", reconfig.get("userid"));
		config.put("password", reconfig.get("password"));
		this.config = config;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getUrl() {
		return url;
	}
	
    public JSONObject getConfig() {
		return config;
	}
}
