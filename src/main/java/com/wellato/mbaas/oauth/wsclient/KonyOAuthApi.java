/*
 * Supplies scribe's OAuth 1.0a provider with its endpoints, each built from the account UI base
 * URL plus "oauth/", which is read again on every call. For a base B ending in a slash, the
 * request token endpoint is B + "oauth/request_token". The authorization URL is B +
 * "oauth/authorize?oauth_token=" followed by the request token string, appended without encoding.
 */
package com.wellato.mbaas.oauth.wsclient;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

public class KonyOAuthApi extends DefaultApi10a {
            
    public static final String REQUEST_TOKEN_METHOD_NAME = "request_token";
    public static final String ACCESS_TOKEN_METHOD_NAME  = "access_token";
    public static final String AUTHORIZE_METHOD_NAME = "authorize?oauth_token=";
    public static final String OAUTH_PATH  = "oauth/";
        
        
    @Override
    public String getRequestTokenEndpoint() {
        return getBaseOAuthUrl() + REQUEST_TOKEN_METHOD_NAME;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return getBaseOAuthUrl()+ ACCESS_TOKEN_METHOD_NAME;
    }
    
    

    @Override
    public String getAuthorizationUrl(Token requestToken) {
        return getBaseOAuthUrl() + AUTHORIZE_METHOD_NAME + requestToken.getToken();
    }
    
    private String getBaseOAuthUrl() {
		return AccountsAPIHelper.getBaseUrl() +  OAUTH_PATH;
	}
        
}
