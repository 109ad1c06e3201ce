/*
 * Binds the user details JSON returned by the whoami call, which getUserDetails parses into this
 * class with Jackson. Keys not declared here are ignored, so extra fields in the reply do not fail
 * the parse, and keys that are missing leave their fields null. Property names follow the
 * snake_case accessors; for example, getLast_selected_account_id maps the last_selected_account_id
 * key.
 */
package com.wellato.mbaas.oauth.entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * User Details Bean to parse user details from Accounts API 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDetails {

	private String first_name;
	private String last_name;
	private String user_guid;
	private String primary_email;
	private String login_user_id;
	/**
	 * Bound from the accounts key as an array; it is null when that key is absent from the reply.
	 */
	private Accounts[] accounts;
	private String last_selected_account_id;
	/**
	 * Kept as the raw string from the reply, since nothing here parses it as a date.
	 */
	private String last_logged_on;
	
	public String getFirst_name() {
		return first_name;
	}
	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}
	public String getLast_name() {
		return last_name;
	}
	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}
	public String getUser_guid() {
		return user_guid;
	}
	public void setUser_guid(String user_guid) {
		this.user_guid = user_guid;
	}
	public String getLogin_user_id() {
		return login_user_id;
	}
	public void setLogin_user_id(String login_user_id) {
		this.login_user_id = login_user_id;
	}
	public Accounts[] getAccounts() {
		return accounts;
	}
	public void setAccounts(Accounts[] accounts) {
		this.accounts = accounts;
	}
	public String getPrimary_email() {
		return primary_email;
	}
	public void setPrimary_email(String primary_email) {
		this.primary_email = primary_email;
	}

	public String getLast_selected_account_id() {
		return last_selected_account_id;
	}
	public void setLast_selected_account_id(String last_selected_account_id) {
		this.last_selected_account_id = last_selected_account_id;
	}

	public String getLast_logged_on() {
		return last_logged_on;
	}
	public void setLast_logged_on(String last_logged_on) {
		this.last_logged_on = last_logged_on;
	}
}
