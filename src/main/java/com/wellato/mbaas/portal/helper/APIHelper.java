/*
 * Static helpers that sort request URLs into API and public API calls, take a tenant id out of
 * service URLs, and build portal links and result objects. Tenant extraction uses one of two
 * rules, chosen by RequestFilter.isOnPremiseSetup(): the first host label on cloud setups, or the
 * last path segment on-premise. The manage URL builder feeds the settings, profile, community and
 * cloud link builders. The community and cloud links reuse the host-label rule to swap the first
 * label of the manage host. The settings and profile links switch on the UI_ACCOUNTS_URLS system
 * property, and the class keeps no state beyond its constant strings.
 */
package com.wellato.mbaas.portal.helper;

import com.wellato.mbaas.portal.entity.OperationResultState;
import com.wellato.mbaas.portal.filter.RequestFilter;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

public class APIHelper {
	
	private static Logger logger = Logger.getLogger(APIHelper.class);

	/**
	 * The route segments are joined with SLASH by the matchers below, so changing one changes
	 * which URLs count as API calls.
	 */
	public static final String ROUTE_API = "api";
	public static final String ROUTE_API_VERSION = "v1";
	public static final String ROUTE_ENVIRONMENTS = "environments";
	public static final String ROUTE_PUBLISH = "publish";
	public static final String ROUTE_UNPUBLISH = "unpublish";
	public static final String ROUTE_SERVICES = "services";
	public static final String ROUTE_CLIENTS = "clients";
	public static final String KEY_ACCOUNT_GUID = "account_guid";
	public static final String KEY_ENV_GUID = "env_guid";
	public static final String KEY_APP_ID = "app_id";
	public static final String KEY_PUBLISH_ID = "publish_id";
	public static final String KEY_ACTION = "action";
	
	public static String SLASH = "/";
	
	/**
	 * These hash-fragment paths go after either the manage URL or the caller's context path, e.g.
	 * a context path of /portal gives /portal/#/settings.
	 */
	public static String SETTINGS_PATH = "/#/settings";
	public static String ACCOUNT_PROFILE_PATH = "/#/settings/account-profile";
	public static String PROFILE_PATH = "/#/my_profile";
	

	/**
	 * Verifies if the request is a public API
	 * @param requestUrl
	 * @return
	 */
	public static boolean isPublicAPI(String requestUrl)
	{
		//e.g. /mfservices/api/v1/environments/{env_guid}/publish
		//e.g. /mfservices/api/v1/environments/{env_guid}/unpublish
		return requestUrl.contains(SLASH+ROUTE_API+SLASH+ROUTE_API_VERSION+SLASH+ROUTE_ENVIRONMENTS)
				   && (requestUrl.contains(SLASH+ROUTE_PUBLISH) || requestUrl.contains(SLASH+ROUTE_UNPUBLISH));
	}
	
	

	/**
	 * Verifies if the request is a API
	 * @param requestUrl
	 * @return
	 */
	public static boolean isAPI(String requestUrl)
	{
		// This is a substring match anywhere in the URL, so any URL holding an /api/ segment
		// qualifies, and a null URL throws NullPointerException.
		return requestUrl.contains(SLASH+ROUTE_API+SLASH);
	}
	
	/**
	 * Helps to find the tenant id for cloud.
	 * Note :
	 * The tenant id is the first label of the URL's host;
	 * for localhost the host itself is returned.
	 * 
	 * @param url
	 * @return
	 */
	public static String getTenantIdForCloud(String url) {
		try {
			URI uri = new URI(url);
			String host = uri.getHost();
			if(host.equalsIgnoreCase("localhost"))
				return host;
			int subDomainIndex = host.indexOf(".");
			String subdomain = host.substring(0, subDomainIndex);
			return subdomain;
		} catch (URISyntaxException e) {
			logger.error(e.getMessage(), e);
		}
		catch (Exception e) {
			logger.error("Error while parsing url: " + url, e);
		}
		return null;
	}
	
	/**
	 * Note : 
	 * URL is of the pattern 
	 * http://localhost:8181/auth27-services/sample
	 * http://localhost:8181/authorize
	 * http://sample:8080
	 * http://localhost:8080
	 * @param url
	 * @return
	 */
	public static String getTenantIdOnpremise(String url) {
		try {
			url = StringUtils.stripEnd(url, SLASH);
			URI uri = new URI(url);
			String path = uri.getPath();	 
			int tenantIndex = path.lastIndexOf(SLASH);
			String tenant = path.substring(tenantIndex + 1);
			return tenant;
		} catch (URISyntaxException e) {
			logger.error(e.getMessage(),e);
		}
		return null;
	}
	
	public String getAuthServiceTenantIdFromAuthUrl(String url) {
		// Cloud setups read the tenant from the host's first label, and on-premise setups read it
		// from the last path segment.
		if(!RequestFilter.isOnPremiseSetup())
			return getTenantIdForCloud(url);
		return getTenantIdOnpremise(url);
	}
	
