/*
 * Holds the values for one service entry; they are set only through the constructor and read
 * through getters, with no setters.
 */
package com.wellato.mbaas.portal.entity;

/**
 * A service associated with an app in the auth service's bulk import.
 */
public class AppAuthZServiceResource {

	private String name;
	private String type;
	private String serviceurl;
	private String version;
	private String serviceconfig;
	private String userid;

	/**
	 * All six parameters are Strings, so passing two of them in the wrong order still compiles.
	 * The arguments are assigned in declaration order.
	 */
	public AppAuthZServiceResource(String name, String type, String serviceurl, String version, String serviceconfig,
			String userid) {
		this.name = name;
		this.type = type;
		this.serviceurl = serviceurl;
		this.version = version;
		this.serviceconfig = serviceconfig;
		this.userid = userid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getServiceurl() {
		return serviceurl;
	}

	public String getVersion() {
		return version;
	}

	public String getServiceconfig() {
		return serviceconfig;
	}

	public String getUserid() {
		return userid;
	}
}
