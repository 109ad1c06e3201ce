/*
 * Servlet filter that sets up a per-session tenant context and a log4j NDC request id for every
 * HTTP request, then decides whether the request needs an authenticated user. Protected requests
 * are checked against a claims token kept in the HTTP session; it is either reused, refreshed,
 * obtained by exchanging a stored OAuth request token through AccountsAPIHelper, or else the user
 * is sent to the accounts login page (JSON callers get a 401 body instead). Once authenticated,
 * the filter strips oauth_token from the URL by redirecting, switches account when the query names
 * another account_guid, and fills the session with auth and workspace URLs before calling the
 * chain. All methods share state only through session attributes such as accounts_token,
 * request_token, oauth_token, accounts_info_map and account_guid. Each path through doFilter ends
 * in exitFilter, which pops the NDC pushed by setTenantContext.
 */
package com.wellato.mbaas.portal.filter;

import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.oauth.entity.Accounts;
import com.wellato.mbaas.oauth.entity.UserDetails;
import com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper;
import com.wellato.mbaas.portal.entity.Account;
import com.wellato.mbaas.portal.entity.AuthTokenConfiguration;
import com.wellato.mbaas.portal.entity.ErrorDetails;
import com.wellato.mbaas.portal.entity.JsonErrorResponse;
import com.wellato.mbaas.portal.entity.TenantContext;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.helper.AuthTokenHelper;
import com.wellato.mbaas.portal.util.CustomLogger;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.ResultCode;
import com.wellato.mbaas.portal.util.ServiceConstants;
import com.wellato.mbaas.portal.util.TenantUtil;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.GenericFilterBean;

/**
 * 
 * Servlet Filter implementation for creating and initializing NDC for all requests received. Also checks for access
 * token in session and handles the redirection to login page.
 * 
 */
public class RequestFilter extends GenericFilterBean {

    /**
     * log4j logger used for this class's own messages; exitFilter instead receives the
     * commons-logging logger inherited from GenericFilterBean.
     */
    private static Logger log = Logger.getLogger(RequestFilter.class);
    /**
     * Servlet context captured on every doFilter call; redirectToAccountsLoginPage reads the OAuth
     * consumer key and secret from it, so it must be set before that method runs.
     */
    private ServletContext ctx;
    /**
     * Shared formatter that prefixes each log message with details of the given TenantContext.
     */
    private static CustomLogger customLogger = new CustomLogger();
    /**
     * Injected helper used only by loginToAccountsAuth to obtain the claims token.
     */
    @Autowired
    private AuthTokenHelper authTokenHelper;
    

