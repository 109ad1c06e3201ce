/*
 * Sends a user id and a whoami header value as a JSON POST body to an accounts auth endpoint and
 * returns the response body mapped to AuthTokenConfiguration. The endpoint is chosen on each call.
 * If the JVM system property ACCOUNTS_AUTH_URL is set, its value fills the
 * accountsAuthUrlLoginEndPointNoTid template. Otherwise the session attribute AUTH_ENV_URL fills
 * the accountsAuthUrlLoginEndPoint template. The request goes through the wrapper's non-encoding
 * exchange, so the chosen value is put into the template as is.
 */
package com.wellato.mbaas.portal.wsclient;

import com.wellato.mbaas.portal.entity.AuthTokenConfiguration;
import com.wellato.mbaas.portal.entity.TenantContext;
import com.wellato.mbaas.portal.util.CustomLogger;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Service to get the auth token
 *
 */
@Service("authTokenService")
public class AuthTokenService extends RestService {

    /** The logger. */
    private static Logger log = Logger.getLogger(AuthTokenService.class);
    /** The customLogger. */
    private CustomLogger customLogger = new CustomLogger();
    /** The accountsAuthUrlLoginEndPoint */
    @Value("${rest.accounts.auth.token.url}")
    private String accountsAuthUrlLoginEndPoint;
    /** The accountsAuthUrlLoginEndPointNoTid */
    @Value("${rest.accounts.auth.token.url.no.tid}")
    private String accountsAuthUrlLoginEndPointNoTid;

    /**
     * Used only to find the tenantcontext for logging, so getAccountsAuthToken must run while a
     * servlet request is bound to the calling thread.
     */
    @Autowired
    private HttpServletRequest request;

    /**
     * Configures restTemplate for the service
     * 
     * @param restTemplate
     */
    public AuthTokenService(RestTemplateWrapper restTemplate) {
        super(restTemplate);
    }

    /**
     * Service call to get the auth token
     * 
     * @return AuthTokenConfiguration
     */
    public AuthTokenConfiguration getAccountsAuthToken(String userid, String whoamiHeader, HttpSession httpSession) {
        // getSession() creates a session if there is none. A missing tenantcontext reaches logMsg
        // as null, and a value of another type throws ClassCastException here.
        log.info(customLogger.logMsg((TenantContext) request.getSession().getAttribute("tenantcontext"),
                "START AuthTokenService :::: AuthTokenConfiguration getAccountsAuthToken() ::::"));
        // These two keys become the whole JSON request body.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userid", userid);
        map.put("whoami", whoamiHeader);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<HashMap<String, Object>> entity = new HttpEntity<HashMap<String, Object>>(map, headers);
        ResponseEntity<AuthTokenConfiguration> response = null;
        // The property is read on every call, so setting or clearing it at runtime changes the
        // target from the next call on.
        String fullyQualifiedAccountsAuthUrl = System.getProperty("ACCOUNTS_AUTH_URL");
        String accountsAuthUrl = null;
        String accountsAuthUrlAuthority = null;
        if (fullyQualifiedAccountsAuthUrl != null) {
            // No need to pass the uri vars.
            accountsAuthUrl = accountsAuthUrlLoginEndPointNoTid;
            // Pass the entire full uri as uri authority.
            accountsAuthUrlAuthority = fullyQualifiedAccountsAuthUrl;
        } else {
            accountsAuthUrl = accountsAuthUrlLoginEndPoint;
            // This reads the httpSession argument, not the session of the injected request. If the
            // attribute is absent, the template variable gets null.
            accountsAuthUrlAuthority = (String) httpSession.getAttribute("AUTH_ENV_URL");
        }
        // false selects the wrapper's path that expands the variable without encoding, then parses
        // the result as a URI. A value with characters not legal in a URI fails that parse and is
        // rethrown as RestClientException.
        response = restTemplate.exchange(false, accountsAuthUrl, HttpMethod.POST, entity, AuthTokenConfiguration.class,
                accountsAuthUrlAuthority);
        // This is null when the response has no body.
        return response.getBody();
    }
}