	public static String getWorkspaceServiceTenantIdFromWorkspaceUrl(String url)
	{
		if(!RequestFilter.isOnPremiseSetup())
			return getTenantIdForCloud(url);
		return getTenantIdOnpremise(url);
	}

	/**
	 * Helps to get the name of the provider from which JWT token generated.
	 * The name is taken as the last path segment of the 'selflink' URL.
	 * @param providerSelfLinkUrl
	 * @return
	 */
	public static String extractProviderName(String providerSelfLinkUrl) {
		if(providerSelfLinkUrl==null) {
			return null;
		}
		providerSelfLinkUrl = StringUtils.stripEnd(providerSelfLinkUrl, SLASH);
		String[] urlParts = providerSelfLinkUrl.split(SLASH);
		int length = urlParts.length;
		return urlParts[length-1];

	}
	
	public static String getManageUrl(String hosturl){
		return getManageUrl(hosturl, true);
	}
	
	public static String getManageUrl(String hosturl, boolean isHttpsEnabled){
		// The one-argument overload always passes true, so it yields https.
		String scheme = isHttpsEnabled ? "https://":"http://"; 
		// Only these manage hosts are kept as given. Any other host, localhost included, falls
		// back to the dev manage host.
		if(hosturl.equals("manage.dev.portal.example") || hosturl.equals("manage.sit.portal.example") || hosturl.equals("manage.sit2.portal.example") || hosturl.equals("manage.qa.portal.example") || hosturl.equals("manage.stg.portal.example") || hosturl.equals("manage.portal.example")) { 
			return (scheme+hosturl);
		}else{
			return (scheme+"manage.dev.portal.example");
		}		
	}
	
	/**
	 * The result is marked failed, headed Error, and carries the message as its detail.
	 * getSuccessState builds the same shape marked successful.
	 */
	public static OperationResultState getErrorState(String message){
		OperationResultState state = new OperationResultState();
		state.setSuccess(false);
		state.setHeading("Error");
		state.setDetailedMessage(message);
		return state;
	}
	
	public static OperationResultState getSuccessState(String message){
		OperationResultState state = new OperationResultState();
		state.setSuccess(true);
		state.setHeading("Success");
		state.setDetailedMessage(message);
		return state;
	}

	public static String getManageSettingsUrl(String hosturl, String contextPath){
		// Boolean.getBoolean reads the JVM system property UI_ACCOUNTS_URLS and is true only when
		// it equals true, ignoring case. Otherwise the link stays relative to the context path.
		if(Boolean.getBoolean("UI_ACCOUNTS_URLS")){
			return getManageUrl(hosturl)+SETTINGS_PATH;
		}else{
			return contextPath+SETTINGS_PATH;
		}
	}
	
	public static String getManageAccountProfileUrl(String hosturl, String contextPath){
		if(Boolean.getBoolean("UI_ACCOUNTS_URLS")){
			return getManageUrl(hosturl)+ACCOUNT_PROFILE_PATH;
		}else{
			return contextPath+ACCOUNT_PROFILE_PATH;
		}
	}

	public static String getManageProfileUrl(String hosturl, String contextPath){
		if(Boolean.getBoolean("UI_ACCOUNTS_URLS")){
			return getManageUrl(hosturl)+PROFILE_PATH;
		}else{
			return contextPath+PROFILE_PATH;
		}
	}
	
	public static String getCommunityForumsUrl(String hosturl)
	{	
		String communityUrl = null;
		String manageUrl = getManageUrl(hosturl,false);
		String tenant = getTenantIdForCloud(manageUrl);
		communityUrl = manageUrl.replace(tenant, "community");
		return communityUrl;
	}

	public static String getCloudPortalUrl(String hosturl)
	{
		String cloudPortalUrl = null;
		String manageUrl = getManageUrl(hosturl,false);
		String tenant = getTenantIdForCloud(manageUrl);
		cloudPortalUrl = manageUrl.replace(tenant, "cloud");		
		return cloudPortalUrl;
	}
	
	public static String getPortalBaseUrl(HttpServletRequest request) throws URISyntaxException
	{
		URIBuilder builder = new URIBuilder();
		// The builder starts from the scheme, host, port and context path the servlet container
		// saw for this request.
		builder.setScheme(request.getScheme()).setHost(request.getServerName()).setPort(request.getServerPort())
				.setPath(request.getContextPath());
		if (!RequestFilter.isOnPremiseSetup()) {
			// On cloud setups the scheme and port come from the WAAS_BASE_URL system property,
			// while host and context path stay those of the request. A base URL without a port
			// gives -1, which URIBuilder leaves out of the built URL.
			String wsBaseURL = System.getProperty("WAAS_BASE_URL");
			URI wsBaseUri = new URI(wsBaseURL);
			builder.setScheme(wsBaseUri.getScheme());
			builder.setPort(wsBaseUri.getPort());
		}
		String baseUrl = builder.build().toString();
		return baseUrl;
	}
	
}
