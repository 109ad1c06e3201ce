/*
 * Extends the REST endpoint form so that a SOAP endpoint can be described by a WSDL, given either
 * as an http/https address or as an uploaded file. The WSDL settings move between the form, the
 * endpoint's config map and designer JSON through the populate, createEndpoint and populateJSON
 * methods, under the keys wsdlurl, wsdlFileName and wsdlType. Both isValid and fetchMetadata go
 * through getMetadata, which parses the WSDL and turns each operation into operation JSON with a
 * unique name. Operation updates add the SOAP action and version and drop the http.method setting,
 * and handleSave keeps the stored WSDL file in step with the chosen type.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.helper.WaasAPIHelper;
import com.wellato.mbaas.designer.soapuiutil.SoapOperationInfo;
import com.wellato.mbaas.designer.soapuiutil.SoapUIHelper;
import com.wellato.mbaas.portal.entity.Proxy;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Service;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SOAPEndpointForm extends RESTEndpointForm {
	
	private static Logger logger = Logger.getLogger(SOAPEndpointForm.class);
	
	/**
	 * Values of wsdlType: url means wsdlURL is the source, and file means an uploaded WSDL named
	 * by wsdlFileName.
	 */
	private static final String WSDL_URL_TYPE = "url";
	private static final String WSDL_FILE_TYPE = "file";
	
	private String wsdlURL;
	
	private String wsdlFileName = null;
	private String wsdlType = WSDL_URL_TYPE;
	
	/**
	 * Raw WSDL bytes passed to the SOAP loader. They are set by the byte-array constructor or read
	 * back from file storage in fetchMetadata and handleSave, and are null otherwise.
	 */
	private byte[] content = null;
	
	/**
	 * Set only by the JSON populate. It lets handleSave upload the stored WSDL file again when the
	 * form holds no bytes of its own.
	 */
	private String clonedServiceId = null;
	

	public static final String VERSION_1_1 = "1.1";
	public static final String VERSION_1_2 = "1.2";  
    
	public SOAPEndpointForm()
	{
		super();
		// Fixes the type to SOAP for every instance, including those built through the byte-array
		// constructor via this().
		setType(EndpointType.SOAP);
	}

	public SOAPEndpointForm(byte[] content)
	{
		this();
		this.content = content;
	}
	
	public String getWsdlURL() {
		return wsdlURL;
	}

	public void setWsdlURL(String wsdlURL) {
		if(wsdlURL != null)
			wsdlURL = wsdlURL.trim();
		
		this.wsdlURL = wsdlURL;
	}

	@Override
	public Endpoint createEndpoint()
	{
		Endpoint endpoint = super.createEndpoint();
		Map<String,String> config = endpoint.getConfig();
		// Adds the WSDL settings to the config map built by the REST form. populate(Endpoint)
		// reads the same three keys back.
		config.put("wsdlurl", wsdlURL);
		
		config.put("wsdlFileName", wsdlFileName);
		config.put("wsdlType", wsdlType);
		
		return endpoint;
	}
	@Override
	public void populate(Endpoint endpoint) {
		super.populate(endpoint);
		setWsdlURL(endpoint.getConfig().get("wsdlurl"));
		
		wsdlFileName = endpoint.getConfig().get("wsdlFileName");
		wsdlType = endpoint.getConfig().get("wsdlType");
		
		// A config with no wsdlType entry falls back to the URL type, so isValid and handleSave
		// never see null here.
		wsdlType = (wsdlType != null) ? wsdlType : WSDL_URL_TYPE;
	}
	
	@Override
	public void populate(String name, EndpointType type, String address, JSONObject config)
	{
		super.populate(name, type, address, config);
		// A missing or JSON-null wsdlurl becomes an empty string rather than null. getMetadata
		// treats that as blank and switches to wsdlFileName.
		setWsdlURL(config.isNull("wsdlurl") ? "" : config.getString("wsdlurl"));
		
		wsdlFileName = config.isNull("wsdlFileName") ? null : config.getString("wsdlFileName");
		wsdlType = config.isNull("wsdlType") ? WSDL_URL_TYPE : config.getString("wsdlType");
	    
	    clonedServiceId = config.isNull("clonedServiceId") ? null : config.getString("clonedServiceId");
	}
	
	@Override
	public void populateJSON(String appId, JSONObject outputJSONObject,HttpSession session) throws Exception {
		super.populateJSON(appId, outputJSONObject,session);
		JSONObject serviceConfig = outputJSONObject.getJSONObject("config");
		// Writes the WSDL settings into the object the REST form has already placed under config
		// in the output.
		serviceConfig.put("wsdlurl",wsdlURL);
		serviceConfig.put("wsdlFileName",wsdlFileName);
		serviceConfig.put("wsdlType",wsdlType);
	}
	
	@Override
	public void updateEndpointAddressAndOperationPath(String address, OperationForm operation) {
		// Only the address is copied to the operation; no operation path is set here.
		operation.setEndpointAddress(address);
	}
	@Override
	public void updateOperation(Service service,OperationForm operationForm)
	{
		super.updateOperation(service,operationForm);
		ArrayList<ConfigParam> configList = service.getServiceConfig().getServiceConfig();
		RESTOperationForm form = (RESTOperationForm)operationForm;
		// Records the form's SOAP action and version as service config params, after the REST
		// update has filled the list.
		ConfigParam p = new ConfigParam();
		p.setName("soapAction");
		p.setValue(form.getSoapAction());
		configList.add(p);
		
		p = new ConfigParam();
		p.setName("soap-version");
		p.setValue(form.getSoapVersion());
		configList.add(p);
		
		// Removes the first http.method param, matched without regard to case. The break straight
		// after remove stops the for-each before its iterator would detect the change and throw
		// ConcurrentModificationException.
		for(ConfigParam c: configList)
		{
			if(c.getName().equalsIgnoreCase("http.method"))
			{
				configList.remove(c);
				break;
			}	
		}
	}
	
	private JSONArray getMetadata() throws Exception
	{
		// Reaches the HTTP session through Spring's thread-bound request, so this must run on a
		// request thread. The proxy_config attribute may be null and is passed on as is.
		ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder.currentRequestAttributes();
        HttpSession session = servletRequestAttributes.getRequest().getSession();  
        
        Proxy proxy =  (Proxy)session.getAttribute("proxy_config");  
        
        // Loads from wsdlURL when it is set and otherwise from wsdlFileName, with content passed
        // alongside.
        final List<SoapOperationInfo> soapOperationList = SoapUIHelper.getInstance().load(StringUtils.isBlank(wsdlURL)?wsdlFileName:wsdlURL, isUseHttpProxy(), proxy, content);
		
		JSONArray operationArray = new JSONArray();
		// Names already handed out in this call, used to give repeated WSDL operation names a
		// numeric suffix.
		TreeSet<String> operationNames = new TreeSet<String>();
		for (SoapOperationInfo soapOperation : soapOperationList)
		    {
    			RESTOperationForm op = new RESTOperationForm(this);
    			
    			String name = soapOperation.getOperationName();
    			name = getValidOperationName(name, operationNames);
    			operationNames.add(name);
    			
    			op.setName(name);
    			op.setSoapVersion(soapOperation.getVersion());
    			op.setSoapAction(soapOperation.getSoapAction());
    			op.setRequestTemplateParam(soapOperation.getInTemplate());
    			
    			JSONObject jobject = new JSONObject();
    			// The object is appended before it is filled. The array holds the reference, so
    			// the fields written by populateOperationJSON still appear in it.
    			operationArray.put(jobject);
    			op.populateOperationJSON(jobject);
		    }
		
		return operationArray;
	}
	
	
	
	@Override
	public String isValid(SessionState sessionState) {
		// Runs the REST checks first and returns their error unchanged; a null result means valid.
		String errorMessage = super.isValid(sessionState);
		// Names the WSDL source in messages. It is the file name by default and is replaced by the
		// URL once the URL checks pass.
		String wsdlContext = wsdlFileName;
		
		if(errorMessage != null) {
			return errorMessage;
		}
		
		// Any type other than url is handled as a file upload.
		if(wsdlType.equals(WSDL_URL_TYPE)) {
			
			if (StringUtils.isEmpty(wsdlURL)) 
			{
				return "WSDL address needs to be specified.";
			}
		
			try {
				URIBuilder uri = new URIBuilder(wsdlURL);
				String scheme = uri.getScheme();
				if(StringUtils.isEmpty(scheme)) 
				{
					return "WSDL address is not a well-formed URI. Scheme needs to specified.";
				}
			
				if(!(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) 
				{
					return "WSDL address is not a well-formed URI. Scheme should be http or https.";
				}
			} 
			catch (URISyntaxException e) 
			{
				return "WSDL address is not a well-formed URI. " + e.getMessage();
			}
			
			// validateHost decides whether this session may reach the WSDL host, and a refusal is
			// reported as a private endpoint.
			if(!validateHost(sessionState, wsdlURL, null))
			{
				return "Not authorized to access private WSDL endpoint " + wsdlURL + ".";
			}
			wsdlContext = wsdlURL;
		} else {
			if (StringUtils.isBlank(wsdlFileName))
				return "Please upload a valid WSDL file";
			// With a file name but no bytes loaded, validation passes without parsing the WSDL.
			if(content == null) {
				return null;
			}
		}
	
		try {
			// Parses the WSDL for real. An empty operation list gives the same message as a parse
			// error, but nothing is logged.
			JSONArray array = getMetadata();
			
			if(array.length() == 0) {
				return "Failed to retrieve the operations from " + wsdlContext + ". ";
			}
		} 
		catch (Exception e) 
		{
			// Failed to fetch the metadata from the WSDL.
			PortalLoggerUtil.log("", "Failed to retrieve metadata from '" + wsdlContext + "'", logger, Level.ERROR, sessionState, e);
			
			errorMessage = "Failed to retrieve the operations from " + wsdlContext + ". ";
			if(wsdlType.equals(WSDL_URL_TYPE)) {
				errorMessage += "Please ensure the WSDL endpoint is valid and accessible.";
			} else {
				errorMessage += "Please ensure the WSDL file is a valid one.";
			}
			return errorMessage;
		}
		
		return null;
	}
	
	@Override
	public void updateOperation(JSONObject operation,OperationForm operationForm) throws URISyntaxException
	{
		
		super.updateOperation(operation,operationForm);
		
		// Expects the REST update to have left an operationconfig object on the operation. The
		// cast assumes the operation form is a RESTOperationForm.
		JSONObject serviceConfig = operation.getJSONObject("operationconfig");
		//SOAPAction and SOAP Version.
		serviceConfig.put("soapAction",((RESTOperationForm)operationForm).getSoapAction());
		serviceConfig.put("soapVersion",((RESTOperationForm)operationForm).getSoapVersion());
	}
	
	/**
	 * Returns name unchanged if it is unused; otherwise it appends the first free counter starting
	 * at 0. With getQuote and getQuote0 taken, getQuote yields getQuote1. The caller adds the
	 * result to the set.
	 */
	private String getValidOperationName(String name, TreeSet<String> operationNames) {
		if(!operationNames.contains(name))
			return name;
		
		int i = 0;
		String candidateOpName;
		
		do {
			candidateOpName = name + i;
			i++;
		} while(operationNames.contains(candidateOpName));
		
		return candidateOpName;
	}

	
		
	@Override
	public JSONObject fetchMetadata(JSONObject requestObj,HttpSession session, String app_id) throws CustomException, Exception
	{
		// Fails with code 403 when neither source is set, before any file read or parse.
		if(StringUtils.isBlank(wsdlURL) && StringUtils.isBlank(wsdlFileName)) {
			throw new CustomException("Both WSDL URL and WSDL file are empty. Please specify " +
					"either one of them to fetch SOAP metadata.", 403);
		}
		
		// For the file type, the bytes are reloaded from the app's stored wsdlfile, replacing any
		// content the form held.
		if(wsdlType.equals(WSDL_FILE_TYPE)) {
			WaasAPIHelper api = new WaasAPIHelper();
			content = api.getFileContent(session, app_id, "wsdlfile");
		}
		JSONObject op =  new JSONObject();
		op.put("operations", getMetadata());
		return op;
	}

	@Override
	public void handleSave(HttpSession session, String app_id) throws Exception {
		// The url type deletes any stored wsdlfile. The file type uploads the form's bytes, or,
		// for a clone with no bytes, reads the stored wsdlfile and uploads it again under
		// wsdlFileName. Otherwise nothing is stored.
		if(wsdlType.equals(WSDL_URL_TYPE)) {
			WaasAPIHelper.deleteFile(session, app_id, "wsdlfile");
		} else if(content != null) {
			WaasAPIHelper.uploadFile(session, app_id, content, wsdlFileName, "wsdlfile");
		} else if(clonedServiceId != null) {
			WaasAPIHelper api = new WaasAPIHelper();
			content = api.getFileContent(session, app_id, "wsdlfile");
			WaasAPIHelper.uploadFile(session, app_id, content, wsdlFileName, "wsdlfile");
		}
	}
	@Override
	public JSONObject populateOperationMeta(OperationForm operation)
	{
		RESTOperationForm op = (RESTOperationForm)operation;
		JSONObject jobject = super.populateOperationMeta(operation);
		// A blank or null SOAP action is sent as an empty string, so the key is always present.
		jobject.put("soapAction", StringUtils.isBlank(op.getSoapAction()) ? "" : op.getSoapAction());
		
		return jobject;
	}

}
