package com.wellato.mbaas.portal.entity;

import java.io.Serializable;

/**
 * A user or group ("type") of the management service that a client app can be published to. The
 * field names are the JSON names: the UI sends the list back and it is read with Gson.
 */
public class ClientTargetInfo implements Serializable {

	/**
	 * Serializable, so a list of these can be kept where serialisation is needed.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String source;
	private String domain;
	private String email;
	/**
	 * Primitive, so an entry read without this value gets false.
	 */
	private boolean activeFlag;
	private String type;

	/**
	 * No-argument constructor for Gson. With no setters, fields are filled only by the reader or
	 * the full constructor.
	 */
	public ClientTargetInfo() {
	}

	public ClientTargetInfo(String id, String name, String source, String domain, String email, boolean activeFlag,
			String type) {
		this.id = id;
		this.name = name;
		this.source = source;
		this.domain = domain;
		this.email = email;
		this.activeFlag = activeFlag;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSource() {
		return source;
	}

	public String getDomain() {
		return domain;
	}

	public String getEmail() {
		return email;
	}

	public boolean isActiveFlag() {
		return activeFlag;
	}

	public String getType() {
		return type;
	}
}
