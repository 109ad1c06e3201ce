/*
 * Holds one user's data. The constructor sets names, email, password and role; phone starts empty,
 * and each payload gets its own time zone object with default values.
 */
package com.wellato.mbaas.test.util;

class UserPayload {
	
	String firstName;
	String lastName;
	String email;
	String role;
	String password;
	String phone = "";
	String userGuid;
	String name;
	String userId;
	String provider;
	
	UserTimeZoneJSON timezone = new UserTimeZoneJSON();
	
	
	
	UserPayload(String first_name , String last_name , String email , String password , String role) {
		firstName = first_name;
		lastName  = last_name;
		this.email = email;
		this.role = role;
		this.password = password;
	}
}
