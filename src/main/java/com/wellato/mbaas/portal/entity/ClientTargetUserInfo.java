package com.wellato.mbaas.portal.entity;

/**
 * The user part of a client app's platform policy sent to the management service.
 */
public class ClientTargetUserInfo {

	private String id;
	private String name;
	private String email;

	/**
	 * Carries only id, name and email. The source, domain and active flag of ClientTargetInfo are
	 * left out.
	 */
	public ClientTargetUserInfo(String id, String name, String email) {
		this.id = id;
		this.name = name;
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