    /**
     * This method is used to intercept all the requests and check if user is authenticated or not. If not authenticated,
     * user is redirected to login page.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException,
            ServletException {
        // Refreshed on each request so redirectToAccountsLoginPage can read context attributes.
        ctx = getServletContext();
        // Non-HTTP requests return at once, without invoking the chain or touching the NDC.
        if (!(request instanceof HttpServletRequest)) {
            return;
        }
        // Must run first: it creates or updates the session's TenantContext and pushes the request
        // id onto the NDC that every later log line and exitFilter depend on.
        setTenantContext(request);
        // Reads back the context that setTenantContext has just stored, so it is non-null from
        // here on.
        TenantContext tenantContext = (TenantContext) ((HttpServletRequest)request).getSession().getAttribute("tenantcontext");
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        String queryString = httpServletRequest.getQueryString();
        String requestURI = httpServletRequest.getRequestURI();
        String requestRemoteURL = httpServletRequest.getRequestURL().toString();
        log.info(customLogger.logMsg(tenantContext, "Received request '" + requestURI + "'"));
        HttpSession httpSession = httpServletRequest.getSession();
        // The console view is fixed once per session from the first request's view parameter;
        // later requests cannot change it.
        if (httpSession.getAttribute("consoleView") == null) {
            String mfView = httpServletRequest.getParameter("view");
            if (mfView != null && mfView.equalsIgnoreCase("studio")) {
                httpSession.setAttribute("consoleView", "studio");
                // The interval is in seconds, so studio sessions may stay idle for seven days
                // before expiring.
                httpSession.setMaxInactiveInterval(604800);
            } else {
                httpSession.setAttribute("consoleView", "standalone");
            }
        }
        // Computed lazily; when the auth base URL property is unset the attribute stays null and
        // this is retried on every request.
        if (httpSession.getAttribute("AUTH_ENV_URL") == null) {
            setAuthbaseURL(httpSession, (HttpServletRequest) request);
        }
        // Only the first request's full URL is kept; it later serves as the OAuth callback
        // whenever an OAuthService is built from session values.
        setRedirectURL(requestRemoteURL, httpSession, httpServletRequest);
        try {
            // A URISyntaxException here is only logged; the request continues without a tenant id
            // in session.
            setIDsInSession(httpServletRequest, httpSession);
        } catch (URISyntaxException e) {
            log.error(customLogger.logMsg(tenantContext, "Error while setting Id's in session"), e);
        }
        // Rebuilds the path from its servlet parts; defaultString stops a null path info from
        // becoming the text "null". For context "/portal", servlet "/api" and path info "/ping"
        // this gives "/portal/api/ping".
        String normalizedPath = httpServletRequest.getContextPath() + httpServletRequest.getServletPath()
                + StringUtils.defaultString(httpServletRequest.getPathInfo());
        if (!isAuthenticationRequired(normalizedPath)) {
            // Public endpoints skip every authentication and account step below.
            filterChain.doFilter(request, response);
            exitFilter(logger, httpServletRequest, response, tenantContext);
            return;
        }

        // isAuthenticated may itself log in or refresh tokens as a side effect, and it throws
        // ServletException for unexpected errors during the request-token exchange.
        if (!isAuthenticated(httpServletRequest, httpSession, requestURI)) {
            log.info(customLogger.logMsg(tenantContext, "Request is not authenticated"));
            // Expires the oauth cookie so the accounts service will show its login page rather
            // than reusing that cookie.
            clearOAuthCookie(request, response);
            String acceptHeaderValue = httpServletRequest.getHeader("Accept");
            // Only an Accept header equal to "application/json" (any case) counts; a value such as
            // "application/json, text/plain" falls through to the browser redirect.
            if (acceptHeaderValue != null && "application/json".equalsIgnoreCase(acceptHeaderValue)) {
                log.info(customLogger.logMsg(tenantContext, "Request is ajax request. sending json error response"));
                ResultCode errorCode = ResultCode.SESSION_TIMED_OUT;
                addErrorDetailsToResponse(response, errorCode, HttpStatus.UNAUTHORIZED, tenantContext);
                exitFilter(logger, httpServletRequest, response, tenantContext);
                return;
            }
            // The login callback is the portal base URL, not the requested page, so only the
            // original query string is carried back.
            requestRemoteURL = getRedirectedUrl(httpServletRequest);

            log.info(customLogger.logMsg(tenantContext, "Redirecting to login page with callback " + requestRemoteURL));

            // Appending the query keeps parameters such as account_guid or view across the login
            // round trip.
            if (!StringUtils.isEmpty(queryString)) {
                requestRemoteURL = requestRemoteURL + "?" + queryString;
            }
            // Stores a new request token in session, which the next request uses in
            // isAuthenticated to finish the login.
            redirectToAccountsLoginPage(request, response, requestRemoteURL, tenantContext);
            exitFilter(logger, httpServletRequest, response, tenantContext);
            return;
        }
        // After the login callback the URL carries oauth_token; a substring match triggers a
        // redirect to the same path without it, e.g. "page=2&oauth_token=x" becomes
        // "/path?page=2".
        if (!StringUtils.isEmpty(queryString) && queryString.contains("oauth_token")) {

            log.info(customLogger.logMsg(tenantContext, "$$$ Redirect after removing authToken in query param"));

            String redirectURL;
            try {
                URIBuilder builder = new URIBuilder(requestURI);
                queryString = removeOAuthTokenFromQueryString(queryString);
                builder.setQuery(queryString);
                URI uri = builder.build();
                redirectURL = uri.toString();
            } catch (URISyntaxException e) {
                // If the URI cannot be built, the user is sent to the bare path and loses the
                // whole query.
                redirectURL = requestURI;
            }
            // Called before sendRedirect so the request-id header is added while the response is
            // still open.
            exitFilter(logger, httpServletRequest, response, tenantContext);
            ((HttpServletResponse) response).sendRedirect(redirectURL);
            return;
        }
        // Account list loaded into session by authenticateAndGetAccountsToken during login.
        ArrayList<Account> accountsList = (ArrayList<Account>) httpSession.getAttribute("accounts_info_map");
        // Account switching happens only when the query names an account_guid different from the
        // one held in session.
        if (!StringUtils.isEmpty(queryString) && queryString.contains("account_guid")) {
            String accountGUIDinURL = httpServletRequest.getParameter("account_guid");
            String accountGUIDinSession = (String) httpSession.getAttribute("account_guid");
            log.info(customLogger.logMsg(tenantContext, "$$$ found account guid in the url " + accountGUIDinURL));
            if (!accountGUIDinURL.equals(accountGUIDinSession)) {
                log.info(customLogger.logMsg(tenantContext,
                        "$$$ requested account guid and one found in session doesn't match"));
                boolean foundState = false;
                // The requested account must be one of the user's accounts; otherwise the request
                // fails with ServletException rather than a redirect.
                for (Account account : accountsList) {
                    if (accountGUIDinURL.equals(account.getAccount_guid())) {
                        foundState = true;
                        break;
                    }
                }
                if (foundState == false) {
                    log.error(customLogger.logMsg(tenantContext, "$$$ User doesnt have access to accountguid requested"));
                    throw new ServletException("Forbidden. No access to the account_guid");
                }
                // Switching re-derives claims, auth and workspace URLs for the new account and
                // records it as the last accessed account.
                if (populateClaimsAndAccountsInfo(accountGUIDinURL, httpServletRequest, tenantContext) == false) {
                    log.error(customLogger.logMsg(tenantContext, "Setting claims failed"));
                    throw new ServletException("Uncategorized failure");
                }

            }
        }
        // A missing claims token means account data was never populated for this session,
        // typically on the first request after login.
        String claims_token = (String) httpSession.getAttribute("claims_token");
        if (claims_token == null) {
            log.info(customLogger.logMsg(tenantContext, "$$$ No claims token found in session."));
            // Prefers the account that login selected as the user's last selected account.
            String accountGuid = (String) httpSession.getAttribute("account_guid");
            if (StringUtils.isEmpty(accountGuid)) {
                // fall back to the first account the user has access to
                for (Account account : accountsList) {
                    // Takes only the first element; with an empty list accountGuid stays empty,
                    // populateClaimsAndAccountsInfo finds no match and the request fails with
                    // ServletException.
                    accountGuid = account.getAccount_guid();
                    break;
                }
            }
            if (populateClaimsAndAccountsInfo(accountGuid, httpServletRequest, tenantContext) == false) {
                log.error(customLogger.logMsg(tenantContext, "$$$ Failed to set claims token"));
                throw new ServletException("Uncategorized failure");

            }
        }
        filterChain.doFilter(request, response);
        exitFilter(logger, httpServletRequest, response, tenantContext);
    }

    /**
     * Checks if the endpoint requires authentication or not
     * 
     * @param requestURI
     * @return
     */
    private boolean isAuthenticationRequired(String requestURI) {
        // Matching is on substrings and suffixes of the full path, so "contains" entries also
        // match longer segments, e.g. "/portal/setupwizard" matches "/setup" and any path ending
        // in ".js" is public.
        if (requestURI.endsWith("/welcome")
                || requestURI.endsWith("/ping") || requestURI.endsWith("/logout")
                || requestURI.endsWith("/health_check")
                || requestURI.endsWith("/health_check/all")
                || requestURI.endsWith("/config")
                || requestURI.contains("/setup") || requestURI.contains("/css") || requestURI.contains("/images")
                || requestURI.endsWith(".ico") || requestURI.endsWith(".png") || requestURI.endsWith(".js")
                || requestURI.endsWith(".css") || requestURI.contains("/onebox") || APIHelper.isPublicAPI(requestURI)
                ) {
            // Returning false lets doFilter pass the request straight to the chain.
            return false;
        }
        return true;
    }

