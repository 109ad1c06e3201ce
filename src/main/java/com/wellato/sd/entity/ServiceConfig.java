/*
 * Wraps the list of config params; the list starts empty, and setServiceConfig replaces it with
 * the caller's own list.
 */
package com.wellato.sd.entity;

import java.util.ArrayList;

public class ServiceConfig {

	private ArrayList<ConfigParam> serviceConfig = new ArrayList<ConfigParam>();

	public ArrayList<ConfigParam> getServiceConfig() {
		return serviceConfig;
	}

	public void setServiceConfig(ArrayList<ConfigParam> serviceConfig) {
		this.serviceConfig = serviceConfig;
	}
}
