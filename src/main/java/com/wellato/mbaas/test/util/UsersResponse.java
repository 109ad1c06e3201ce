/*
 * Wraps a list of user payloads in its users field.
 */
package com.wellato.mbaas.test.util;

import java.util.List;

class UsersResponse {
	List<UserPayload> users;
	
}