    /**
     * Clear the oAuth cookie set by Accounts service
     * 
     * @param request
     * @param response
     */
    private void clearOAuthCookie(ServletRequest request, ServletResponse response) {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        // getCookies returns null when the request carries no cookies, handled below.
        Cookie[] cookies = httpServletRequest.getCookies();
        TenantContext tenantContext = (TenantContext) ((HttpServletRequest)request).getSession().getAttribute("tenantcontext");
        log.info(customLogger.logMsg(tenantContext,
        		"clearOAuthCookie: Clearing the OAuth cookie to trigger redirection to login page"));

        if (cookies == null) {
            return;
        }
        for (Cookie cookie : cookies) {
            // Name match ignores case, unlike setOAuthCookieInSession which requires exactly
            // "oauth".
            if (cookie.getName().equalsIgnoreCase("oauth")) {
                log.info(customLogger.logMsg(tenantContext,
                		"clearOAuthCookie: Found OAuth cookie. Path - " + cookie.getPath()));
                // Max age 0 tells the browser to delete the cookie; the cookie keeps the path it
                // arrived with, which the browser may not have sent.
                cookie.setMaxAge(0);
                cookie.setValue("{}");
                httpServletResponse.addCookie(cookie);
                // Only the first matching cookie is cleared.
                break;
            }
        }

    }

    /**
     * API to add error details in response
     * 
     * @param response
     * @param resultCode
     * @param httpStatus
     * @param tenantContext
     */
    public void addErrorDetailsToResponse(ServletResponse response, ResultCode resultCode, HttpStatus httpStatus,
            TenantContext tenantContext) {
        log.info(customLogger.logMsg(tenantContext,
                "sendErrorResponse START"));
        // The result code's message fills both message fields of the error details.
        ErrorDetails errorDetails = new ErrorDetails(resultCode.getMessage(), resultCode.getCode(),
                resultCode.getMessage());
        JsonErrorResponse jsonErrorResponse = new JsonErrorResponse(resultCode.getCode(), resultCode.getMessage(),
                errorDetails, HttpUtil.getRequestId(), "UNAUTHORIZED");
        JSONSerializer serializer = new JSONSerializer();
        // Excluding "*.class" keeps flexjson from writing each object's class name; deepSerialize
        // includes nested collections.
        String responseString = serializer.exclude("*.class").deepSerialize(jsonErrorResponse);
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        httpServletResponse.setContentType("application/json");
        httpServletResponse.setStatus(httpStatus.value());

        try {
            // getBytes uses the platform default charset; a write failure is only logged, leaving
            // the status and content type already set.
            httpServletResponse.getOutputStream().write(responseString.getBytes());
        } catch (IOException e) {
            log.error(customLogger.logMsg(tenantContext,
                    "Failed to write response to output stream " + e.getMessage()));
        }
        log.info(customLogger.logMsg(tenantContext,
                "sendErrorResponse END"));
    }

