package com.wellato.mbaas.oauth.entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import com.wellato.mbaas.portal.entity.Account;

/**
 * One account of the user, as the Accounts API lists it in the user details.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Accounts extends Account {

	/**
	 * Declares no state of its own. Unknown properties in the API's answer are skipped rather than
	 * failing the read.
	 */
	private static final long serialVersionUID = 1L;
}
