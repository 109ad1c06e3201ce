/*
 * Holds one account's proxy settings as mutable bean fields. Because the class is Serializable, it
 * can be stored as a session attribute and written out with the session.
 */
package com.wellato.mbaas.portal.entity;

import java.io.Serializable;

/**
 * The account's HTTP proxy settings (session attribute "proxy_config"). The field names are the
 * JSON names: the settings are also read with Gson and Jackson.
 */
public class Proxy implements Serializable {

	/**
	 * A fixed serialVersionUID lets stored copies deserialize after a recompile, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive boolean, so it is false until set.
	 */
	private boolean proxyDetailsAvailable;
	/**
	 * NoAuthentication, BasicAuthentication or NtlmAuthentication.
	 */
	private String authentication;
	private String host;
	/**
	 * A primitive int, so it reads 0 when never set.
	 */
	private int port;
	private String username;
	/**
	 * The password is not transient, so Java serialization writes it along with the other fields.
	 */
	private String password;
	private String ntlmdomain;

	public boolean isProxyDetailsAvailable() {
		return proxyDetailsAvailable;
	}

	public void setProxyDetailsAvailable(boolean proxyDetailsAvailable) {
		this.proxyDetailsAvailable = proxyDetailsAvailable;
	}

	public String getAuthentication() {
		return authentication;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNtlmdomain() {
		return ntlmdomain;
	}

	public void setNtlmdomain(String ntlmdomain) {
		this.ntlmdomain = ntlmdomain;
	}
}
