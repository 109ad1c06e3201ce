package com.wellato.mbaas.portal.entity;

import java.util.ArrayList;

/**
 * The signed-in user's accounts, name and last sign-in time, as answered on /userInfo.
 */
public class UserInfoResponse {

	/**
	 * Generics are invariant, so a list of the oauth Accounts subclass must be copied into a new
	 * ArrayList<Account> before it can be passed.
	 */
	private ArrayList<Account> accounts;
	private String userName;
	private String lastLoggedOnUTC;

	/**
	 * Lists are stored as given, not copied. Later changes by the caller show in the response.
	 */
	public UserInfoResponse(ArrayList<Account> accounts, String userName, String lastLoggedOnUTC) {
		this.accounts = accounts;
		this.userName = userName;
		this.lastLoggedOnUTC = lastLoggedOnUTC;
	}

	public ArrayList<Account> getAccounts() {
		return accounts;
	}

	public String getUserName() {
		return userName;
	}

	public String getLastLoggedOnUTC() {
		return lastLoggedOnUTC;
	}
}
