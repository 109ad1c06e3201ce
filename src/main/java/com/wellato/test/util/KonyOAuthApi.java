/*
 * Supplies the scribe library's OAuth 1.0a endpoints for the accounts service. Each endpoint is
 * built on every call from the configured accounts URL plus "/oauth/".
 */
package com.wellato.test.util;

import com.wellato.designer.test.util.EnvConfigMgr;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * OAuth 1.0a API definition for the accounts service.
 * 
 */

@SuppressWarnings("deprecation")
public class KonyOAuthApi extends DefaultApi10a {
    public static final String REQUEST_TOKEN_METHOD_NAME = "request_token";
    public static final String ACCESS_TOKEN_METHOD_NAME = "access_token";
    public static final String AUTHORIZE_METHOD_NAME = "authorize?oauth_token=";

    @Override
    public String getRequestTokenEndpoint() {
        return getBaseOAuthUrl() + REQUEST_TOKEN_METHOD_NAME;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return getBaseOAuthUrl() + ACCESS_TOKEN_METHOD_NAME;
    }

    @Override
    public String getAuthorizationUrl(Token requestToken) {
        // The request token is appended unencoded. For example, token "t1" gives "<accounts
        // URL>/oauth/authorize?oauth_token=t1".
        return getBaseOAuthUrl() + AUTHORIZE_METHOD_NAME + requestToken.getToken();
    }

    /**
     * gets base oauth url.
     * 
     * @return accounts url followed by the oauth path
     */
    private String getBaseOAuthUrl() {
        // Read on each call, so the current environment details decide the host.
        return EnvConfigMgr.getEnvDetails().getAccountsURL() + "/oauth/";
    }
}
