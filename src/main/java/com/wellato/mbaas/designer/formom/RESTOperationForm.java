/*
 * Holds the settings of an HTTP-based operation in the designer and converts them in both
 * directions. createService writes them into a Service model as named config params, a "message"
 * template param and header data, and populate(Service) reads the same names back.
 * populateOperationJSON and populate(JSONObject) make the same round trip through a JSON object,
 * keeping most values under "operationconfig". Each override calls its superclass method first and
 * then adds or reads the REST-specific parts. The header rows live in one shared HttpHeadersForm
 * that all four conversions write to or read from.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.mbaas.designer.test.RESTTestService;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Param;
import com.wellato.sd.entity.Service;
import com.wellato.sd.entity.ServiceInput;
import com.wellato.sd.entity.TemplateParam;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RESTOperationForm extends OperationForm {
	
	private String timeOut = null;
	/**
	 * Defaults to index 0, "UTF-8". Both populate methods fall back to the same entry when no
	 * usable encoding is stored.
	 */
	private String responseEncoding = responseEncodingList[0];
	private String requestTemplate = null;
	/**
	 * Defaults to GET; the constructor switches it to POST for SOAP endpoints.
	 */
	private String httpMethod = httpVerbList[0];
	private String soapVersion;
	private String soapAction;
	private String dataObjectName;
	private String libraryName;
	private String version;
	/**
	 * Created once in the constructor and never replaced, so the populate methods fill this same
	 * object in place.
	 */
	private HttpHeadersForm httpHeaders;
	private String queryParameters;
	private boolean encryptPassword;
	/**
	 * Stored under the config name "isembedxmlpresent" in the Service model but under
	 * "decodeResponseBody" in the JSON form.
	 */
	private boolean decodeResponseBody;
	private boolean passThroughForHeaders;
	private boolean passThroughForInputs = false;
	private boolean passThroughForOutputs = false;
	/**
	 * Stored as "includecookies" in both models; createService writes it only when it is not
	 * blank.
	 */
	private String enterpriseCookie;
	
	/**
	 * Order matters: index 0 is the default encoding used by the field initializer and by both
	 * populate methods.
	 */
	public static final String responseEncodingList[] =  {
	    "UTF-8", /* Unicode mapped characters from U+00000000 to U+0000007F using one byte, 
	                Unicode mapped characters from U+00000080 to U+000007FF using two bytes, 
	                Unicode mapped characters from U+00000800 to U+0000FFFF using three bytes, 
	                Unicode mapped characters from U+00010000 to U+001FFFFF using four bytes */
	    "ISO-8859-1",/* ISO Latin Alphabet No. 1 (ISO-LATIN-1).
	                    Unicode mapped characters U+0000..U+00FF */
	    "US-ASCII",  /* Seven-bit ASCII, a.k.a. ISO646-US, a.k.a. the Basic Latin block of the Unicode */
	    
	    "UTF-16",    /* Sixteen-bit Unicode Transformation Format, big-endian byte order, with byte-order 
	                    mark */
	    "UTF-16BE",  /* Sixteen-bit Unicode Transformation Format, big-endian byte order, without byte-order 
	                    mark */
	    "UTF-16LE",  /* Sixteen-bit Unicode Transformation Format, little-endian byte order, without byte-order 
	                    mark */

	    "Windows-1250", /* MS Windows Eastern Europe */
	    "Windows-1251", /* MS Windows Cyrillic */
	    "Windows-1252", /* MS Windows Latin-1 */
	    "Windows-1253", /* MS Windows Greek */
	    "Windows-1254", /* MS Windows Turkish */
	    "Windows-1255", /* MS Windows Hebrew */
	    "Windows-1256", /* MS Windows Arabic */
	    "Windows-1257", /* MS Windows Baltic, Central European, Latin-1 Supplement */
	    "Windows-1258", /* MS Windows Vietnamese */
	    
	  };
	
	/**
	 * Index 0 (GET) is the default verb and index 2 (POST) is the one forced for SOAP endpoints.
	 */
	public static final String[] httpVerbList = {"GET", "PUT", "POST", "DELETE", "PATCH"};
	
	public RESTOperationForm(EndpointForm endpoint) {
		super(endpoint);
		this.httpHeaders = new HttpHeadersForm();
		// SOAP requests are sent as POST, so the default verb is replaced at construction time.
		if (endpoint.getType() == EndpointType.SOAP) {
			this.httpMethod = httpVerbList[2];	
		}
	}
	
	public String getTimeOut() {
		return timeOut;
	}
	
	public void setTimeOut(String timeOut) {
		this.timeOut = timeOut;
	}
	
	public String getResponseEncoding() {
		return responseEncoding;
	}
	
	public void setResponseEncoding(String responseEncoding) {
		this.responseEncoding = responseEncoding;
	}
	
	public String getRequestTemplateParam() {
		return requestTemplate;
	}

	public void setRequestTemplateParam(String requestTemplate) {
		this.requestTemplate = requestTemplate;
	}

	public String getHttpMethod() {
		return httpMethod;
	}
	
	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public HttpHeadersForm getHttpHeaders() {
		return httpHeaders;
	}

	public boolean getPassThroughForHeaders() {
		return passThroughForHeaders;
	}

	public boolean getPassThroughForInputs() {
		return passThroughForInputs;
	}

	public boolean getPassThroughForOutputs() {
		return passThroughForOutputs;
	}
	
	public String getSoapVersion() {
		return soapVersion;
	}

	public void setSoapVersion(String soapVersion) {
		this.soapVersion = soapVersion;
	}

	public final String getSoapAction() {
		return soapAction;
	}

	public final void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getDataObjectName() {
		return dataObjectName;
	}

	public void setDataObjectName(String dataObjectName) {
		this.dataObjectName = dataObjectName;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public JSONObject test(SessionState state) throws Exception {
		// The test service is built around this form, so a test uses the field values current at
		// the time of the call.
		RESTTestService testService = new RESTTestService(this);
		return testService.invoke(state);
	}
	
	/**
	 * Only JSON, sky and MuleSoft endpoints return false; every other type, null included, returns
	 * true.
	 */
	public static boolean isXMLResponseExpected(EndpointType type) {
		if (type == EndpointType.JSON || type == EndpointType.sky || type == EndpointType.MuleSoft) {
			return false;
		}
		return true;
	}
	
	@Override
	public Service createService() {
		// The superclass builds the base model first, and the config params below are appended to
		// its list. Their names must match the names populate(Service) looks for.
		Service service = super.createService();
		
		ArrayList<ConfigParam> configParams = service.getServiceConfig().getServiceConfig();
		
		ConfigParam timeOutParam = new ConfigParam();
		timeOutParam.setName("sockettimeout");
		timeOutParam.setValue(this.timeOut);
		configParams.add(timeOutParam);
		
		ConfigParam responseEncodingParam = new ConfigParam();
		responseEncodingParam.setName("responseEncoding");
		responseEncodingParam.setValue(this.responseEncoding);
		configParams.add(responseEncodingParam);
		
		ConfigParam embeddedXML = new ConfigParam();
		embeddedXML.setName("isembedxmlpresent");
		// Written as "true" or "false" and read back with Boolean.parseBoolean.
		embeddedXML.setValue(String.valueOf(this.decodeResponseBody));
		configParams.add(embeddedXML);
		
		// A blank cookie adds no param, so populate(Service) then leaves enterpriseCookie at its
		// current value.
		if (StringUtils.isNotBlank(enterpriseCookie)){
			ConfigParam enterpriseCookieParam = new ConfigParam();
			enterpriseCookieParam.setName("includecookies");
			enterpriseCookieParam.setValue(this.enterpriseCookie);
			configParams.add(enterpriseCookieParam);
		}
		
		ServiceInput serviceInput = service.getServiceInput();
		serviceInput.setPassthrough(this.passThroughForInputs);
		service.getServiceOutput().setPassthrough(this.passThroughForOutputs);
		// isNotEmpty lets a whitespace-only template through, which still produces a "message"
		// param.
		if (StringUtils.isNotEmpty(this.requestTemplate)) {
			ArrayList<TemplateParam> templateParams = serviceInput.getTparams();
			// The model may have no template list yet, so one is created and attached before the
			// param is added.
			if (templateParams == null) {
				templateParams = new ArrayList<TemplateParam> ();
				serviceInput.setTparams(templateParams);
			}
			TemplateParam param = new TemplateParam();
			templateParams.add(param);
			param.setName("message");
			param.setDefaultValue(this.requestTemplate);
			// SOAP moves the input params under the request template
			if (this.getEndpoint().getType() == EndpointType.SOAP ) {
				ArrayList<Param> tparamList = new ArrayList<Param>(serviceInput.getParams());
				param.setParam(tparamList);
				serviceInput.getParams().clear();
			}
		}

		// Headers are written last, into the same ServiceInput, together with the header
		// pass-through flag.
		this.httpHeaders.populateOM(serviceInput, this.passThroughForHeaders);
		return service;
	}

	@Override
	public void populate(Service operation) throws Exception {
		// Each config name is matched exactly and unknown names are ignored. If a name appears
		// twice, the later value wins.
		super.populate(operation);
		ArrayList<ConfigParam> configParams = operation.getServiceConfig().getServiceConfig();
		
		Iterator<ConfigParam> paramsItr = configParams.iterator();
		while (paramsItr.hasNext()) {
			ConfigParam param = paramsItr.next();
			String paramName = param.getName();
			if (paramName.equals("sockettimeout")) {
				this.timeOut = param.getValue();
			} else if (paramName.equals("responseEncoding")) {
				this.responseEncoding = param.getValue();
				// A stored but empty encoding resets to "UTF-8". If the param is missing entirely,
				// the current value is kept.
				if (StringUtils.isEmpty(this.responseEncoding)) {
					this.responseEncoding = responseEncodingList[0];
				}
			} else if (paramName.equals("http.method")) {
				this.httpMethod = param.getValue();
			} else if (paramName.equals("soapAction")) {
				this.soapAction = param.getValue();
			} else if (paramName.equals("soap-version")) {
				this.soapVersion = param.getValue();
			} else if (paramName.equals("endpointUrl")) {
				// The endpoint splits the full URL and stores the address and operation path for
				// this form.
				this.getEndpoint().updateEndpointAddressAndOperationPath(param.getValue(), this);
			} else if (paramName.equals("dataObjectName")) {
				this.dataObjectName = param.getValue();
			} else if (paramName.equals("libraryName")) {
				this.libraryName = param.getValue();
			} else if (paramName.equals("version")) {
				this.version = param.getValue();
			} else if (paramName.equals("isembedxmlpresent")) {
				// Any value other than "true" (case-insensitive), including null, yields false.
				this.decodeResponseBody = Boolean.parseBoolean(param.getValue());
			} else if (paramName.equals("includecookies")) {
				this.enterpriseCookie = param.getValue();
			}
		}
		
		ServiceInput input = operation.getServiceInput();
		
		// Only the template param named "message" is read; if several exist, the last one wins.
		if (input.getTparams() != null) {
			ArrayList<TemplateParam> templateParams = ((ServiceInput)operation.getServiceInput()).getTparams();
			Iterator<TemplateParam> templateParamsItr = templateParams.iterator();
			while (templateParamsItr.hasNext()) {
				TemplateParam param = templateParamsItr.next();
				if (param.getName().equals("message")) {
					this.requestTemplate = param.getDefaultValue();
				}
			}
		}
		// populateForm fills the header rows and returns the header pass-through flag.
		this.passThroughForHeaders = this.httpHeaders.populateForm(input.getHeaders());
		this.passThroughForInputs = operation.getServiceInput().isPassthrough();
		this.passThroughForOutputs = operation.getServiceOutput().isPassthrough();
	}

	public String[] getHttpVerbList() {
		return httpVerbList;
	}

	public String getQueryParameters() {
		return queryParameters;
	}

	public void setQueryParameters(String queryParameters) {
		this.queryParameters = queryParameters;
	}

	public boolean isEncryptPassword() {
		return encryptPassword;
	}

	public void setEncryptPassword(boolean encryptPassword) {
		this.encryptPassword = encryptPassword;
	}

	public boolean isDecodeResponseBody() {
		return decodeResponseBody;
	}

	public void setDecodeResponseBody(boolean decodeResponseBody) {
		this.decodeResponseBody = decodeResponseBody;
	}

	public String[] getResponseEncodingList() {
		return responseEncodingList;
	}

	public String getEnterpriseCookie() {
		return enterpriseCookie;
	}

	public void setEnterpriseCookie(String enterpriseCookie) {
		this.enterpriseCookie = enterpriseCookie;
	}
	
	@Override
	public String validate() {
		// Checks run in order and the first failing message is returned; null means every check
		// passed.
		String errorMessage = null;
		
		errorMessage = super.validate();
		if (org.apache.commons.lang.StringUtils.isNotEmpty(errorMessage)) {
			return errorMessage;
		}
		
		// Salesforce endpoints must have a non-blank endpoint address.
		if (this.getEndpoint().getType() == EndpointType.Salesforce) {
			if (org.apache.commons.lang.StringUtils.isBlank(this.getEndpointAddress())) {
				return "Operation Path needs to be specified";
			}
		}
		
		// A null or blank timeout is allowed. Otherwise the trimmed text must parse as a long, so
		// " 30 " passes, and so does "-5", while "30s" fails.
		if (this.timeOut != null &&
				org.apache.commons.lang.StringUtils.isNotEmpty(this.timeOut.trim())) {
			try {
				@SuppressWarnings("unused")
				Long value = Long.parseLong(this.timeOut.trim());
			} catch (NumberFormatException nfe) {
				errorMessage = "Timeout specified is not a valid value";
				return errorMessage;
			}
		}
		
		// Header rows are checked last, only after every field-level check has passed.
		errorMessage = this.httpHeaders.validateRows();
		if (org.apache.commons.lang.StringUtils.isNotEmpty(errorMessage)) {
			return errorMessage;
		}
		
		return errorMessage;
	}

	@Override
	public void populateOperationJSON(JSONObject operationJSONObject) throws Exception {
		super.populateOperationJSON(operationJSONObject);
		operationJSONObject.put("passThroughForHeaders", this.passThroughForHeaders);
		operationJSONObject.put("passThroughForInputs", this.passThroughForInputs);
		operationJSONObject.put("passThroughForOutputs", this.passThroughForOutputs);

		// Relies on the superclass having put "operationconfig"; org.json's getJSONObject throws
		// if it is missing.
		JSONObject serviceConfig = operationJSONObject.getJSONObject("operationconfig");
		// With org.json, putting a null value removes the key. A null timeout, template or cookie
		// is therefore simply absent, and populate(JSONObject) reads it back as null.
		serviceConfig.put("sockettimeout", timeOut);
		serviceConfig.put("responseEncoding", responseEncoding);
		serviceConfig.put("message", requestTemplate);
		serviceConfig.put("decodeResponseBody", this.decodeResponseBody);
		serviceConfig.put("includecookies", this.enterpriseCookie);
		
		// The array is attached before it is filled; because the same object is referenced, the
		// rows added afterwards appear in the output.
		JSONArray headers = new JSONArray();
		operationJSONObject.put("headers", headers);
		this.httpHeaders.populateHeadersJSON(headers);
	}

	@Override
	public void populate(JSONObject json) {
		super.populate(json);
		// When "operationconfig" is absent or null, only passThroughForHeaders is read and every
		// other field keeps its current value.
		JSONObject config =  (json.isNull("operationconfig")) ? null :json.getJSONObject("operationconfig");
		this.passThroughForHeaders = (json.isNull("passThroughForHeaders")) ? false : json.getBoolean("passThroughForHeaders");
		
		if (config != null) {
			this.timeOut = (config.isNull("sockettimeout")) ? null : config.getString("sockettimeout");
			this.responseEncoding = (config.isNull("responseEncoding")) ? responseEncodingList[0] : config.getString("responseEncoding");
			// Read without a null check, so the config must contain "httpMethod" or org.json
			// throws.
			this.httpMethod = config.getString("httpMethod");
			this.soapAction = (config.isNull("soapAction")) ? null : config.getString("soapAction");
			this.soapVersion = (config.isNull("soapVersion")) ? null : config.getString("soapVersion");
			this.dataObjectName = (config.isNull("dataObjectName")) ? null : config.getString("dataObjectName");
			this.libraryName = (config.isNull("libraryName")) ? null : config.getString("libraryName");
			this.version = (config.isNull("version")) ? null : config.getString("version");
			this.decodeResponseBody = (config.isNull("decodeResponseBody")) ? false : config.getBoolean("decodeResponseBody");
			this.requestTemplate = (config.isNull("message")) ? null : config.getString("message");
			// These two flags sit at the top level of the JSON, yet they are read only when a
			// config object exists.
			this.passThroughForInputs = (json.isNull("passThroughForInputs")) ? false : json.getBoolean("passThroughForInputs");
			this.passThroughForOutputs = (json.isNull("passThroughForOutputs")) ? false : json.getBoolean("passThroughForOutputs");
			this.enterpriseCookie = (config.isNull("includecookies")) ? null :config.getString("includecookies");
			// Header rows are loaded only when a "headers" array is present.
			if (!json.isNull("headers")) {
				this.httpHeaders.populateOM(json.getJSONArray("headers"));
			}
		}

	}

	@Override
	public JSONObject getMeta() {
		JSONObject meta = super.getMeta();
		
		// "passThrough" is true when any one of the three pass-through flags is set, and false
		// only when all three are off.
		if (this.passThroughForInputs == false
				&& this.passThroughForOutputs == false
				&& this.passThroughForHeaders == false) {
			meta.put("passThrough", false);
		}
		else {
			meta.put("passThrough", true);
		}
		return meta;
	}

}