    /**
     * Removes every oauth_token pair and keeps the rest in order, e.g. "a=1&oauth_token=x&b=2"
     * gives "a=1&b=2" and "oauth_token=x" gives an empty string; empty or null input is returned
     * unchanged.
     */
    private String removeOAuthTokenFromQueryString(String queryString) {
        if (StringUtils.isEmpty(queryString)) {
            return queryString;
        }
        String newQueryString = new String();
        String kvPairs[] = queryString.split("&");
        for (String kvPair : kvPairs) {
            // Pairs without "=" use the whole pair as the key, so a bare "oauth_token" is dropped
            // as well.
            String key = kvPair.split("=")[0];
            if (!"oauth_token".equals(key)) {
                newQueryString += kvPair + "&";
            }
        }
        if (!StringUtils.isEmpty(newQueryString)) {
            // Strips the trailing "&" added after the last kept pair.
            newQueryString = newQueryString.substring(0, newQueryString.length() - 1);
        }
        return newQueryString;
    }

    // This method sets claims and also sets the account details map in sessions
    private boolean populateClaimsAndAccountsInfo(String accountGuidToBeSet, HttpServletRequest httpServletRequest,
            TenantContext tenantContext) {
        log.info(customLogger.logMsg(tenantContext,
                "$$$ populateClaimsAndAccountsInfo start"));
        HttpSession httpSession = httpServletRequest.getSession();
        // Both session writes happen before the account lookup, so they remain even when this
        // method returns false.
        httpSession.setAttribute("account_guid", accountGuidToBeSet);
        // Dropping the cached environments forces them to be rebuilt for the newly selected
        // account.
        httpSession.removeAttribute("environments_map");
        try {
            ArrayList<Account> accounts = (ArrayList<Account>) httpSession.getAttribute("accounts_info_map");
            log.debug(customLogger.logMsg(tenantContext,
                    "Setting account Info map, number of items: " + accounts.size()));
            Account accountDetails = null;
            // Linear search of the session account list by GUID; the first match wins.
            for (Account account : accounts) {
                if (account.getAccount_guid().equals(accountGuidToBeSet)) {
                    accountDetails = account;
                    log.debug(customLogger.logMsg(tenantContext,
                            "Found account: account_guid - " + accountGuidToBeSet));
                    break;
                }
            }
            if (accountDetails == null) {
                log.error(customLogger.logMsg(tenantContext,
                        "Account guid " + accountGuidToBeSet + " not found"));
                return false;
            }

            String authSvcUrl = accountDetails.getAuth_url();
            String setupSvcUrl = accountDetails.getWorkspace_url();
            httpSession.setAttribute("account_name", accountDetails.getName());
            String setupSvcTenantId = null;
            // Cloud mode is chosen when the auth base URL system property is set; see
            // isOnPremiseSetup.
            if (!isOnPremiseSetup()) {
                authSvcUrl = handleLocalBoxInCloudScenarioForAuthServiceUrl(authSvcUrl);
                // The tenant id comes from the account's own workspace URL before that URL may be
                // replaced by the local-box rewrite on the next line.
                setupSvcTenantId = setupSvcUrl != null ? APIHelper.getTenantIdForCloud(setupSvcUrl) : null;
                setupSvcUrl = handleLocalBoxInCloudScenarioForWorkspaceServiceUrl(httpSession, setupSvcUrl);
                if (setupSvcTenantId != null) {
                    // Trailing slash removal avoids a double slash, e.g. a URL ending in "/" with
                    // tenant id t1 ends up ending in "/api/v1/ws/t1".
                    if (setupSvcUrl.endsWith("/")) {
                        setupSvcUrl = setupSvcUrl.substring(0, setupSvcUrl.length() - 1);
                    }
                    // Point the workspace URL to /api/v1/ws/{tenant_id}
                    setupSvcUrl = setupSvcUrl + "/api/v1/ws/" + setupSvcTenantId;
                }
            } else {
                // In on-premise setup, the workspace id is the second segment of the workspace URL path
                URI uri = new URI(setupSvcUrl);
                // For a path "/a/b/c" the leading slash is dropped, giving tokens a, b, c and
                // workspace id "b"; a path with fewer than two segments throws, which the catch
                // below turns into false.
                String path = uri.getPath().toString();
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                String[] hostTokens = path.split("/");
                setupSvcTenantId = hostTokens[1];
                // Unlike the cloud branch, the full URL is appended to without trimming a trailing
                // slash.
                setupSvcUrl = setupSvcUrl + "/api/v1/ws/" + setupSvcTenantId;
            }

            log.info(customLogger.logMsg(tenantContext, "Setting authSvc url - " + authSvcUrl));
            httpSession.setAttribute("authService_url", authSvcUrl);
            httpSession.setAttribute("workspace_url", setupSvcUrl);
            httpSession.setAttribute("workspaceId", setupSvcTenantId);
            // The claims token is a copy of the accounts token obtained at login; setting it is
            // what stops doFilter from repopulating on later requests.
            httpSession.setAttribute("claims_token", httpSession.getAttribute("accounts_token"));
            setOAuthCookieInSession(httpServletRequest);
            // The service is rebuilt from session credentials and the first stored redirect URL,
            // then used with the session's access token.
            OAuthService oauthService = AccountsAPIHelper.getOAuthService((String) httpSession.getAttribute("CONSUMER_KEY"),
                    (String) httpSession.getAttribute("CONSUMER_SECRET"), (String) httpSession.getAttribute("redirect_url"));
            // Records the chosen account with the accounts service so the next login preselects
            // it.
            AccountsAPIHelper.setLastAccessedAccount(oauthService, (Token) httpSession.getAttribute("oauth_token"),
                    accountDetails.getAccount_id());
            return true;
        } catch (Exception e) {
            log
                    .error(
                            customLogger.logMsg(tenantContext,
                                    "$$$ Exception while populating accounts and sessions info"), e);
            return false;
        }
    }

