package com.wellato.sd.entity;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The back end of a service: its name, type, base URL and settings (config values may be null).
 * Read from the workspace's object-service JSON too, whose endpoints carry more than these.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Endpoint {

	private String name;
	/**
	 * Read by constant name, so a value must match its case exactly, as in "APIProxy".
	 */
	private EndpointType type;
	private String url;
	/**
	 * Stays false when the input leaves it out.
	 */
	private boolean encryptSecureInfo;
	/**
	 * Starts empty, but setConfig may replace it with any map, including null.
	 */
	private Map<String, String> config = new HashMap<String, String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EndpointType getType() {
		return type;
	}

	public void setType(EndpointType type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isEncryptSecureInfo() {
		return encryptSecureInfo;
	}

	public void setEncryptSecureInfo(boolean encryptSecureInfo) {
		this.encryptSecureInfo = encryptSecureInfo;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}
}
