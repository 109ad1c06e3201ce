/*
 * Builds the OAuth 1.0a endpoints that Scribe needs for an accounts service. The request token,
 * access token and authorization URLs all sit under the base URL plus "oauth/". The base URL comes
 * from the kony.accounts.url system property when it is set, and from BASE_URL otherwise.
 */
package com.wellato.mbaas.designer.definitionom;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

public class KonyOAuthApi extends DefaultApi10a {

    public final static String REQUEST_TOKEN = "request_token";
    public final static String ACCESS_TOKEN = "access_token";
    public final static String AUTHORIZE = "authorize?oauth_token=";
    public final static String OAUTH = "oauth/";

    static String BASE_URL = "https://api.vendor.example/";
    static String ILLEGAL_ARGUEMENT_ERROR_MSG = "Accounts url should contain 'api/' segment";

    public String getRequestTokenEndpoint() {
        return getOAuthBaseUrl() + REQUEST_TOKEN;
    }

    private String getOAuthBaseUrl() {
        return getBaseUrl() + OAUTH;
    }

    public String getAccessTokenEndpoint() {
        return getOAuthBaseUrl() + ACCESS_TOKEN;
    }

    public String getAuthorizationUrl(Token requestToken) {
        return getOAuthBaseUrl() + AUTHORIZE + requestToken.getToken();
    }

    public String getBaseUrl() {
        // The property is cut just before its first "api/", so "x/api/v1" gives the base "x/" and
        // request tokens at "x/oauth/request_token". A non-empty value without "api/" throws
        // IllegalArgumentException, and an empty value is treated like an unset one.
        String jvmUrlParam = System.getProperty("kony.accounts.url");
        if (jvmUrlParam != null && !jvmUrlParam.isEmpty()) {
            int indexOf = jvmUrlParam.indexOf("api/");
            if (indexOf == -1) {
                throw new IllegalArgumentException(ILLEGAL_ARGUEMENT_ERROR_MSG);
            }
            return jvmUrlParam.substring(0, indexOf);
        }
        String url = "http://accounts.dev.vendor.example/";
        url = BASE_URL;
        return url;
    }

}
