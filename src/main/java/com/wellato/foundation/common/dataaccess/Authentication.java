package com.wellato.foundation.common.dataaccess;

/**
 * What a data provider signs in with, and the access token the sign-in hands back. Each provider
 * subclasses it with its own settings.
 */
public class Authentication {

    /**
     * Null until a sign-in sets it.
     */
    private String accesToken;

    public String getAccesToken() {
        return accesToken;
    }

    public void setAccesToken(String accesToken) {
        this.accesToken = accesToken;
    }
}
