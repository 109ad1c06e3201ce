/*
 * Three user roles, each holding a capitalized display string.
 */
package com.wellato.mbaas.test.util;

public enum UserRole {

	MEMBER("Member"), 
	ADMIN("Admin"),
	OWNER("Owner");
	
	String role;
	
	UserRole(String role){
		this.role = role;
	}
}
