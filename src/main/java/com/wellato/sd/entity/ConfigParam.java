package com.wellato.sd.entity;

/**
 * One named setting of an operation; appid and apiVersion are set only on the "service" params of
 * an orchestration.
 */
public class ConfigParam {

	private String name;
	private String value;
	/**
	 * appid and apiVersion stay null on every param except an orchestration's "service" params, so
	 * readers must allow null in both.
	 */
	private String appid;
	private String apiVersion;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}
}
