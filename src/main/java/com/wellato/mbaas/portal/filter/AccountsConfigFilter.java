package com.wellato.mbaas.portal.filter;

import com.wellato.mbaas.designer.helper.ServicesHelper;
import com.wellato.mbaas.portal.util.HttpUtil;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Until accounts config is available, requests are forwarded to the setup pages. Once the config
 * is fetched, it is stored in system properties and servlet context attributes, and later requests
 * pass straight through.
 */
public class AccountsConfigFilter extends GenericFilterBean {

	private static final Logger logger = Logger.getLogger(AccountsConfigFilter.class);

	/**
	 * Any value of this system property marks setup as done. The value itself is never read.
	 */
	protected static final String CONSOLE_CONFIG_SETUP_DONE = "CONSOLE_CONFIG_SETUP_DONE";
	protected static final String ENABLE_CONSOLE_CONFIG_FILTER = "ENABLE_CONSOLE_CONFIG_FILTER";

	// These should match with the config names sent by the accounts service.
	public static final String ACCOUNT_API_URL = "accounts_api_url";
	public static final String ACCOUNT_AUTH_URL = "accounts_auth_url";
	public static final String TENANT_AUTH_URL = "tenant_auth_url";
	public static final String PORTAL_CONSUMER_KEY = "portal_consumer_key";
	public static final String PORTAL_CONSUMER_SECRET = "portal_consumer_secret";
	public static final String WAAS_BASE_URL = "waas_base_url";

	private ServicesHelper servicesHelper = new ServicesHelper();

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		HttpSession httpSession = httpRequest.getSession();

		boolean applyFilter = isFilterApplicable(httpRequest);

		// If the filter is disabled or setup is done then do nothing.
		if (!applyFilter) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		// Only requests the filter applies to get a tenant context here; skipped requests pass
		// through without one.
		RequestFilter.setTenantContext(servletRequest);
		try {
			boolean accountConfigDone = fetchAndSetAccountConfig(httpRequest, getServletContext());

			// If account config is present, then it means setup is done. Proceed
			// with the user's request
			if (accountConfigDone) {
				filterChain.doFilter(servletRequest, servletResponse);
				return;
			}

			// If setup is not done, then serve the setup pages (onebox if
			// auto-registration is enabled, otherwise plain setup).
			PortalLoggerUtil.log(null, "Accounts config setup not done, redirecting user to setup page", logger,
					Level.INFO, httpSession);

			// Boolean.getBoolean is true only when the system property equals "true", ignoring
			// case. If it is unset, the plain setup page is served.
			if (Boolean.getBoolean("KONY_ONEBOX_AUTO_REG_BY_INSTALLER")) {
				servletRequest.getRequestDispatcher("/accounts/config/autoReg").forward(servletRequest,
						servletResponse);
			} else {
				servletRequest.getRequestDispatcher("/accounts/config/").forward(servletRequest, servletResponse);
			}
			return;
		} catch (Exception e) {
			PortalLoggerUtil.log(null, "Failed to set environment variables", logger, Level.ERROR, httpSession, e);
			// Every failure is logged first. Runtime exceptions are rethrown as they are, and
			// checked ones are wrapped so doFilter's declared exceptions still hold.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		}
	}

	public boolean isFilterApplicable(HttpServletRequest httpRequest) {
		// If param 'ENABLE_CONSOLE_CONFIG_FILTER' is not set, then consider it to be set as true
		// Check if filter should be applied
		String configParameterValue = System.getProperty(ENABLE_CONSOLE_CONFIG_FILTER);

		// If the property is unset, the filter is enabled. Any value other than "true" (ignoring
		// case) disables it.
		boolean onPremiseFilterEnabled = configParameterValue == null ? true
				: Boolean.parseBoolean(configParameterValue);
		if (!onPremiseFilterEnabled) {
			return false;
		}

		// Check if accounts config setup has been done already
		String configSetupDone = System.getProperty(CONSOLE_CONFIG_SETUP_DONE);
		if (configSetupDone != null) {
			return false;
		}

		// Setup resources are always served without the filter.
		String contextPath = httpRequest.getContextPath();
		String requestURI = httpRequest.getRequestURI();
		// consider resource url as 'resources/xyz'
		String resourceUrl = StringUtils.stripStart(requestURI, contextPath);
		if (resourceUrl.startsWith("resources/Angular/projects/setup")
				|| resourceUrl.startsWith("resources/Angular/projects/onebox")|| resourceUrl.startsWith("resources/css/")
				|| resourceUrl.startsWith("resources/images/") || resourceUrl.startsWith("resources/js/")
				|| resourceUrl.startsWith("health_check")) {
			return false;
		}
		return true;
	}

	public boolean fetchAndSetAccountConfig(HttpServletRequest httpRequest, ServletContext servletContext)
			throws Exception {
		String requestURI = httpRequest.getRequestURI();
		// Exclude resource from URL like console/resources/xyz.
		String publicUrl = httpRequest.getRequestURL().toString().replace(requestURI, "");
		String path = "accounts/api/v1_0/accounts/config";
		String accountsConfigURL = HttpUtil.joinUrl(publicUrl, path);

		HttpResponse httpResponse = servicesHelper.getResponse(accountsConfigURL, null);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		String response = servicesHelper.getResponseContents(httpResponse);

		if (statusCode != 200) {
			// A 412 means setup is not done. Any other non-200 status throws, and doFilter then
			// logs it and rethrows it.
			if (statusCode == 412) {
				// Setup is not done yet.
				return false;
			}

			String message = "GET on " + accountsConfigURL + " failed with " + statusCode + ". Details - " + response;
			throw new RuntimeException(message);
		}

		// If account config is 200 then only we need to proceed
		JSONObject responseObj = new JSONObject(response);
		System.setProperty("KONY_ACCOUNT_API_BASE_URL", responseObj.getString(ACCOUNT_API_URL));
		System.setProperty("KONY_ACCOUNT_UI_BASE_URL", responseObj.getString(ACCOUNT_AUTH_URL));

		System.setProperty("ACCOUNTS_AUTH_URL", responseObj.getString(ACCOUNT_AUTH_URL));
		System.setProperty("TRUST_AUTH_URL", responseObj.getString(TENANT_AUTH_URL));
		System.setProperty("WAAS_BASE_URL", responseObj.getString(WAAS_BASE_URL));

		servletContext.setAttribute("CONSUMER_KEY", responseObj.getString(PORTAL_CONSUMER_KEY));
		servletContext.setAttribute("CONSUMER_SECRET", responseObj.getString(PORTAL_CONSUMER_SECRET));
		// This is set last, so the flag only exists once every value above was stored. After that,
		// isFilterApplicable skips the filter for all requests.
		System.setProperty(CONSOLE_CONFIG_SETUP_DONE, "true");

		return true;
	}
}