    /**
     * Rewrites a workspace URL for a local installation: when the WAAS base URL has an explicit
     * port, the result is that base URL with the workspace's tenant id prefixed to its host, e.g.
     * base host "localhost" on port 8080 and tenant "t1" give host "t1.localhost". Otherwise the
     * URL is returned unchanged.
     */
    public static String handleLocalBoxInCloudScenarioForWorkspaceServiceUrl(HttpSession httpSession,
            String workspaceUrl) throws URISyntaxException {
        String wsBaseURL = System.getProperty("WAAS_BASE_URL");
        URI wsBaseUri = new URI(wsBaseURL);
        // A base URL with an explicit port indicates a local box; prefix the host with the workspace id
        if (wsBaseUri.getPort() != -1 && workspaceUrl != null) {
            URIBuilder uriBuilder = new URIBuilder(wsBaseUri);
            String workspaceId = APIHelper.getTenantIdForCloud(workspaceUrl);
            uriBuilder.setHost(workspaceId + "." + uriBuilder.getHost());
            workspaceUrl = uriBuilder.build().toString();
            try {
                // Creating the default workspace is best effort; failures are logged and the
                // rewritten URL is still returned.
                WaasAPIHelper.createDefaultWorkspace(httpSession, workspaceUrl);
            } catch (Exception e) {
                PortalLoggerUtil.log(null, "Failed to create default workspace", log, Level.ERROR, httpSession);
            }
        }
        return workspaceUrl;
    }

    /**
     * Same local-box rule for the auth service: with an explicit port on the tenants base URL, the
     * result is that base URL with the tenant id taken from authUrl prefixed to its host;
     * otherwise authUrl is returned as given.
     */
    public static String handleLocalBoxInCloudScenarioForAuthServiceUrl(String authUrl) throws URISyntaxException {
        String authBaseURL = System.getProperty("AUTHSVC_TENANTS_BASE_URL");
        URI authBaseUri = new URI(authBaseURL);
        // A base URL with an explicit port indicates a local box; prefix the host with the tenant id
        if (authBaseUri.getPort() != -1 && authUrl != null) {
            URIBuilder uriBuilder = new URIBuilder(authBaseUri);
            String tenantId = APIHelper.getTenantIdForCloud(authUrl);
            uriBuilder.setHost(tenantId + "." + uriBuilder.getHost());
            authUrl = uriBuilder.build().toString();
        }
        return authUrl;
    }

    /**
     * Saves the raw value of the exact-named "oauth" cookie in session; with no cookies nothing is
     * saved.
     */
    private void setOAuthCookieInSession(HttpServletRequest httpServletRequest) {
        Cookie[] cookies = httpServletRequest.getCookies();
        HttpSession httpSession = httpServletRequest.getSession();

        if (cookies == null) {
            return;
        }
        for (Cookie cookie : cookies) {
            if ("oauth".equals(cookie.getName())) {
                httpSession.setAttribute("oauth_cookie_saved", cookie.getValue());
                break;
            }
        }

    }

    /**
     * Stores the auth base URL without its scheme as host, optional port and raw path, e.g. host
     * h, port 8443 and path "/tenants" give "h:8443/tenants".
     */
    private void setAuthbaseURL(HttpSession httpSession, HttpServletRequest the_servletRequest) {
        log.info(customLogger.logMsg((TenantContext) the_servletRequest.getSession().getAttribute("tenantcontext"), "$$$ START setAuthbaseURL(HttpSession httpSession) "));

        try {

            String authBaseURL = System.getProperty("AUTHSVC_TENANTS_BASE_URL");
            // Without the property this returns before the END log line and leaves AUTH_ENV_URL
            // unset.
            if (authBaseURL == null) {
                return;
            }
            URI uri = new URI(authBaseURL);
            StringBuffer envURLBuffer = new StringBuffer();
            envURLBuffer.append(uri.getHost());
            int port = uri.getPort();
            String contextPath = uri.getRawPath();
            if (port != -1) {
                envURLBuffer.append(":").append(port);
            }
            if (StringUtils.isNotEmpty(contextPath)) {
                envURLBuffer.append(contextPath);
            }
            String envURL = envURLBuffer.toString();
            httpSession.setAttribute("AUTH_ENV_URL", envURL);
            log.info(customLogger.logMsg(((TenantContext) the_servletRequest.getSession().getAttribute("tenantcontext")), "$$$ envURL set in the session " + envURL));

        } catch (URISyntaxException e1) {
            // A malformed base URL is logged at debug level only, leaving AUTH_ENV_URL unset.
            log.debug(e1.getMessage());
        }

        log.info(customLogger.logMsg(((TenantContext) the_servletRequest.getSession().getAttribute("tenantcontext")), "$$$ END setAuthbaseURL(HttpSession httpSession) "));

    }

