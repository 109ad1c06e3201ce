package com.wellato.mbaas.designer.connector;

import com.wellato.foundation.common.dataaccess.Authentication;

/**
 * <p>Subclass of Authentication, to set SAP Sky specific parameters</p>
 *
 */
public class SAPSkyAuthentication extends Authentication {
	private String gatewayAddress;
	/**
	 * The port is kept as a String, so it is never checked as a number here and any text passed to
	 * setPort is returned unchanged.
	 */
	private String port;
	private String callerID;
	private String callerGroup;
	/**
	 * The SSO token and session key are stored and returned as given, with no copying or encoding.
	 */
	private String sapSSOToken;
	private String sapSessionKey;

	/**
	 * <p>Setter method for gateway address</p>
	 *
	 * @param gatewayAddress is a String
	 */
	public void setGatewayAddress(String gatewayAddress) {
		this.gatewayAddress = gatewayAddress;
	}

	/**
	 * <p>Getter method for gateway address</p>
	 *
	 * @return String corresponding to gateway address
	 */
	public String getGatewayAddress() {
		return gatewayAddress;
	}

	/**
	 * <p>Setter method for port</p>
	 *
	 * @param port is a String
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * <p>Getter method for port</p>
	 *
	 * @return String corresponding to port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * <p>Getter method for caller ID</p>
	 *
	 * @return String corresponding to caller id
	 */
	public String getCallerID() {
		return callerID;
	}

	/**
	 * <p>Setter method for caller id</p>
	 *
	 * @param callerID is a String
	 */
	public void setCallerID(String callerID) {
		this.callerID = callerID;
	}

	/**
	 * <p>Getter method for caller group</p>
	 *
	 * @return String corresponding to caller group
	 */
	public String getCallerGroup() {
		return callerGroup;
	}

	/**
	 * <p>Setter method for caller group</p>
	 *
	 * @param callerGroup is a String
	 */
	public void setCallerGroup(String callerGroup) {
		this.callerGroup = callerGroup;
	}

	/**
	 * <p>Getter method for SAP SSO Token</p>
	 *
	 * @return String corresponding to SAP SSO Token
	 */
	public String getSapSSOToken() {
		return sapSSOToken;
	}

	/**
	 * <p>Setter method for SAP SSO Token</p>
	 *
	 * @param sapSSOToken is a String
	 */
	public void setSapSSOToken(String sapSSOToken) {
		this.sapSSOToken = sapSSOToken;
	}

	/**
	 * <p>Getter method for SAP Session Key</p>
	 *
	 * @return String corresponding to SAP Session Key
	 */
	public String getSapSessionKey() {
		return sapSessionKey;
	}

	/**
	 * <p>Setter method for SAP Session Key</p>
	 *
	 * @param sapSessionKey is a String
	 */
	public void setSapSessionKey(String sapSessionKey) {
		this.sapSessionKey = sapSessionKey;
	}

}
