/*
 * Holds shared header names, content types and property keys for the test utilities, plus helpers
 * that map an endpoint type to its short code, make a fresh test app name and fill "%s"
 * placeholders in order.
 */
package com.wellato.mbaas.test.util;

import com.wellato.sd.entity.EndpointType;

public class PortalTestUtils {

	
	public static final String AUTHORIZATION = "Authorization";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String X_KONY_AUTHORIZATION = "X-Kony-Authorization";
	public static final String KPNS = "kpns";
	public static final String SYNC = "sync";
	public static final String SERVER = "server";
	public static final String APPLICATION_JSON = "application/json";
	public static final String ACCEPT = "Accept";
	public static final String APP_KEY = "key";
	public static final String APP_SECRET = "secret";
	public static final String APP_CONFIG_URL = "appconfigUrl";
	public static final String FILE = "file";
	public static final String INTEGSVC = "integsvc";
	public static final String JSONSERVICEDATA_PROPERTY = "JSONServiceData";
	public static final String XMLSERVICEDATA_PROPERTY = "XMLServiceData";
	public static final String XMLSERVICEPERFDATA_PROPERTY = "XMLForPerfService";
	public static final String XMLSERVICEPERFRESPONSE_PROPERTY = "XMLPerfServiceResponse";	
	public static final String SAPSERVICEDATA_PROPERTY = "SAPServiceData";
	public static final String SOAPSERVICEDATA_PROPERTY = "SOAPServiceData";
	public static final String SFSERVICEDATA_PROPERTY = "SFServiceData";
	public static final String MULESOFTSERVICEDATA_PROPERTY = "MuleSoftServiceData";
	public static final String SFPROVIDER_NAME = "SFProviderName";
	public static final String SAPPROVIDER_NAME = "SAPProviderName";
	public static final String EXPECTED_RESPONSE = "expectedResponse";
	public static final String PUBLISH_FROM_API = "publishUsingRESTAPIs";
	public static final String ACTION = "action";
	public static final String RDBMSSERVICEDATA_PROPERTY = "RdbmsServiceData";
	
	
	/**
	 * Maps each listed endpoint type to its short code, so Salesforce gives "SF" and sky gives
	 * "SAP"; any other constant falls through to null, and a null argument throws
	 * NullPointerException at the switch.
	 */
	public static String getEndpointType(EndpointType type) {
		switch (type) {

		case JSON:
			return "JSON";
		case Salesforce:
			return "SF";
		case SOAP:
			return "SOAP";
		case XML:
			return "XML";
		case Java:
			return "JAVA";
		case sky:
				return "SAP";			
		}
		return null;
	}

	public static String getTestAppName() {
		// The millisecond suffix keeps names apart between calls, but two calls within the same
		// millisecond return the same name.
		return "TestAPP" + System.currentTimeMillis();
	}

	
	/**
	 * Fills placeholders left to right, one value per "%s": with "a=%s b=%s" and {"1","2"} the
	 * result is "a=1 b=2". Extra values are ignored and unfilled placeholders stay. Each value
	 * goes through replaceFirst as a regex replacement, so "$" and "\" in it are read as group
	 * references and escapes.
	 */
	public static String getString(String str, String[] values){
		for (int i = 0; i < values.length; i++) {
			str = str.replaceFirst("%s", values[i]);
		}
		return str;
		
	}
}