    private void setRedirectURL(String requestRemoteURL, HttpSession httpSession, ServletRequest request) {

        // Set once per session, so the first URL a user hits becomes the OAuth callback for later
        // calls.
        if (httpSession.getAttribute("redirect_url") == null) {
            log.info(customLogger.logMsg(((TenantContext) ((HttpServletRequest) request).getSession().getAttribute("tenantcontext")), "$$$ Redirect URL not found in Session "));
            httpSession.setAttribute("redirect_url", requestRemoteURL);
            log.info(customLogger.logMsg(((TenantContext) ((HttpServletRequest)request).getSession().getAttribute("tenantcontext")), "$$$ Setting Redirect URL to " + requestRemoteURL));
        }
    }

    /**
     * Decides authentication in three ways: a live accounts token returns true, an expired one
     * triggers a fresh claims-token login, and with no accounts token a stored request token is
     * exchanged; with neither, false sends the user to login.
     */
    private Boolean isAuthenticated(HttpServletRequest request, HttpSession httpSession, String requestURI)
            throws ServletException {
        log.info(customLogger.logMsg(((TenantContext) request.getSession().getAttribute("tenantcontext")), "isAuthenticated start"));
        String accounts_token = (String) httpSession.getAttribute("accounts_token");
        if (accounts_token != null) {
            // TOKEN_EXPIRY is stored by loginToAccountsAuth from the claims token and compared
            // with epoch milliseconds.
            Long timeDiff = (Long) httpSession.getAttribute(ServiceConstants.TOKEN_EXPIRY)
                    - System.currentTimeMillis();

            // token present and is valid
            if (timeDiff >= 0 && timeDiff > ServiceConstants.EXPIRY_THRESHOLD) {
                log.info(customLogger.logMsg(
                        ((TenantContext) request.getSession().getAttribute("tenantcontext")),
                        "isAuthenticated end"));
                return true;
            }

            // get a new token, log in
            String email = (String) httpSession.getAttribute("PRIMARY_EMAIL");
            boolean authDone = false;
            try {
                loginToAccountsAuth(email, httpSession, request);
                authDone = true;
            } catch (Exception e) {

                log.error(customLogger.logMsg(
                        ((TenantContext) request.getSession().getAttribute("tenantcontext")),
                        "Exceptiom while authenticating"), e);
                // Clearing both tokens makes the next request take the no-token path and redirect
                // to login.
                httpSession.setAttribute("accounts_token", null);
                httpSession.setAttribute("request_token", null);
            }

            log.info(customLogger.logMsg(
                    ((TenantContext) request.getSession().getAttribute("tenantcontext")),
                    "isAuthenticated end"));
            return authDone;
        }
        // A request token exists only between redirectToAccountsLoginPage and the first request
        // after the user logs in.
        Token request_token = (Token) httpSession.getAttribute("request_token");
        if (request_token == null) {
            log.info(customLogger.logMsg(
                    ((TenantContext) request.getSession().getAttribute("tenantcontext")),
                    "isAuthenticated end"));
            return false;
        }

        // not null. check if we can actually proceed
        boolean authDone = false;
        try {
            authDone = authenticateAndGetAccountsToken(httpSession, request);
        } catch (IllegalArgumentException e) {
			TenantContext tenantContext = (TenantContext) request.getSession().getAttribute("tenantcontext");
            log.error(customLogger.logMsg(tenantContext, "Illegal Argument Exception while authenticating"), e);
            // An IllegalArgumentException from the exchange is treated as not authenticated,
            // leading to a fresh login redirect.
            return false;
        } catch (Exception e) {
			
            log.error(customLogger.logMsg(
                    ((TenantContext) request.getSession().getAttribute("tenantcontext")),
                    "Exceptiom while authenticating"), e);

            // Any other failure aborts the request instead of redirecting.
            throw new ServletException(e);
        }
        log.info(customLogger.logMsg(
                ((TenantContext) request.getSession().getAttribute("tenantcontext")), "isAuthenticated end"));
        return authDone;

    }

