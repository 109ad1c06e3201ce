/*
 * Helpers for the service test: they map a service type to a new middleware connector, copy
 * parameter values between the designer session map from RESTTestService and the middleware
 * session or result, attach application metadata and request IDs, and set proxy options.
 * ServiceTestUtils.invokeServiceTest calls them in order: input map, session copy in, connector,
 * metadata, proxy, then output copy.
 */
package com.wellato.mbaas.designer.test;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.InputParam;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.portal.entity.Proxy;
import com.wellato.sd.entity.Param;
import com.konylabs.middleware.connectors.CompositeConnector;
import com.konylabs.middleware.connectors.Connector;
import com.konylabs.middleware.connectors.JavaConnector;
import com.konylabs.middleware.connectors.LoopingConnector;
import com.konylabs.middleware.connectors.ProxyUtil;
import com.konylabs.middleware.connectors.apiproxy.APIProxyConnector;
import com.konylabs.middleware.connectors.dataadapter.DataAdapterConnector;
import com.konylabs.middleware.connectors.json.JsonConnector;
import com.konylabs.middleware.connectors.soappackets.WebserviceSoapConnector;
import com.konylabs.middleware.connectors.xml.PlainXMLConnector;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.registry.impl.ApplicationMetadata;
import com.konylabs.middleware.registry.impl.ServiceMetadata;
import com.konylabs.middleware.registry.vo.Service;
import com.konylabs.middleware.session.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Contains helper methods for Service Test
 *
 */
public class TestServiceHelper {

	/**
	 * Each call returns a new connector instance. Names match ignoring case, and a blank or
	 * unrecognised type throws CustomException with code 1.
	 */
	public static Connector getConnector(String serviceType)
			throws CustomException {
		Object o = null;
		if (StringUtils.isNotBlank(serviceType)) {
			if (serviceType.equalsIgnoreCase("soapserviceConnector")) {
				o = new WebserviceSoapConnector();
			}
			if (serviceType.equalsIgnoreCase("jsonConnector")) {
				o = new JsonConnector();
			}
			if (serviceType.equalsIgnoreCase("plainxmlserviceConnector")) {
				o = new PlainXMLConnector();
			}
			if (serviceType.equalsIgnoreCase("CompositeConnector")) {
				o = new CompositeConnector();
			}
			if (serviceType.equalsIgnoreCase("LoopingConnector")) {
				o = new LoopingConnector();
			}
			if (serviceType.equalsIgnoreCase("dataAdapterConnector")) {
				o = new DataAdapterConnector();
			}
			if (serviceType.equalsIgnoreCase("javaConnector")) {
				o = new JavaConnector();
			}
			if (serviceType.equalsIgnoreCase("APIProxyConnector")) {
				o = new APIProxyConnector();
			}
		}
		if (o == null) {
			throw new CustomException("Unknown service type : " + serviceType,
					1);
		}
		return (Connector) o;
	}

	/**
	 * map input params to session
	 *
	 * @param sessionMW
	 * @param sessionState
	 * @param paramList
	 */
	public static void setParamsInMWSession(Session sessionMW,
			SessionState sessionState, ArrayList<Param> paramList) {
		// Only params whose source equals InputParam.scopes[1] and whose name is in the designer
		// session map are copied; the rest never reach the middleware session.
		HashMap<String, String> sessionMap = RESTTestService
				.getSession(sessionState);
		for (Param param : paramList) {
			String paramName = param.getName();
			if (param.getSource().equals(InputParam.scopes[1]) && sessionMap.containsKey(paramName)) {
				sessionMW.setAttribute(paramName, sessionMap.get(paramName));
			}
		}
	}

	/**
	 * map output params from session
	 *
	 * @param sessionMW
	 * @param sessionState
	 * @param paramList
	 */
	public static void getParamsFromMWSession(Session sessionMW,
			SessionState sessionState, ArrayList<Param> paramList) {
		for (Param param : paramList) {
			String paramName = param.getName();
			// Copies only params targeting InputParam.scopes[1] that the middleware session holds
			// with a non-null value, stored as the value's toString in the map returned by
			// RESTTestService.getSession.
			if (param.getTarget().equals(InputParam.scopes[1]) && sessionMW.containsKey(paramName)) {
				Object value = sessionMW.getAttribute(paramName);
				if (value == null) {
					continue;
				}
				RESTTestService
						.getSession(sessionState).put(paramName,
								value.toString());
			}
		}
	}

	/**
	 * map output params from the result to session for Json services
	 *
	 * @param sessionState
	 * @param result
	 * @param paramList
	 */
	public static void setParamsInSessionForJSON(SessionState sessionState,
			Result result, ArrayList<Param> paramList) {
		Map<String, com.konylabs.middleware.dataobject.Param> mwParamList = result.getParamsMap();
		for (Param param : paramList) {
			String paramName = param.getName();
			// Values come straight from the connector Result rather than the middleware session,
			// and names absent from the result are skipped.
			if (param.getTarget().equals(InputParam.scopes[1])) {
				com.konylabs.middleware.dataobject.Param mwParam = mwParamList.get(paramName);
				// skip params missing from the response
				if (mwParam == null) {
					continue;
				}
				RESTTestService
						.getSession(sessionState).put(paramName,
								mwParam.getValue());
			}
		}
	}

	public static void setServiceMetadata(Service mwService,
			com.wellato.sd.entity.Service sdService) {
		ApplicationMetadata appMetaData = new ApplicationMetadata();
		// The endpoint serves as the application ID, and the metadata is stored under
		// serviceMetadataKey in the service's custom object map.
		appMetaData.setAppId(sdService.getEndpoint());
		ServiceMetadata serviceMetadata = new ServiceMetadata(appMetaData);
		mwService.getCustomObjMap().put("serviceMetadataKey", serviceMetadata);
	}

	public static void populateInputMap(com.wellato.sd.entity.Service service,
			Map<String, Object> inputMap) {
		// Overwrites any appID or serviceID already in the map.
		inputMap.put("appID", service.getEndpoint());
		inputMap.put("serviceID", service.getId());
	}

	public static void setProxySettings(Proxy proxyConfiguration) {
		// A null configuration or one without proxy details leaves ProxyUtil unchanged, so earlier
		// settings persist.
		if (proxyConfiguration != null
				&& proxyConfiguration.isProxyDetailsAvailable()) {
			// The mode is NTLM only when authentication is exactly NtlmAuthentication, otherwise
			// Basic. The NTLM domain is written only in the NTLM case, so a domain from an earlier
			// NTLM setup stays set.
			if ("NtlmAuthentication".equals(proxyConfiguration.getAuthentication())) {
				ProxyUtil.PROXY_NTLM_DOMAIN_VALUE = proxyConfiguration
						.getNtlmdomain();
				ProxyUtil.PROXY_AUTHENTICATION_MODE_VALUE = "NTLM";
			} else {
				ProxyUtil.PROXY_AUTHENTICATION_MODE_VALUE = "Basic";
			}
			// These static fields are shared across the JVM, and the int port is stored as text,
			// so 8080 becomes "8080".
			ProxyUtil.PROXY_HOST = proxyConfiguration.getHost();
			ProxyUtil.PROXY_PORT = Integer.toString(proxyConfiguration
					.getPort());
			ProxyUtil.PROXY_USERID = proxyConfiguration.getUsername();
			ProxyUtil.PROXY_PWD = proxyConfiguration.getPassword();
		}
	}

}
