/*
 * Holds the app's id, keys, display name, publish id, metadata, status and update time, all as
 * strings with no validation.
 */
package com.wellato.mbaas.portal.entity;

/**
 * An app's configuration at the auth service for one environment: its keys and its publish state.
 */
public class Appconfiguration {

	private String appid;
	private String appkey;
	/**
	 * The secret is stored and returned as a plain string, like the other fields.
	 */
	private String appsecret;
	private String displayname;
	/**
	 * The publish id, metadata and status are independent strings, and no rule here ties one to
	 * another.
	 */
	private String publishId;
	private String publishMeta;
	private String publishStatus;
	/**
	 * Last update, "yyyy-MM-dd HH:mm:ss" in UTC.
	 */
	private String updatedat;

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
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

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getPublishId() {
		return publishId;
	}

	public void setPublishId(String publishId) {
		this.publishId = publishId;
	}

	public String getPublishMeta() {
		return publishMeta;
	}

	public void setPublishMeta(String publishMeta) {
		this.publishMeta = publishMeta;
	}

	public String getPublishStatus() {
		return publishStatus;
	}

	public void setPublishStatus(String publishStatus) {
		this.publishStatus = publishStatus;
	}

	public String getUpdatedat() {
		return updatedat;
	}

	/**
	 * The value is stored as given; the stated format is not checked or converted.
	 */
	public void setUpdatedat(String updatedat) {
		this.updatedat = updatedat;
	}
}