    /**
     * Completes login: exchanges the session request token for an access token, loads user details
     * and the account list into session, then obtains the claims token. Returns false on
     * OAuthException and rethrows other failures.
     */
    private boolean authenticateAndGetAccountsToken(HttpSession httpSession, ServletRequest request) throws Exception {
        log.info(customLogger.logMsg(
                ((TenantContext) ((HttpServletRequest)request).getSession().getAttribute("tenantcontext")),
                "$$$ authenticateAndGetAccountsToken start "));
        OAuthService konyService = AccountsAPIHelper.getOAuthService((String) httpSession.getAttribute("CONSUMER_KEY"),
                (String) httpSession.getAttribute("CONSUMER_SECRET"), (String) httpSession.getAttribute("redirect_url"));
        try {

            // The verifier argument is passed as null.
            Token oauth_token = AccountsAPIHelper.getAccessToken_with_Accounts(konyService,
                    (Token) httpSession.getAttribute("request_token"), null);
            httpSession.setAttribute("oauth_token", oauth_token);

            UserDetails userDetails = AccountsAPIHelper.getUserDetails(konyService, oauth_token);
            String email = userDetails.getPrimary_email();
            String loginUserId = userDetails.getLogin_user_id();
            String lastLoggedOn = userDetails.getLast_logged_on();
            httpSession.setAttribute("PRIMARY_EMAIL", email);
            httpSession.setAttribute("user_guid", userDetails.getUser_guid());
            httpSession.setAttribute("last_logged_on_utc", lastLoggedOn);
            httpSession.setAttribute("name", userDetails.getFirst_name() + " " + userDetails.getLast_name());
            httpSession.setAttribute("accounts", userDetails.getAccounts());
            // Selects the account whose id matches the user's last selected account; if none
            // matches, account_guid keeps its earlier value.
            for (Accounts account : userDetails.getAccounts()) {
                if (account.getAccount_id().equals(userDetails.getLast_selected_account_id())) {
                    httpSession.setAttribute("account_guid", account.getAccount_guid());
                    break;
                }
            }
            Response jsonResponse = AccountsAPIHelper.getAccounts(konyService, oauth_token);
            String responseStr = jsonResponse.getBody();
            JSONDeserializer<ArrayList<Account>> accountsDeser = new JSONDeserializer<ArrayList<Account>>();
            // flexjson is told the root is an ArrayList and each element under "values" is an
            // Account.
            ArrayList<Account> accounts = accountsDeser.use(null, ArrayList.class)
                    .use("values", Account.class).deserialize(responseStr);
            TenantContext tenantContext = (TenantContext) httpSession.getAttribute("tenantcontext");
            httpSession.setAttribute("accounts_info_map", accounts);
            // An empty account list is only logged; doFilter later fails when it cannot choose an
            // account.
            if (accounts.isEmpty()) {
                StringBuilder message = new StringBuilder();
                message.append("User ").append(userDetails.getUser_guid());
                message.append(" does not have access to any accounts. ");
                message.append("Request Id - ").append(HttpUtil.getRequestId()).append(".");
                log.error(customLogger.logMsg(tenantContext, message.toString()));
            }
            // The login user id is preferred over the primary email as the identity for the claims
            // token.
            if (!StringUtils.isEmpty(loginUserId)) {
                loginToAccountsAuth(loginUserId, httpSession, request);
            } else {
                loginToAccountsAuth(email, httpSession, request);
            }
            log.info(customLogger.logMsg(
                    ((TenantContext) ((HttpServletRequest)request).getSession().getAttribute("tenantcontext")),
                    "$$$ authenticateAndGetAccountsToken end"));

            return true;

        } catch (OAuthException ex) {

            log.info(customLogger.logMsg(
                    ((TenantContext) ((HttpServletRequest)request).getSession().getAttribute("tenantcontext")),
                    "exception while authenticating "), ex);
            return false;
        } catch (Exception e) {
            log.info(customLogger.logMsg(
                    ((TenantContext) ((HttpServletRequest)request).getSession().getAttribute("tenantcontext")), " "), e);
            throw e;
        }

    }

    /**
     * Signs a GET to the who-am-I URL with the session access token, passes the resulting OAuth
     * header and the given identity (an email or login user id) to AuthTokenHelper, and stores the
     * returned claims token value and its expiry in session.
     */
    private void loginToAccountsAuth(String email, HttpSession httpSession, ServletRequest request) throws Exception {

        OAuthService konyService = AccountsAPIHelper.getOAuthService((String) httpSession.getAttribute("CONSUMER_KEY"),
                (String) httpSession.getAttribute("CONSUMER_SECRET"), (String) httpSession.getAttribute("redirect_url"));
        Token oauth_token = (Token) httpSession.getAttribute("oauth_token");
        String whoamiurl = AccountsAPIHelper.getWhoAmIUrl();
        OAuthRequest whoamirequest = new OAuthRequest(Verb.GET, whoamiurl);
        konyService.signRequest(oauth_token, whoamirequest);
        String whoamiHeader = AccountsAPIHelper.getOAuthHeader(whoamirequest);
        AuthTokenConfiguration accountsToken = authTokenHelper.getAccountsAuthToken(email, whoamiHeader, httpSession);
        // A missing configuration or claims token throws, which callers treat as a failed login.
        if (accountsToken != null && accountsToken.getClaims_token() != null) {
            String accounts_token = accountsToken.getClaims_token().getValue();
            Long exp = accountsToken.getClaims_token().getExp();
            httpSession.setAttribute(ServiceConstants.TOKEN_EXPIRY, exp);
            httpSession.setAttribute("accounts_token", accounts_token);
        } else {
            log.error(customLogger.logMsg(
                    ((TenantContext) ((HttpServletRequest)request).getSession().getAttribute("tenantcontext")),
                    " Accounts auth Token null or empty"));
            throw new Exception("Accounts auth token is null");
        }
    }

    /**
     * Tenant id is derived from the full request URL and stored only on the session's first
     * request.
     */
    private void setIDsInSession(HttpServletRequest httpServletRequest, HttpSession httpSession)
            throws URISyntaxException {
        TenantUtil tenantUtil = new TenantUtil();
        String tenantid = tenantUtil.getTenantId(httpServletRequest.getRequestURL().toString());
        log.debug(customLogger.logMsg(((TenantContext) httpServletRequest.getSession().getAttribute("tenantcontext")), ""));
        if (httpSession.getAttribute("tenant_id") == null) {
            log.debug(customLogger.logMsg(((TenantContext) httpServletRequest.getSession().getAttribute("tenantcontext")),"$$$ Tenant not found in Session,setting in session:"));
            httpSession.setAttribute("tenant_id", tenantid);
        }

    }

