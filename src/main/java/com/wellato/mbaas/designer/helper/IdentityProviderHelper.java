/*
 * Looks up identity provider configurations from an auth service over HTTP, sending the session's
 * "accounts_token" attribute as the credential. For a concrete app, the per-provider URLs come
 * from WaasAPIHelper. Each URL is fetched as XML, converted to JSON, reduced to its "providerconf"
 * node and optionally filtered by provider type. When the app id is the text "null", all providers
 * are listed instead, as JSON, from the session's "authService_url". fetchProviderConfig builds on
 * these lookups to return one provider's parsed config by name, and it turns every failure into
 * null.
 */
package com.wellato.mbaas.designer.helper;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class IdentityProviderHelper {
    private static Logger logger = Logger.getLogger(IdentityProviderHelper.class);
    /**
     * Each helper instance holds its own WaasAPIHelper, which supplies the provider URLs for an
     * app.
     */
    private WaasAPIHelper waasAPIHelper = new WaasAPIHelper();

    public static final String CONFIG = "config";
    public static final String PROVIDER_CONFIG = "providerconf";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String PROVIDER_NAME = "name";
    public static final String LOGIN_URL = "url";
    public static final String IS_OAUTH_ENABLED = "isOAuthEnabled";

    /**
     * Scans linearly and compares names exactly, so the match is case-sensitive. An empty array
     * returns false, and an entry without "name" makes getString throw.
     */
    public boolean isProviderPresent(JSONArray associatedProviders, String identityProviderName) {
        for (int index = 0; index < associatedProviders.length(); index++) {
            JSONObject provider = associatedProviders.getJSONObject(index);
            if (identityProviderName.equals(provider.getString(PROVIDER_NAME))) {
                return true;
            }
        }
        return false;
    }

    public JSONArray getIdentityProvidersByAppIdAndType(HttpSession httpSession, String ipType,
        String appId) throws IOException, CustomException, Exception {
        // The check is against the four-character string "null", not a Java null; a real null
        // appId throws NullPointerException here. For a concrete app, ignoreFailure is true, so
        // providers that were deleted are skipped rather than reported.
        if (appId.equals("null")) {
            return getAllIdentityProviders(httpSession, ipType);
        }
        return getIdentityProviders(httpSession, ipType, appId, true);
    }

    public JSONArray getIdentityProviders(HttpSession httpSession, String ipType, String appId,
        boolean ignoreFailure) throws IOException, CustomException, Exception {
        // Fetches one URL per provider associated with the app; every lookup after this point is
        // made against those URLs only.
        JSONArray idprovidersUrls = waasAPIHelper.getIdentitySvcUrls(httpSession, appId);

        JSONArray providers = new JSONArray();

        // Set only by non-404 failures; it later decides whether an empty result is an error or
        // simply means no providers.
        boolean isFailed = false;
        for (int index = 0; index < idprovidersUrls.length(); index++) {
            String url = idprovidersUrls.getString(index);
            try {
                String response = AuthAPIHelper.getResponse(url,
                    (String) httpSession.getAttribute("accounts_token"), null);
                JSONObject jsonResponse = XML.toJSONObject(response);
                JSONObject idproviderConfig = null;
                // Accepts both response shapes: providerconf wrapped in an authProviderDTOes root,
                // or providerconf at the top level.
                if (jsonResponse.has("authProviderDTOes")) {
                    idproviderConfig = XML.toJSONObject(response)
                        .getJSONObject("authProviderDTOes")
                        .getJSONObject(PROVIDER_CONFIG);
                }
                else {
                    idproviderConfig = XML.toJSONObject(response).getJSONObject(PROVIDER_CONFIG);
                }
                // A blank ipType keeps every provider; otherwise the provider's "type" must equal
                // ipType exactly.
                if (StringUtils.isBlank(ipType)
                    || idproviderConfig.getString("type").equals(ipType)) {
                    providers.put(idproviderConfig);
                }
            }
            catch (CustomException e) {
                // A 404 means the provider was deleted in the auth service. With ignoreFailure it
                // is logged and skipped without setting isFailed; without it, the whole call
                // aborts with code 3022.
                if (e.getErrorCode() == org.apache.http.HttpStatus.SC_NOT_FOUND) {
                    PortalLoggerUtil.log(appId, "This provider " + url
                        + " is deleted in auth providers. Exception - ", logger, Level.ERROR,
                        httpSession, e);
                    if (!ignoreFailure)
                        throw new CustomException("Some providers associated with this app are no longer present", 3022);
                }
                else {
                    // Any other CustomException is logged and the loop continues with the next
                    // URL. Other exception types are not caught here and leave the method.
                    PortalLoggerUtil.log(appId, "Failed to fetch provider details from " + url
                        + ". Exception - ", logger, Level.ERROR, httpSession, e);
                    isFailed = true;
                }
            }
        }

        // Partial success is not an error. For example, three URLs with one 500 and two successes
        // return two providers. An empty URL list returns an empty array.
        if (providers.length() == 0 && isFailed) {
            throw new CustomException("Failed to fetch identity providers.", 3002);
        }

        return providers;
    }

    public JSONArray getAllIdentityProviders(HttpSession httpSession, String ipType)
        throws IOException, CustomException, Exception {

        String url = (String) httpSession.getAttribute("authService_url") + "/api/v1/providers";
        if (StringUtils.isNotBlank(ipType)) {
            // Builds a filter on providerType. For ipType "oauth2", the encoder turns " eq
            // 'oauth2'" into "+eq+%27oauth2%27", with spaces becoming '+' and quotes becoming %27.
            url = url + "?$filter=providerType" + URLEncoder.encode(" eq '" + ipType + "'");
        }
        JSONArray providers = new JSONArray();

        try {
            String response = AuthAPIHelper.getResponse(url,
                (String) httpSession.getAttribute("accounts_token"), "application/json");
            // The body must be a JSON array; its elements are copied one by one into the result.
            JSONArray idproviderConfig = new JSONArray(response);
            for (int i = 0; i < idproviderConfig.length(); i++) {
                providers.put(idproviderConfig.get(i));
            }
        }
        catch (CustomException e) {
            // The original CustomException is replaced by a generic 3002 error, and its cause is
            // not attached or logged.
            throw new CustomException("Failed to fetch identity providers.", 3002);
        }

        return providers;
    }

    /**
     * Returns the "config" field of the first provider with a matching name, parsed from its
     * string form into a JSONObject. Returns null when no provider matches, and also returns null
     * after logging any exception.
     */
    public JSONObject fetchProviderConfig(String appId, String ipType, String identityProviderName,
        HttpSession httpSession) {
        try {
            JSONArray idProviders = getIdentityProvidersByAppIdAndType(httpSession, ipType, appId);
            for (int i = 0; i < idProviders.length(); i++) {
                JSONObject idProvider = idProviders.getJSONObject(i);
                if (identityProviderName.equals(idProvider.getString(PROVIDER_NAME))) {
                    return new JSONObject(idProvider.getString(CONFIG));
                }
            }
        }
        catch (Exception e) {
            PortalLoggerUtil.log(appId, "Could not fetch provider " + identityProviderName
                + ". Exception - ", logger, Level.ERROR, httpSession, e);
            return null;
        }
        return null;
    }

    /**
     * Fetches the given provider URL and returns the href of its "_links.self" entry. A status
     * other than 200 is logged together with the body and rethrown, with the HTTP status as the
     * error code. Only the authProviderDTOes-wrapped XML shape is accepted here.
     */
    public String getIdentityServiceUrlByName(HttpSession httpSession, String identityServiceUrl)
        throws Exception {
        String claimsToken = (String) httpSession.getAttribute("accounts_token");
        HttpResponse httpResponse = ServicesHelper.getHttpResponse(identityServiceUrl, claimsToken);
        int httpStatus = httpResponse.getStatusLine().getStatusCode();
        // The body is read before the status check so it can go into the failure log.
        String response = RestUtil.getContentAsStringSafe(httpResponse);
        if (httpStatus != Response.Status.OK.getStatusCode()) {
            PortalLoggerUtil.log( identityServiceUrl, "GET on " + identityServiceUrl.toString()
                + " failed with " + httpStatus + ". Message - " + response, logger, Level.ERROR,
                httpSession);
            throw new CustomException("GET on " + identityServiceUrl.toString()
                + " failed with " + httpStatus, httpStatus);
        }
        JSONObject idProvider = XML.toJSONObject(response).getJSONObject("authProviderDTOes")
            .getJSONObject(PROVIDER_CONFIG);
        String identitySvcUrl = idProvider.getJSONObject("_links").getJSONObject("self")
            .getString("href");
        return identitySvcUrl;
    }

}
