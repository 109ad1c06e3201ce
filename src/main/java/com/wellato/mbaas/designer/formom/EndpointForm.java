/*
 * Base form for a backend endpoint: it holds the name, type, address and encrypt flag, and copies
 * them to and from the Endpoint entity and JSON. Most operation-related methods here are no-ops or
 * return empty or false results. setAddress and isAuthorized share two flags, so host validation
 * runs once per distinct address. validateHost decides whether a URL's host passes: non-private
 * addresses pass, and private, loopback or link-local ones must be white-listed for the session.
 * populateProfileParms copies the common endpoint config and then dispatches to the form class for
 * the endpoint type.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.designer.helper.DesignerLoggerUtil;
import com.wellato.mbaas.designer.helper.IdentityProviderHelper;
import com.wellato.mbaas.portal.filter.RequestFilter;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Service;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONObject;

public class EndpointForm {

	private String name;

	private EndpointType type;

	private String address;

	private boolean encryptSecureInfo;

	protected IdentityProviderHelper identityProviderHelper = new IdentityProviderHelper();

	/**
	 * True once validateHost has run for the current address; setAddress clears it when the
	 * address changes.
	 */
	private boolean validatedAddress;

	/**
	 * Cached result of the last validateHost run; it is meaningful only while validatedAddress is
	 * true.
	 */
	private boolean addressIsValid;

	private SessionState sessionContext;

	public void setSessionContext(SessionState sessionContext) {
		this.sessionContext = sessionContext;
	}

	public SessionState getSessionContext() {
		return sessionContext;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EndpointType getType() {
		return type;
	}

	public void setType(EndpointType type) {
		this.type = type;
	}

	public String getAddress() {
		return address;
	}


	public void setAddress(final String address) {
		if(address != null) {
			if (!address.equalsIgnoreCase(this.address)) {
				validatedAddress = false;
			}
		}	
		
		if(address != null) {
			this.address = address.trim();
		} else {
			this.address = address;
		}
	}

	public boolean isEncryptSecureInfo() {
		return encryptSecureInfo;
	}

	public void setEncryptSecureInfo(boolean encryptSecureInfo) {
		this.encryptSecureInfo = encryptSecureInfo;
	}

	public Endpoint createEndpoint() {
		Endpoint endpoint = new Endpoint();
		endpoint.setName(this.name);
		endpoint.setType(this.type);
		endpoint.setUrl(this.address);
		endpoint.setEncryptSecureInfo(encryptSecureInfo);
		return endpoint;
	}
	
	public void populate(Endpoint endpoint) {
		setName(endpoint.getName());
		setType(endpoint.getType());
		setAddress(endpoint.getUrl());
		setEncryptSecureInfo(endpoint.isEncryptSecureInfo());
	}
	
	/**
	 * Used when no Endpoint entity exists; encryption is set to off.
	 */
	public void populate(String serviceName, EndpointType endpointType, String baseUrl) {
		setName(serviceName);
		setType(endpointType);
		setAddress(baseUrl);
		setEncryptSecureInfo(false);
	}

	public void populateJSON(String appId, JSONObject endpoint, HttpSession httpsession) throws Exception {
		endpoint.put("name", this.name);
		endpoint.put("type", this.type);
		endpoint.put("url", this.address);
		// The config object starts empty at this level.
		JSONObject config = new JSONObject();
		endpoint.put("config", config);
	}

	/**
	 * The default returns null and creates no operation.
	 */
	public Object addOperation(Object operationInformation, String serviceId, HttpSession session) throws Exception {
		return null;
	}

	public void updateOperation(Service service, OperationForm form) {
		ArrayList<ConfigParam> params = service.getServiceConfig()
				.getServiceConfig();
		ConfigParam param;
		param = new ConfigParam();
		param.setName("endpointUrl");
		String url = form.getEndpointAddress();
		String operationPath = form.getOperationPath();
		if (operationPath != null) {
			url += operationPath;
		}
		param.setValue(url);
		params.add(param);
		
		service.setPasswordencrypted(String.valueOf(encryptSecureInfo));
	}


	public void updateEndpointAddressAndOperationPath(String operationURL, OperationForm operationForm) {
		operationForm.setEndpointAddress(operationURL);
	}
	
	public void updateEndpointInfo (String operationURL, OperationForm operationForm) {
		operationForm.setEndpointAddress(operationURL);
	}

	/**
	 * The default result is an empty JSON object.
	 */
	public JSONObject fetchMetadata(JSONObject operation, HttpSession httpSession, String appName) throws CustomException, DataAdapterException, Exception{
		return new JSONObject();
	}

	public void updateOperation(JSONObject operation, OperationForm operationForm) throws URISyntaxException {

	}

	public void handleSave(HttpSession httpSession, String serviceId) throws Exception {

	}

	public void updateEndpointConfig(HttpSession httpSession, String endpointId) throws Exception{

	}


	public String isValid(SessionState sessionContext) {
		// setAddress trims its input, so a whitespace-only address is stored as "" and also fails
		// this check.
		if (StringUtils.isEmpty(this.address)) {
			return "Base URL needs to be specified";
		}
		return null;
	}

	public boolean isAuthorized(SessionState sessionContext) {
		// skip validation if URL is same
		if(validatedAddress == false) {
			addressIsValid = validateHost(sessionContext, this.address, null);
			validatedAddress = true;
		}
		return addressIsValid;
	}

	public static boolean validateHost(SessionState sessionContext, String serviceURI, String requestedHost) {
		String PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		try{

			String host = requestedHost;
			// Consider host from URL if request does not have host
			if(StringUtils.isBlank(requestedHost)) {
				URIBuilder uriBuilder = new URIBuilder(serviceURI);
				host = uriBuilder.getHost();
			}

			// The on-premise bypass comes after host extraction, so an unparseable URL returns
			// false even on premise.
			if(RequestFilter.isOnPremiseSetup()) {
				return true;
			}

			Pattern pattern = Pattern.compile(PATTERN);
			// A URL without a host leaves host null, and Pattern.matcher(null) throws
			// NullPointerException, so the method returns false.
			Matcher matcher = pattern.matcher(host);
			if(!matcher.matches()) {
				// Host is not in IP value format domain name, check the addresses it resolves to
				InetAddress[] addresses;
				try {
					// A name that does not resolve passes.
					addresses = InetAddress.getAllByName(host);
				} catch (UnknownHostException e) {
					return true;
				}
				// Every resolved address must be public or white-listed. A single private,
				// loopback or link-local address without a white-list entry fails the host, for
				// example a name that resolves to 127.0.0.1.
				for (InetAddress address : addresses) {
					if ((address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()) && !AccountsAPIHelper.isWhiteListedIp(sessionContext, address.getHostAddress())) {
						return false;
					}
				}
				return true;
			}else {
				InetAddress ip = Inet4Address.getByName(host);
				boolean privateip=ip.isSiteLocalAddress() || ip.isLoopbackAddress() || ip.isLinkLocalAddress();
				if(privateip) {
					return AccountsAPIHelper.isWhiteListedIp(sessionContext, host);
				}else {
					return true;
				}
			}
		}catch (Exception ex) {
			// Any exception is logged at debug level and falls through to false.
			DesignerLoggerUtil.logDebug(sessionContext, sessionContext.getUsername(), "EndpointForm", "validateHost", "validateHostlnURL", ex);
		}
		return false;
	}


	/**
	 * The defaults report no connection, no login and no reference error.
	 */
	public boolean testConnection(SessionState sessionState) throws DataAdapterException, Exception {
		return false;
	}

	public boolean login() throws DataAdapterException, Exception {
		return false;
	}

	public String validateReference(Object referecesData, String serviceId) throws Exception{
		return null;
	}

	
	public JSONObject populateOperationMeta(OperationForm operationForm){

		JSONObject operationInfoMeta = new JSONObject();
		// A null or blank operation path is written as an empty url.
		operationInfoMeta.put("url", StringUtils.isBlank(operationForm.getOperationPath()) ? "" : operationForm.getOperationPath());

		return operationInfoMeta;
	}

	public JSONObject getEndpointMeta() {
		JSONObject endpointInfoMeta = new JSONObject();
		endpointInfoMeta.put("type", getType().toString());
		endpointInfoMeta.put("url", getAddress());
		return endpointInfoMeta;
	}
	
	
	// To populate profile / configuration parameters added at Endpoint level
	public static void populateProfileParms(Endpoint endpoint, ArrayList<Service> services, JSONObject endpointeJSON, HttpSession session, String appName){ 

		// Creates config when it is absent, so the getJSONObject call below cannot fail on a
		// missing key.
		if(!endpointeJSON.has("config")) {
			endpointeJSON.put("config", new JSONObject());
		}
		JSONObject endpoitnJsonConfig = endpointeJSON.getJSONObject("config");
		Map<String, String> endpointConfig = endpoint.getConfig();

		if(endpoitnJsonConfig.has("ignorehttpproxy")) {
			// getBoolean accepts a JSON boolean or the strings true/false, ignoring case, and
			// throws a JSONException for anything else. The value is stored in the endpoint's
			// config map as "true" or "false".
			endpointConfig.put("ignorehttpproxy", Boolean.toString(endpoitnJsonConfig.getBoolean("ignorehttpproxy")));
		}

		// XML, JSON, SOAP and APIProxy share the REST handling. Types not listed here get only the
		// ignorehttpproxy copy.
		if(endpoint.getType() == EndpointType.XML || endpoint.getType() == EndpointType.JSON 
				|| endpoint.getType() == EndpointType.SOAP || endpoint.getType() == EndpointType.APIProxy) {
			RESTEndpointForm.populateProfileParms(endpoint, services, endpointeJSON);
		}else if(endpoint.getType() == EndpointType.Salesforce) {
			SalesforceEndpointForm.populateProfileParms(endpoint, services, endpointeJSON, session, appName);
		}else if(endpoint.getType() == EndpointType.sky) {
			SAPEndpointForm.populateProfileParms(endpoint, services, endpointeJSON);
		}else if(endpoint.getType() == EndpointType.RDBMS) {
			RDBMSEndpointForm.populateProfileParms(endpoint, services, endpointeJSON);
		}
		
		
	}

}
