/*
 * Authentication kinds, each carrying the string that toString returns and that equalsName
 * compares against.
 */
package com.wellato.designer.test.util;

public enum AuthenticationType {
	
	LOGIN("login"), 
	IDENTITY_PROVIDER("IdentityProvider");
	
	
	
	private final String authType;

	AuthenticationType(String authType) {
		this.authType=authType;
	}

	public boolean equalsName(String authType) {
		// Case-sensitive match on the stored string; null never matches.
		return (authType == null) ? false : this.authType.equals(authType);
	}

	public String toString() {
		return this.authType;
	}
}
