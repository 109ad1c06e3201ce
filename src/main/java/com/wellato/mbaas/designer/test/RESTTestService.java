/*
 * Runs a REST operation as a test. The target address is built, a Salesforce access token is
 * fetched when one is needed, endpoint credentials are added to the service config, and the call
 * is handed to ServiceTestUtils with the operation's pass-through flags. Static helpers read the
 * session context that MiddlewareUtil uses for session-sourced params, and add HttpClient proxy
 * routing and credentials to a request.
 */
package com.wellato.mbaas.designer.test;

import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.mbaas.designer.connector.SalesforceAuthentication;
import com.wellato.mbaas.designer.formom.HttpAuthenticationType;
import com.wellato.mbaas.designer.formom.HttpHeader;
import com.wellato.mbaas.designer.formom.RESTEndpointForm;
import com.wellato.mbaas.designer.formom.RESTOperationForm;
import com.wellato.mbaas.designer.formom.SalesforceEndpointForm;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.portal.entity.Proxy;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Service;
import com.konylabs.middleware.common.EncryptDecryptText;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class RESTTestService {
	private static Logger logger = Logger.getLogger(RESTTestService.class);

	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	public static final String ACCEPT_HEADER = "Accept";
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_XML = "application/xml";

	/**
	 * Both the operation and the endpoint cast from it are fixed at construction and read on every
	 * invoke.
	 */
	private RESTOperationForm operation;
	private RESTEndpointForm endpoint;

	public RESTTestService(RESTOperationForm operation) {
		this.operation = operation;
		this.endpoint = (RESTEndpointForm) operation.getEndpoint();

	}

	public JSONObject invoke(SessionState sessionState) throws Exception {
		String endPointAddress = operation.getEndpointAddress();
		String operationPath = operation.getOperationPath();
		HttpHeader authorizationHeader = null;

		if (operationPath != null) {
			// The path is appended with no separator, so any slash has to come from one of the two
			// parts. In this method the combined address is used only in the debug log.
			endPointAddress = endPointAddress + operationPath;
		}

		if (endpoint.getType() == EndpointType.Salesforce) {
			SalesforceEndpointForm endpointForm = (SalesforceEndpointForm) endpoint;
			// Salesforce endpoints that are not set to the login authentication type get a token
			// only when the operation has an Authorization header.
			if (!endpointForm.getAuthenticationServiceType().equals("login")) {
				try {
					authorizationHeader = operation.getHttpHeaders().getRowData("Authorization");
					if (authorizationHeader != null) {

						String authorizationHeaderValue = authorizationHeader.getTestValue();
						if (StringUtils.isBlank(authorizationHeaderValue))
							authorizationHeaderValue = authorizationHeader.getDefaultValue();
						// A login runs only when both the test value and the default value are
						// blank. The token is stored as the header's test value, formatted as
						// "<tokenType> <accessToken>", so later runs with the same form reuse it.
						if (StringUtils.isBlank(authorizationHeaderValue)) {
							endpointForm.doLoginToSalesforce();
							SalesforceAuthentication authentication = endpointForm.getAuthentication();
							authorizationHeader
									.setTestValue(authentication.getTokenType() + " " + authentication.getAccesToken());
						}

					}
				} catch (DataAccessException e) {
					// A failed login is logged with the combined address and then rethrown, so the
					// test stops before any service is built.
					DesignerLoggerUtil.logDebug(sessionState, endPointAddress, "RESTTestService", "invoke",
							"Failed to do login to salesforce", e);
					throw e;
				}
			}
		}

		Service sdService = operation.createService();
		ArrayList<ConfigParam> configParams = sdService.getServiceConfig().getServiceConfig();

		// set the authentication parameters
		if (endpoint.getAuthenticationType() != HttpAuthenticationType.none) {
			ConfigParam userId = new ConfigParam();
			userId.setName("userid");
			userId.setValue(endpoint.getAuthenticationUserID());

			configParams.add(userId);

			ConfigParam password = new ConfigParam();
			password.setName("pwd");
			String passwordValue = endpoint.getAuthenticationPassword();
			// The password is encrypted only when the endpoint asks for secure info to be
			// encrypted; otherwise it is passed as stored.
			if(endpoint.isEncryptSecureInfo()){
				passwordValue = EncryptDecryptText.encryptText(passwordValue);
			}
			password.setValue(passwordValue);

			configParams.add(password);
		}
		// The service runs with the session state and the operation's pass-through choices for
		// inputs, headers and outputs.
		return ServiceTestUtils.invokeServiceTest(sdService, sessionState, operation.getPassThroughForInputs(),
				operation.getPassThroughForHeaders(), operation.getPassThroughForOutputs());
	}

	/**
	 * Returns the session context map, or null if reading it throws.
	 */
	public static HashMap<String, String> getSession(SessionState sessionState) {
		try {
			return sessionState.getContext();
		} catch (Exception e) {
			return null;
		}
	}

	public static void addProxySettings(HttpUriRequest httpMethod, HttpContext httpContext,
			Proxy proxyConfiguration) throws MalformedURLException {
		// Nothing changes unless a proxy is given and reports its details as available.
		if (proxyConfiguration != null) {

			if (proxyConfiguration.isProxyDetailsAvailable()) {
				HttpHost proxy = new HttpHost(proxyConfiguration.getHost(), proxyConfiguration.getPort());
				if ("BasicAuthentication".equalsIgnoreCase(proxyConfiguration.getAuthentication())
						|| "NtlmAuthentication".equalsIgnoreCase(proxyConfiguration.getAuthentication())) {

					// Credentials are added only for basic or NTLM authentication, matched
					// case-insensitively. They are scoped to the proxy's host and port and placed
					// in the context under HttpClient's credentials-provider attribute key.
					CredentialsProvider provider = new BasicCredentialsProvider();
					Credentials proxyCreds = null;
					// NTLM credentials also take the proxy host as the workstation name and the
					// configured NTLM domain.
					if ("NtlmAuthentication".equalsIgnoreCase(proxyConfiguration.getAuthentication())) {
						proxyCreds = new NTCredentials(proxyConfiguration.getUsername(),
								proxyConfiguration.getPassword(), proxyConfiguration.getHost(),
								proxyConfiguration.getNtlmdomain());
					} else {
						proxyCreds = new UsernamePasswordCredentials(proxyConfiguration.getUsername(),
								proxyConfiguration.getPassword());
					}
					provider.setCredentials(new AuthScope(proxyConfiguration.getHost(), proxyConfiguration.getPort()),
							proxyCreds);
					httpContext.setAttribute("http.auth.credentials-provider", provider);

				}

				// The default-proxy route parameter is set whenever proxy details are available,
				// whether or not credentials were added.
				httpMethod.getParams().setParameter("http.route.default-proxy", proxy);

			}
		}
	}
}
