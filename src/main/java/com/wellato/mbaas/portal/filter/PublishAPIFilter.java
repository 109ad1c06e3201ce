/*
 * Servlet filter that, for public API requests whose session has no environment map yet, checks a
 * publish request and builds the session context it needs from the authorization header before
 * passing the request on. doFilter calls isFilterApplicable, then handleRequest, which rejects
 * requests that carry publish_id or lack the auth header or account_guid. It then calls
 * fillSessionWithContextRequiredForPublish, which stores the tokens, finds the matching account
 * and its URLs, takes the environment GUID from the URL tail and fetches that environment. On
 * failure or exception, the session attributes written so far are removed. Rejected requests get
 * an error response and the chain is not continued.
 */
package com.wellato.mbaas.portal.filter;

import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper;
import com.wellato.mbaas.portal.entity.Account;
import com.wellato.mbaas.portal.entity.TenantContext;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.util.ResultCode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.GenericFilterBean;

public class PublishAPIFilter extends GenericFilterBean {
    private RequestFilter requestFilter = new RequestFilter();
    private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
    private ServicesHelper servicesHelper = new ServicesHelper();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpSession httpSession = httpServletRequest.getSession();
        // Read once up front so the catch block can still pass the tenant context to the error
        // response when handleRequest throws.
        TenantContext tenantContext = (TenantContext) httpSession.getAttribute("tenantcontext");
        try {
            boolean filterApplicable = isFilterApplicable(httpServletRequest, response);
            if(!filterApplicable) {
                filterChain.doFilter(request, response);
                return;
            }
            boolean isValid = handleRequest(httpServletRequest, response);
            if(!isValid) {
                // handleRequest has already written the error details into the response, so only
                // exitFilter is called here.
                RequestFilter.exitFilter(logger, httpServletRequest, response, tenantContext);
                return;
            }
            filterChain.doFilter(request, response);
            return;
        }
        catch(Exception e) {
            // Any exception, including one rethrown by handleRequest after session cleanup,
            // becomes a 500 INTERNAL_ERROR response.
            requestFilter.addErrorDetailsToResponse(response,
                ResultCode.INTERNAL_ERROR, HttpStatus.INTERNAL_SERVER_ERROR, tenantContext);
            RequestFilter.exitFilter(logger, httpServletRequest, response, tenantContext);
            return;
        }
    }

    public boolean isFilterApplicable(HttpServletRequest httpServletRequest, ServletResponse response) {
        String requestUrl = httpServletRequest.getRequestURI();
        if(!APIHelper.isPublicAPI(requestUrl)) {
            return false;
        }
        HttpSession httpSession = httpServletRequest.getSession();
        // A session that already holds environments_map is treated as already set up and passes
        // through untouched; this is why clearPartialContextCreated must also remove that key
        // after a failed setup.
        if(httpSession.getAttribute("environments_map") != null) {
            return false;
        }
        return true;
    }

   public boolean handleRequest(HttpServletRequest httpServletRequest, ServletResponse response) throws Exception {
       HttpSession httpSession = httpServletRequest.getSession();
       TenantContext tenantContext = (TenantContext) httpSession.getAttribute("tenantcontext");
       String publishId = httpServletRequest.getParameter("publish_id");
       // A request that names a publish_id is refused with 400 ILLEGAL_OPERATION; the checks run
       // in a fixed order, so only the first failing one is reported.
       if(StringUtils.isNotBlank(publishId)) {
           requestFilter.addErrorDetailsToResponse(response,
               ResultCode.ILLEGAL_OPERATION, HttpStatus.BAD_REQUEST, tenantContext);
           return false;
       }
       // This header value is later stored as both the accounts token and the claims token and is
       // sent to the accounts API.
       String authHeader = httpServletRequest.getHeader("X-Kony-Authorization");
       if(StringUtils.isBlank(authHeader)) {
           requestFilter.addErrorDetailsToResponse(response,
               ResultCode.UNAUTHORIZED, HttpStatus.UNAUTHORIZED, tenantContext);
           return false;
       }
       String accountGuid = httpServletRequest.getParameter("account_guid");
       if(StringUtils.isBlank(accountGuid)) {
           requestFilter.addErrorDetailsToResponse(response,
               ResultCode.INVALID_ACCOUNT, HttpStatus.UNAUTHORIZED, tenantContext);
           return false;
       }
       boolean success;
       try {
           success = fillSessionWithContextRequiredForPublish(httpServletRequest, authHeader, accountGuid);
       } catch(Exception e) {
           // Removes any attributes written before the exception, then rethrows so doFilter
           // reports a 500.
           clearPartialContextCreated(httpServletRequest);
           throw e;
       }
       if(!success) {
           clearPartialContextCreated(httpServletRequest);
           requestFilter.addErrorDetailsToResponse(response,
               ResultCode.INTERNAL_ERROR, HttpStatus.INTERNAL_SERVER_ERROR, tenantContext);
           return false;
       }
       return true;
   }

   private void clearPartialContextCreated(HttpServletRequest httpServletRequest) {
       // getSession(false) avoids creating a new session just to clear it.
       HttpSession httpSession = httpServletRequest.getSession(false);
       if(httpSession != null) {
           httpSession.removeAttribute("authService_url");
           httpSession.removeAttribute("accounts_token");
           httpSession.removeAttribute("account_guid");
           httpSession.removeAttribute("accounts_info_map");
           httpSession.removeAttribute("workspace_url");
           httpSession.removeAttribute("workspaceId");
           httpSession.removeAttribute("environments_map");
           httpSession.removeAttribute("env_guid");
           httpSession.removeAttribute("claims_token");
       }
   }

    private boolean fillSessionWithContextRequiredForPublish(HttpServletRequest httpServletRequest,
            String authHeader, String accountGuid) throws IllegalStateException, IOException, URISyntaxException {
        HttpSession httpSession = httpServletRequest.getSession();
        // The tokens are written before the account lookup, so a failed lookup leaves them behind
        // until handleRequest clears them.
        httpSession.setAttribute("accounts_token", authHeader);
        httpSession.setAttribute("claims_token", authHeader);
        boolean success = setAccountInformationInSession(httpSession, authHeader, accountGuid);
        if(!success) {
            return success;
        }
        // The environment steps run only once the account has been found and its workspace ID
        // resolved.
        String environmentGuid = getEnvironmentGuid(httpServletRequest);
        setEnvironmentInformationInSession(httpSession, authHeader, environmentGuid);
        servicesHelper.setSessionState(httpSession);
        return true;
    }

    // The environment GUID is the last path segment before the publish/unpublish suffix
    private String getEnvironmentGuid(HttpServletRequest httpServletRequest) {
        String requestUrl = httpServletRequest.getRequestURL().toString();
        requestUrl = StringUtils.stripEnd(requestUrl, "/");
        requestUrl = StringUtils.removeEnd(requestUrl, "unpublish");
        requestUrl = StringUtils.removeEnd(requestUrl, "publish");
        requestUrl = StringUtils.stripEnd(requestUrl, "/");
        String[] tokens = StringUtils.split(requestUrl, "/");
        return tokens[tokens.length - 1];
    }

    private void setEnvironmentInformationInSession(HttpSession httpSession, String authHeader,
            String environmentGuid) throws IllegalStateException, IOException {
        // The fetched environment JSON is stored in a map keyed by its GUID; once environments_map
        // is set, isFilterApplicable skips this session.
        JSONObject environment = accountsAPIHelper.getEnvironment(authHeader, environmentGuid, null);
        HashMap<String, JSONObject> envGuidMap = new HashMap<String, JSONObject>();
        envGuidMap.put(environmentGuid, environment);
        httpSession.setAttribute("environments_map", envGuidMap);
        httpSession.setAttribute("env_guid", environmentGuid);
    }

    private boolean setAccountInformationInSession(HttpSession httpSession, String authHeader,
        String accountGuid) throws IllegalStateException, IOException, URISyntaxException {
        ArrayList<Account> accounts = accountsAPIHelper.getAccounts(authHeader, null);
        // An empty account list for the token is reported as a failure, and handleRequest answers
        // with INTERNAL_ERROR.
        if(accounts.size() == 0) {
            logger.error("Error fetching details of Account [" + accountGuid + "] of User");
            return false;
        }
        Account currentAccount = null;
        for(Account account : accounts) {
            String accountGuidFromAccount = account.getAccount_guid();
            if(!accountGuidFromAccount.equals(accountGuid)) {
                continue;
            }
            currentAccount = account;
            httpSession.setAttribute("account_guid", currentAccount.getAccount_guid());
            // accounts_info_map receives a new list holding only the matched account, not the full
            // list returned for the user.
            accounts = new ArrayList<Account>();
            accounts.add(currentAccount);
            httpSession.setAttribute("accounts_info_map", accounts);
            break;
        }
        if(currentAccount == null) {
            logger.error("Account [" + accountGuid + "] is not found in Accounts of the User");
            return false;
        }
        String authUrl = currentAccount.getAuth_url();
        String workspaceUrl = currentAccount.getWorkspace_url();
        // Only outside an on-premise setup are both URLs passed through the RequestFilter
        // adjustments.
        if(!RequestFilter.isOnPremiseSetup()) {
            authUrl = RequestFilter.handleLocalBoxInCloudScenarioForAuthServiceUrl(authUrl);
            workspaceUrl = RequestFilter.handleLocalBoxInCloudScenarioForWorkspaceServiceUrl(httpSession, workspaceUrl);
        }
        String workspaceId = APIHelper.getWorkspaceServiceTenantIdFromWorkspaceUrl(workspaceUrl);
        // A workspace URL from which no tenant ID can be taken fails the setup before any URL
        // attributes are stored.
        if(workspaceId == null) {
            logger.error("Workspace ID [" + workspaceId + "] is null for Workspace URL [" +workspaceUrl + "]");
            return false;
        }
        if(workspaceUrl.endsWith("/")) {
            workspaceUrl = workspaceUrl.substring(0, workspaceUrl.length()-1);
        }
        workspaceUrl = (workspaceUrl + "/api/v1/ws/" + workspaceId);
        httpSession.setAttribute("workspace_url", workspaceUrl);
        httpSession.setAttribute("authService_url", authUrl);
        httpSession.setAttribute("workspaceId", workspaceId);
        return true;
    }
}
