package com.wellato.enums;

/**
 * Each constant carries the wire string used for comparison and printing, which differs from the
 * constant name.
 */
public enum SecurityLevel {

    AUTHENTICATED_APP_USER("authorized_app_user"), 
    /**
     * The anonymous level maps to "authorized_app", not to a string containing "anonymous".
     */
    ANONYMOUS_APP_USER("authorized_app"), 
    PUBLIC("public");
    
    private final String securityLevel;

    private SecurityLevel(String level) {
        securityLevel = level;
    }

   /**
     * @param otherName
     *            variable to be compared
     * @return returns true for security level,otherwise false
     */
    public boolean equalsName(String otherName) {
        // Case-sensitive match against the wire string, never against the constant name.
        return (otherName == null) ? false : securityLevel.equals(otherName);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return securityLevel;
    }
}
