package com.wellato.enums;

/**
 * Each constant carries the wire string used for comparison and printing; toString returns that
 * string rather than the constant name.
 */
public enum AuthenticationType {

    LOGIN("login"),
    IDENTITY_PROVIDER("IdentityProvider");
    
    private final String authType;

    private AuthenticationType(String type) {
        authType = type;
    }

    /**
     * @param otherName
     *            variable to be compared
     * @return returns true for authentication type,otherwise false
     */
    public boolean equalsName(String otherName) {
        // Comparison is case-sensitive against the wire string, so "Login" or "LOGIN" do not match
        // LOGIN.
        return (otherName == null) ? false : authType.equals(otherName);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return authType;
    }
}