    /**
     * Starts login: copies the consumer key and secret from the servlet context into session for
     * later OAuth calls, gets a request token tied to the callback URL, stores it so
     * isAuthenticated can complete the exchange, and redirects to the account UI authorize page.
     */
    public void redirectToAccountsLoginPage(ServletRequest request, ServletResponse response, String CallBackURL, TenantContext tenantContext)
            throws IOException {
        OAuthService konyService;
        HttpSession httpSession = ((HttpServletRequest) request).getSession();
        httpSession.setAttribute("CONSUMER_KEY", ctx.getAttribute("CONSUMER_KEY"));
        httpSession.setAttribute("CONSUMER_SECRET", ctx.getAttribute("CONSUMER_SECRET"));
        konyService = AccountsAPIHelper.getOAuthService((String) httpSession.getAttribute("CONSUMER_KEY"),
                (String) httpSession.getAttribute("CONSUMER_SECRET"), CallBackURL);

        Token requestToken = AccountsAPIHelper.getRequestToken_with_Accounts(konyService);
        httpSession.setAttribute("request_token", requestToken);
        log.debug(customLogger.logMsg(tenantContext,
                "$$$ requestToken:" + requestToken.getToken()));
        // The authorize URL comes from a system property plus the request token; if the property
        // is unset the text "null" begins the URL.
        String authUrl = System.getProperty("KONY_ACCOUNT_UI_BASE_URL") + "/oauth/authorize?oauth_token="
                + requestToken.getToken();
        log.info(customLogger.logMsg(tenantContext, "redirectToAccountsLoginPage: Redirecting to " + authUrl));
        ((HttpServletResponse) response).sendRedirect(authUrl);

    }

    /**
     * Returns the portal base URL with exactly one trailing slash, e.g. a base ending in "//" is
     * reduced to "/".
     */
    private static String getRedirectedUrl(HttpServletRequest httpServletRequest) {

        try {
            String setupBaseurl =
                    StringUtils.stripEnd(APIHelper.getPortalBaseUrl(httpServletRequest), "/")
                            + "/";
            return setupBaseurl;
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);

            // Fallback built from the request as scheme, server name, port and context path plus
            // "/", always including the port.
            String redirectUrl =
                    httpServletRequest.getScheme() + "://" + httpServletRequest.getServerName() + ":"
                            + httpServletRequest.getServerPort() + httpServletRequest.getContextPath()
                            + "/";

            return redirectUrl;
        }
    }

    /**
     * Static and synchronized, so all requests share one lock while updating the session's
     * context. The request id is the current NDC top if present, otherwise the request-id header,
     * otherwise a random UUID, and it is pushed only when newly chosen.
     */
    public static synchronized void setTenantContext(ServletRequest servletRequest) {
        HttpSession httpSession = ((HttpServletRequest) servletRequest).getSession();
        String accountGUID = (String) httpSession.getAttribute("account_guid");
        TenantContext tenantContext = (TenantContext) httpSession.getAttribute("tenantcontext");

        if (tenantContext == null) {
            // The context object is kept in session, so concurrent requests in one session share
            // and overwrite it.
            tenantContext = new TenantContext();
        }

        String globalRequestId = NDC.peek();
        if (StringUtils.isBlank(globalRequestId)) {
            globalRequestId = ((HttpServletRequest) servletRequest).getHeader("X-Kony-RequestId");
            if (StringUtils.isBlank(globalRequestId)) {
                globalRequestId = UUID.randomUUID().toString();
            }
            NDC.push(globalRequestId);
        }

        // Tenant id is the session's account GUID, which is null until an account has been
        // selected.
        tenantContext.setTenantId(accountGUID);
        tenantContext.setBackendRequestId(globalRequestId);
        httpSession.setAttribute("tenantcontext", tenantContext);
    }

    /**
     * Ends a request: adds the request-id header, logs the response line with status 0, and
     * empties this thread's NDC stack so a pooled thread starts the next request without a stale
     * id.
     */
    public static void exitFilter(Log logger, ServletRequest request, ServletResponse response, TenantContext tenantContext) {


        HttpUtil.addRequestIdHeader(response);
        
        logger.info(customLogger.logSentResponse(tenantContext, ((HttpServletRequest) request).getMethod(),
                ((HttpServletRequest) request).getRequestURI(), 0));
        // pop removes the id pushed by setTenantContext; clear and remove then drop anything left
        // and the thread's stack itself.
        NDC.pop();
        NDC.clear();
        NDC.remove();        
    }

    public ServletContext getCtx() {
        return ctx;
    }

    public void setCtx(ServletContext ctx) {
        this.ctx = ctx;
    }

    /**
     * On-premise means the auth tenants base URL system property is absent; it is read on each
     * call.
     */
    public static boolean isOnPremiseSetup() {
        String authBaseURL = System.getProperty("AUTHSVC_TENANTS_BASE_URL");
        return authBaseURL == null;

    }
}
