/*
 * Supports the service designer with endpoint-form creation, name and pre-test validation,
 * service-definition XML marshalling, URL building for the remote workspace, EMM and test APIs,
 * plain HTTP calls, push-messaging configuration, authorization bulk-import building and a
 * per-session state object. The instance methods send remote reads through the helper objects
 * created in the fields, while the static methods need no instance. Many remote paths start from
 * an HttpSession: fillSessionState builds or refreshes a SessionState cached in that session, and
 * buildAppAuthZResource reads that state back through a PublishOperationContext. Every URL builder
 * strips trailing slashes from its base URL before appending fixed path segments.
 */
package com.wellato.mbaas.designer.helper;

import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.AWSAPIEndpointForm;
import com.wellato.mbaas.designer.formom.EndpointForm;
import com.wellato.mbaas.designer.formom.JavaEndpointForm;
import com.wellato.mbaas.designer.formom.MuleSoftEndpointForm;
import com.wellato.mbaas.designer.formom.OperationForm;
import com.wellato.mbaas.designer.formom.RDBMSEndpointForm;
import com.wellato.mbaas.designer.formom.RESTEndpointForm;
import com.wellato.mbaas.designer.formom.SAPEndpointForm;
import com.wellato.mbaas.designer.formom.SOAPEndpointForm;
import com.wellato.mbaas.designer.formom.SalesforceEndpointForm;
import com.wellato.mbaas.designer.formom.ServiceConfiguration;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.portal.entity.AppAuthZAppResource;
import com.wellato.mbaas.portal.entity.AppAuthZGroupResource;
import com.wellato.mbaas.portal.entity.AppAuthZResource;
import com.wellato.mbaas.portal.entity.AppAuthZResourceNsResource;
import com.wellato.mbaas.portal.entity.AppAuthZResourcesResource;
import com.wellato.mbaas.portal.entity.AppAuthZRoleNsResource;
import com.wellato.mbaas.portal.entity.AppAuthZRolePermResource;
import com.wellato.mbaas.portal.entity.AppAuthZRolesResource;
import com.wellato.mbaas.portal.entity.KmsAppConfiguration;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.entity.ServiceOperation;
import com.wellato.mbaas.portal.entity.ServiceParameter;
import com.wellato.mbaas.portal.entity.TenantContext;
import com.wellato.mbaas.portal.filter.RequestFilter;
import com.wellato.mbaas.portal.helper.APIHelper;
import com.wellato.mbaas.portal.util.PortalLoggerUtil;
import com.wellato.mbaas.portal.util.RestUtil;
import com.wellato.sd.entity.Application;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.JAXBHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Token;

/**
 * Holds no state beyond the helper objects created for each instance, so one instance can serve
 * many calls.
 */
public class ServicesHelper {

    /**
     * Each instance gets its own remote-API helpers; the instance methods use them for workspace,
     * identity provider, auth and account calls, and static methods cannot reach them.
     */
    private WaasAPIHelper waasAPIHelper       = new WaasAPIHelper();
    private IdentityProviderHelper identityProviderHelper = new IdentityProviderHelper();
    private AuthAPIHelper authAPIHelper = new AuthAPIHelper();
    private AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();
    private APIHelper apiHelper = new APIHelper();
    private static Logger            logger                = Logger
                                                                   .getLogger(ServicesHelper.class);
    /**
     * Session attribute key under which fillSessionState caches the SessionState; all code sharing
     * one HttpSession shares this one object.
     */
    public static final String       SESSION_STATE_OBJ     = "sessionStateObj";
    /**
     * Name of a JVM system property, not a URL; fillSessionState reads the property when it builds
     * a new SessionState.
     */
    public static final String       ACCOUNT_API_BASE_URL  = "KONY_ACCOUNT_API_BASE_URL";

    public static final String       IDENTITY_PROVIDER     = "identityProvider";

    /**
     * Artifact keys; getServiceUrl compares the integration and orchestration keys without regard
     * to case, and ARTIFACT_KEY_MSG is both the default messaging path segment and the prefix of
     * certificate routes in setMessagingConfig.
     */
    public static final String		ARTIFACT_KEY_INTEGRATION = "integration";
    public static final String		ARTIFACT_KEY_ORCHESTRATION = "orchestration";
    public static final String       ARTIFACT_KEY_JAR      = "jar";
    public static final String       ARTIFACT_KEY_SERVICEDEF = "servicedefxml";
    public static final String		ARTIFACT_KEY_SYNC	 = "sync";
    public static final String		ARTIFACT_KEY_SYNCJAR = "syncjar";
    public static final String		ARTIFACT_KEY_MSG = "messaging";
    public static final String		ARTIFACT_KEY_SERVICEJAR = "servicejar";
    public static final String		ARTIFACT_KEY_DEPENDENT_JAR = "dependentJar";
    public static final String       ARTIFACT_KEY_WSDL_FILE = "wsdlFile";
    
    /**
     * Accepts a letter followed by any letters, digits, underscores or dots, so "com.acme.Pre"
     * matches while "1Pre" and "com-acme.Pre" do not; isValidPrePostProcessorClass adds the checks
     * for doubled and trailing dots.
     */
    public static final Pattern CLASS_NAME_PATTERN = Pattern.compile("[a-zA-Z]{1}[a-zA-Z0-9_\\.]*");

    public static final String		EMPTY = "";

    /**
     * Service names refused by validateServiceName without regard to case, so "ADMIN" is refused
     * as well as "admin".
     */
    private static final String[] reservedServiceNames = {
        "Log4jTracker",
        "admin",
    };
    
    //Platform Authz Users role for Anonymous
    private static final String APP_ANONYMOUS_ROLE_ID = "_sr_public";
    
    //Platform Authz User role for an Authenticated User
    private static final String APP_USER_ROLE_ID = "_sr_user";
    
    
    /**
     * Chooses the form subclass from the endpoint type and fills it from the submitted JSON. XML,
     * JSON and APIProxy share the REST form; only the SOAP branch and the MuleSoft-typed branch
     * pass wsdlBytes to their constructors, the others ignore it. Types are compared with ==, so a
     * null type matches no branch and reaches the plain EndpointForm, whose populate takes no
     * JSON, so jsonEndpoint is not used there.
     */
    public EndpointForm createForm(EndpointType type, String serviceName,
            String baseUrl, JSONObject jsonEndpoint, byte[] wsdlBytes)
    {

        if (type == EndpointType.XML || type == EndpointType.JSON || type == EndpointType.APIProxy)
        {

            RESTEndpointForm form = new RESTEndpointForm();
            form.populate(serviceName,type, baseUrl, jsonEndpoint);
            return form;
        }
        else if (type == EndpointType.SOAP)
        {

            SOAPEndpointForm form = new SOAPEndpointForm(wsdlBytes);
            form.populate(serviceName,type, baseUrl, jsonEndpoint);
            return form;
        }
        else if (type == EndpointType.Salesforce)
        {

            SalesforceEndpointForm form = new SalesforceEndpointForm();
            form.populate(serviceName,type, baseUrl, jsonEndpoint);
            return form;
        } else if (type == EndpointType.sky) {
        	   SAPEndpointForm form = new SAPEndpointForm();
               form.populate(serviceName,type, baseUrl, jsonEndpoint); 
               return form;
        } else if (type == EndpointType.Java) {
        	JavaEndpointForm form = new JavaEndpointForm();
            form.populate(serviceName,type, baseUrl, jsonEndpoint); 
            return form;
        } else if (type == EndpointType.RDBMS) {
        	RDBMSEndpointForm form = new RDBMSEndpointForm();
            form.populate(serviceName,type, baseUrl, jsonEndpoint);
            return form;
        } else if (type == EndpointType.MuleSoft) {
                MuleSoftEndpointForm form = new MuleSoftEndpointForm(wsdlBytes);
                form.populate(serviceName,type, baseUrl, jsonEndpoint);
                return form;
        } else if (type ==  EndpointType.AWSAPIGateway) {
            AWSAPIEndpointForm form = new AWSAPIEndpointForm();
            form.populate(serviceName,type, baseUrl, jsonEndpoint);
            return form;
        } else {

            EndpointForm form = new EndpointForm();
            form.populate(serviceName,type, baseUrl);
            return form;

        }
    }
    
    /**
     * Wraps the publish arguments in a PublishOperationContext; buildAppAuthZResource later reads
     * the app instance, project, environment name and session state back from such a context.
     */
    public PublishOperationContext createPublishContext(
            HttpServletRequest httpServletRequest,String workspaceId,String projectId, 
            String appInstanceId, String environmentGuid, boolean isUnpublish, 
            boolean isSyncBackup, JSONObject profile, String webClientVersion) {
        return new PublishOperationContext(httpServletRequest, workspaceId, 
                projectId, appInstanceId,
                environmentGuid,isUnpublish, isSyncBackup, profile,webClientVersion);       
    }

    /**
     * Rebuilds a form from a stored Endpoint rather than from request JSON. The branch order
     * matches the other createForm, but every form here is made with its no-argument constructor,
     * so no WSDL bytes are passed on this path. A null endpoint throws NullPointerException at the
     * first getType call.
     */
    public EndpointForm createForm(Endpoint endpoint) {

        if (endpoint.getType() == EndpointType.XML || endpoint.getType() == EndpointType.JSON || endpoint.getType() == EndpointType.APIProxy)
        {

            RESTEndpointForm form = new RESTEndpointForm();
            form.populate(endpoint);
            return form;
        }
        else if (endpoint.getType() == EndpointType.SOAP)
        {

            SOAPEndpointForm form = new SOAPEndpointForm();
            form.populate(endpoint);
            return form;
        }
        else if (endpoint.getType() == EndpointType.Salesforce)
        {

            SalesforceEndpointForm form = new SalesforceEndpointForm();
            form.populate(endpoint);
            return form;
        } else if (endpoint.getType() == EndpointType.sky) {
        	
        	SAPEndpointForm  form = new SAPEndpointForm();
            form.populate(endpoint);
            return form;
        } else if (endpoint.getType() == EndpointType.Java) {
        	JavaEndpointForm  form = new JavaEndpointForm();
            form.populate(endpoint);
            return form;
            
        } else if (endpoint.getType() == EndpointType.RDBMS) {
        	RDBMSEndpointForm  form = new RDBMSEndpointForm();
            form.populate(endpoint);
            return form;
        } else if (endpoint.getType() == EndpointType.MuleSoft) {
                MuleSoftEndpointForm  form = new MuleSoftEndpointForm();
                form.populate(endpoint);
                return form;
        } else if (endpoint.getType() == EndpointType.AWSAPIGateway) {
            AWSAPIEndpointForm  form = new AWSAPIEndpointForm();
            form.populate(endpoint);
            return form;
        }
        else {

            EndpointForm form = new EndpointForm();
            form.populate(endpoint);
            return form;

        }
    }

    /**
     * Loads an operation's parameter description and turns it into a ServiceOperation with flat
     * input, output and header lists. The response's parameterList field is itself a JSON string,
     * so it is parsed a second time. Inputs and headers are read one level deep by their meta
     * type, while outputs go through flattenOutputParamResponse so nested fields appear under
     * dotted names. Any missing key throws JSONException out of the method.
     */
    public ServiceOperation getServiceOperation(HttpSession httpSession, String projId, String operationId, String type, boolean isSync)
            throws Exception
    {

        // A static call on the WaasAPIHelper class, not on the waasAPIHelper field.
        String paramResponse = WaasAPIHelper.getOperationParams(httpSession, projId, operationId, type);
        JSONObject respObject = new JSONObject(paramResponse);
        String operationName = respObject.getString("name");
        JSONObject paramObject = new JSONObject(respObject.getString("parameterList"));
        ServiceOperation operation = new ServiceOperation();
        operation.setName(operationName);

        JSONObject jsonObj = paramObject.getJSONObject("inputs");

        Iterator<?> keys = jsonObj.keys();

        while (keys.hasNext())
        {
            String key = (String) keys.next();
            // Each input entry must hold a meta object with a type string; addParamToList flags a
            // parameter named id, in any case, as a key.
            addParamToList(key, jsonObj.getJSONObject(key).getJSONObject("meta").getString("type"), operation.getInputs());
        }

        JSONArray opList = new JSONArray();

        // A null base name keeps top-level outputs under their plain names; nested ones come back
        // as, for example, "user.name". With isSync, record outputs and all their fields are left
        // out.
        flattenOutputParamResponse(paramObject.getJSONObject("outputs"), null, opList, isSync);

        for (int i = 0; i < opList.length(); i++)
        {
            String key = opList.getJSONObject(i).getString("name");
            // Dotted output names such as "user.id" are not flagged as keys, because
            // addParamToList compares the whole name with "id".
            addParamToList(key, opList.getJSONObject(i).getString("type"), operation.getOutputs());
        }

        jsonObj = paramObject.getJSONObject("headers");

        keys = jsonObj.keys();
        while (keys.hasNext())
        {
            String key = (String) keys.next();

            addParamToList(key, jsonObj.getJSONObject(key).getJSONObject("meta").getString("type"), operation.getHeaders());
        }

        return operation;
    }

    /**
     * Returns a user-facing message for the first failed check, or null when the name is
     * acceptable. Checks run in this order: blank, reserved name, pattern, and only when oldValue
     * is non-empty, whether the old name is still published in some environment. The environment
     * map is fetched before any of these checks, so a remote call happens on every validation.
     */
    public String validateServiceName(HttpSession httpSession, String oldValue,String name, String serviceType) throws Exception {
        String workspaceId = (String) httpSession.getAttribute("workspaceId");
        String accountsToken = (String) httpSession.getAttribute("accounts_token");
        String authUrl = (String) httpSession.getAttribute("authService_url");
        // Keyed by environment GUID; isServicePublished walks it only when a rename is being
        // checked.
        Map<String, JSONObject> environmentMapByGuid =  accountsAPIHelper.getEnvironments(httpSession, null);
        
        if (StringUtils.isBlank(name))
        {
            return "Please specify a sevice name.";
        }

        for (String serviceName : reservedServiceNames)
        {
            if (name.equalsIgnoreCase(serviceName))
            {
                return name + " is a reserved name. Please specify a different service name.";
            }
        }

        // One leading letter plus 3 to 29 letters or digits gives a total of 4 to 30 characters:
        // "Ord1" passes, while "Ord" (3 characters), "1Orders" and "my_orders" fail. matches()
        // requires the whole name to fit the pattern.
        Pattern p = Pattern.compile("[a-zA-Z]{1}[a-zA-Z0-9]{3,29}");
        Matcher m = p.matcher(name);
        if (!m.matches())
        {
            return "Service name should not contain special characters, must begin with an alphabet and should be between 4 and 30 characters long.";
        }

        // New services arrive with an empty oldValue and skip the per-environment remote lookups.
        if (StringUtils.isNotEmpty(oldValue)) {
            // a published service cannot be renamed
            String environmentName = isServicePublished(authUrl,accountsToken,environmentMapByGuid,oldValue,serviceType);
            if(StringUtils.isNotEmpty(environmentName)) {
                return "Service "+oldValue+ " cannot be renamed as it has been published to environment " + environmentName + ". To rename make sure the service is not published to any environment.";
            }
        }       

        return null;
    }

    /**
     * Same contract as validateServiceName, returning the first failing check's message or null.
     * Here the pattern is tested before the reserved list, and no remote call is made.
     */
    public static String validateOperationName(String name)
    {
        if (StringUtils.isBlank(name))
        {
            return "Please specify an operation name.";
        }

        // A letter followed by up to 99 letters, digits, underscores or hyphens, so 1 to 100
        // characters: "a" and "get-user_2" pass, "_get" and "get user" fail.
        Pattern p = Pattern.compile("[a-zA-Z]{1}[a-zA-Z0-9_-]{0,99}");
        Matcher m = p.matcher(name);
        if (!m.matches())
        {
            return "Operation name must not contain special characters except ['_', '-'], must begin with an alphabet and must be between 1 and 100 characters long.";
        }

        // Reserved operation names come from OperationForm and are compared without regard to
        // case.
        for (String operationName : OperationForm.reservedOperationNames)
        {
            if (name.equalsIgnoreCase(operationName))
            {
                return name + " is a reserved name. Please specify a different operation name.";
            }
        }
        return null;
    }

    /**
     * Decides whether an operation may be run from the test action, returning a message or null.
     * Java processor classes are checked first, then JavaScript pre and post processors, which
     * block the test in every setup. Next the operation's own validate result is returned if
     * non-blank, and last the endpoint must authorize the given session state.
     */
    public static String validateBeforeTest(EndpointForm endpointForm,
            OperationForm operation, SessionState sessionState)
            {

        // Custom processor classes block testing only outside on-premise setups
        if(!RequestFilter.isOnPremiseSetup())
        {
            if (StringUtils.isNotBlank(operation.getPreProcessorClass()))
            {
                return "Preprocessor class has been specified for operation " + operation.getName() + ". Test is "
                        + "disallowed for operations that use custom code.";
            }

            if (StringUtils.isNotBlank(operation.getPostProcessorClass()))
            {
                return "Postprocessor class has been specified for operation " + operation.getName() + ". Test is "
                        + "disallowed for operations that use custom code.";
            }
        }

        if (StringUtils.isNotBlank(operation.getPreprocessorjs()))
        {
            return "Preprocessor JavaScript has been specified for operation " + operation.getName() + ". Test is "
                    + "disallowed for operations that use custom code.";
        }

        if (StringUtils.isNotBlank(operation.getPostprocessorjs()))
        {
            return "Postprocessor JavaScript has been specified for operation " + operation.getName() + ". Test is "
                    + "disallowed for operations that use custom code.";
        }

        // Runs only after the custom-code checks, so an operation with both a processor and
        // invalid fields reports the processor first.
        String resp = operation.validate();

        if (StringUtils.isNotBlank(resp))
        {
            return resp;
        }

        if (!endpointForm.isAuthorized(sessionState))
        {
            return "Not authorized to access private endpoint.";
        }

        return null;
            }

   
    /**
     * Returns the name of the first environment where the auth service reports a reference count
     * above zero for the service, or null when none does. One remote call is made per environment
     * until a match is found, so with several publishing environments the name returned depends on
     * the map's iteration order.
     */
    private String isServicePublished(String authUrl, String accountsToken, Map<String,JSONObject> mapOfAllEnvironments, String serviceName, String type) throws Exception {
        Iterator<Map.Entry<String, JSONObject>> iter = mapOfAllEnvironments.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, JSONObject> entry =  iter.next();
            String environmentGuid = entry.getKey();
            int refCount = authAPIHelper.getReferenceCountOfService(authUrl, accountsToken, environmentGuid, serviceName, type);
            if (refCount > 0) {
                return entry.getValue().getString("name");
            }
        }
        
        return null;
    }

   
    /**
     * A null or empty name counts as valid, since then no processor class is set. A non-empty name
     * is rejected when it fails CLASS_NAME_PATTERN, contains "..", or ends with a dot:
     * "com.acme.Pre" is valid, "com..Pre" and "com.acme." are not.
     */
    public static boolean isValidPrePostProcessorClass(String className){
    	if(StringUtils.isNotEmpty(className) && 
    			(!CLASS_NAME_PATTERN.matcher(className).matches() || 
    					className.contains("..") || 
    					className.endsWith("."))){
    		return false;
    	}
    	
    	return true;
    }
    
	/**
	 * Marshals the service definition to indented XML in memory, using the context from
	 * JAXBHelper. Any JAXBException is logged against the project and replaced by a
	 * CustomException with message "Invalid Context" and code 6, so callers see one error for
	 * every marshalling failure.
	 */
	public static ByteArrayOutputStream serialize(Application application,
			HttpSession httpSession, String projId)  throws CustomException {
		
		Marshaller m;
		try {
			JAXBContext context = JAXBHelper.getApplicationContext();
			m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			ByteArrayOutputStream serviceDefinitionXmlBAOS = new ByteArrayOutputStream();
			m.marshal(application, serviceDefinitionXmlBAOS);
			return serviceDefinitionXmlBAOS;

		} catch (JAXBException e) {
			PortalLoggerUtil.log(projId,"Failed to serialize integration servicedef xml. Exception -", logger,
					Level.ERROR, httpSession,e);
			throw new CustomException("Invalid Context", 6);
		} 		
	}	
	
	/**
	 * Same steps as serialize, but for the object-service definition type, whose JAXBContext is
	 * created on every call instead of being taken from JAXBHelper.
	 */
	public static ByteArrayOutputStream serializeObjectServiceDefinition(
			com.konylabs.middleware.registry.vo.Application application, HttpSession httpSession, String projId)  throws CustomException {
		
		Marshaller m;
		try {
			JAXBContext context = JAXBContext.newInstance(
                    com.konylabs.middleware.registry.vo.Application.class);
			m = context.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			ByteArrayOutputStream serviceDefinitionXmlBAOS = new ByteArrayOutputStream();
			m.marshal(application, serviceDefinitionXmlBAOS);
			return serviceDefinitionXmlBAOS;

		} catch (JAXBException e) {
			PortalLoggerUtil.log(projId,"Failed to serialize object servicedef xml. Exception -", logger,
					Level.ERROR, httpSession,e);
			throw new CustomException("Invalid Context", 6);
		} 		
	}

	/**
	 * Reads an object-service definition from the stream and casts the root to that definition
	 * type. JAXB failures are logged and rethrown as the same CustomException code 6 that
	 * serialize uses.
	 */
	public static com.konylabs.middleware.registry.vo.Application deserializeObjectServiceDefinition(
			InputStream serviceDefinitionAsStream, HttpSession httpSession, String projId) 
					throws CustomException, Exception {
		
		JAXBContext context;
		try {
			context = JAXBContext.newInstance(com.konylabs.middleware.registry.vo.Application.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			com.konylabs.middleware.registry.vo.Application integServiceDefinitionObject =
					(com.konylabs.middleware.registry.vo.Application) unmarshaller.unmarshal(serviceDefinitionAsStream);
			return integServiceDefinitionObject;	
		} catch (JAXBException e) {
			PortalLoggerUtil.log(projId,"Failed to deserialize object servicedef xml. Exception -", logger,
					Level.ERROR, httpSession,e);
			throw new CustomException("Invalid Context", 6);
		}
	}	
	
	/**
	 * Counterpart of serialize: it uses the same JAXBHelper context and reports JAXB failures as
	 * CustomException code 6 after logging them with the project id.
	 */
	public static Application deserialize(
			InputStream serviceDefinitionAsStream, HttpSession httpSession, String projId) 
					throws CustomException, Exception {
		
		JAXBContext context;
		try {
			context = JAXBHelper.getApplicationContext();
			Unmarshaller unmarshaller = context.createUnmarshaller();
			Application integServiceDefinitionObject = (Application) unmarshaller.unmarshal(serviceDefinitionAsStream);
			return integServiceDefinitionObject;	
		} catch (JAXBException e) {
			PortalLoggerUtil.log(projId,"Failed to deserialize integration servicedef xml. Exception -", logger,
					Level.ERROR, httpSession,e);
			throw new CustomException("Invalid Context", 6);
		}
	}
	
	
	/**
	 * Downloads a stored jar by artifact id and lists its classes by fully qualified name. Entries
	 * not ending in .class, such as resources and directory entries, are skipped. Slashes become
	 * dots and the six-character ".class" suffix is cut, so "com/acme/Pre.class" becomes
	 * "com.acme.Pre", and an inner class keeps its dollar form, for example "com.acme.Pre$1".
	 */
	public List<String> getClassListInJar(HttpSession session, 
			int artifactId) throws Exception
			{

		byte[] bytearr  = waasAPIHelper.getJarContent(session, String.valueOf(artifactId));
		InputStream is = new ByteArrayInputStream(bytearr);
		JarInputStream jarInputStream = new JarInputStream(is);
		JarEntry jarEntry = null;
		List<String> classFiles = new ArrayList<String>();
		String classname;
		int i;

		while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {

			classname = jarEntry.getName();
			if (!classname.endsWith(".class"))
				continue;
			// replaceAll takes a regex, so "\\/" matches a slash and "\\." in the replacement
			// yields a literal dot.
			classname = classname.replaceAll("\\/", "\\.");
			i = classname.length();
			classFiles.add(classname.substring(0, i - 6));
		}

		return classFiles;
			}


	/**
	 * Maps a service type to its collection URL; "integration/ide" and "orchestration/ide" resolve
	 * to the same URLs as the plain types. Matching ignores case, and any other type returns null,
	 * which callers must check.
	 */
	public static String getServiceUrl(String serviceURL, String projectId, String type) {

		if (ARTIFACT_KEY_INTEGRATION.equalsIgnoreCase(type) ||
				("integration/ide".equalsIgnoreCase(type))) {
			return ServicesHelper.getIntegrationUrl(serviceURL, projectId);

		} else if (ARTIFACT_KEY_ORCHESTRATION.equalsIgnoreCase(type) ||
				("orchestration/ide".equalsIgnoreCase(type))) {

			return ServicesHelper.getOrchestrationUrl(serviceURL,projectId);

		} else if("objectsvcs".equalsIgnoreCase(type)) {

			return ServicesHelper.getObjectSvcsUrl(serviceURL,projectId);

		} else { //Unsupported service type
			return null;
		}
	}

	public static String getIntegrationUrl(String serviceURL, String projectId) {
		String url = StringUtils.stripEnd(serviceURL,"/");

		if (projectId == null) {
			return url + "/integration";
		} else {
			return url + "/apps/" + projectId + "/integration";
		}
	}
	/**
	 * Same shape as getIntegrationUrl with the orchestration segment; a null projectId drops the
	 * apps part.
	 */
	public static String getOrchestrationUrl(String serviceURL, String projectId) {
		String url = StringUtils.stripEnd(serviceURL,"/");

		if (projectId == null) {
			return url + "/orchestration";
		} else {
			return url + "/apps/" + projectId + "/orchestration";
		}
	}

	public static String getObjectSvcsUrl(String serviceURL, String projectId) {
		String url = StringUtils.stripEnd(serviceURL,"/");

		if (projectId == null) {
			return url + "/objectsvcs";
		} else {
			return url + "/apps/" + projectId + "/objectsvcs";
		}
	}

	public static String getAppServicesUrl(String serviceURL, String projectId) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + "/apps/" + projectId + "/service";
	}	

	public static String getServicesUrl(String serviceURL) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + "/service";
	}	

	public static String getAppsUrl(String serviceURL, String projectId) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + "/apps/" + projectId;
	}	

	public static String getAppSettingsUrl(String serviceURL, String appId) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + "/apps/" + appId + "/settings";
	}

	public static String getJarContentUrl(String serviceURL, String artifactId) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + "/jars/" + artifactId + "/content";
	}

	public static String getUnPublishEMMPlatformUrl(String emmBaseURL, String emmAppidValue,
			String platformGuid) {
		String url = StringUtils.stripEnd(emmBaseURL,"/");
		StringBuffer emmUrl = new StringBuffer();
		emmUrl = emmUrl.append(url).append("/api/v1/apps/"+emmAppidValue+"/platform/"
				+ platformGuid +"/unpublish");
		return emmUrl.toString() ;

	}

	public static String getEMMAppIdByExternalIdUrl(String emmBaseURL, String externalId) {
		String url = StringUtils.stripEnd(emmBaseURL,"/");
		StringBuffer requestUrl = new StringBuffer();
		requestUrl = requestUrl.append(url).append("/api/v1/direct/app/getid?externalId=")
				.append(externalId);
		return requestUrl.toString();
	}

	public static String getEMMAppUrl(String emmBaseURL, String emmAppIdValue) {
		String url = StringUtils.stripEnd(emmBaseURL,"/");
		StringBuffer requestUrl = new StringBuffer();
		requestUrl = requestUrl.append(url).append("/api/v1/direct/app/mgmt/"
				+ emmAppIdValue + "/get");
		return requestUrl.toString();
	}

	/**
	 * When createRequest is true the last segment is the fixed "create"; otherwise updateVerb
	 * becomes the last segment, so the caller chooses the update action.
	 */
	public static String getCreateOrUpgradeEMMAppUrl(String emmBaseURL,
			boolean createRequest, String updateVerb) {
		String url = StringUtils.stripEnd(emmBaseURL,"/");
		StringBuffer requestUrl = new StringBuffer();
		requestUrl = requestUrl.append(url).append("/api/v1/direct/app/" +
				(createRequest ? "create" : updateVerb));
		return requestUrl.toString();
	}
	public static String getDeleteEMMPlatformUrl(String emmBaseURL) {
		String url = StringUtils.stripEnd(emmBaseURL,"/");
		StringBuffer requestUrl = new StringBuffer();
		requestUrl = requestUrl.append(url).append("/api/v1/direct/app/delete");
		return requestUrl.toString();
	}

	/**
	 * Publish counterpart of getUnPublishEMMPlatformUrl, differing only in the final publish
	 * segment.
	 */
	public static String getPublishEMMPlatformUrl(String emmBaseURL, String emmAppidValue,
			String platformGuid) {
		String url = StringUtils.stripEnd(emmBaseURL,"/");
		StringBuffer emmUrl = new StringBuffer();
		emmUrl = emmUrl.append(url).append("/api/v1/apps/"+emmAppidValue+"/platform/"
				+ platformGuid +"/publish");
		return emmUrl.toString() ;
	}

	public static String getClientBinaryUrl(String serviceURL, String projectId) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + "/apps/" + projectId + "/clientbins";
	}

	public static String getClientBinaryContentUrl(String serviceURL, String projectId, 
			String platform) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return getClientBinaryUrl(url, projectId) + "/" + platform + "/content";
	}

	public static String getSyncServiceUrl(String serviceURL, String projectId) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + "/apps/" + projectId + "/sync";
	}

	public static String getSyncScopesUrl(String serviceURL, String projectId) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + "/apps/" + projectId + "/syncscopes";
	}  

	public static String getProfileUrl(String serviceURL, String eId) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		url = url + "/profiles";

		if (eId != null) {
			url = url + "/" + eId;
		}

		return url;
	}

	public static String getMessagingUrl(String serviceURL, String projectId, String platform)
			throws Exception
	{

		String name = platform;


		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + "/apps/" + projectId + "/" + (name != null?name:ARTIFACT_KEY_MSG);
	}

	public static String getObjectsInObjectServiceUrl(String serviceURL, String objectServiceId) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + "/objectsvcs/" + objectServiceId + "/objects";
	}
	public static String getObjectVerbUrl(String serviceURL, String objectServiceId,
			String objectName, String verbName) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + "/objectsvcs" + "/" + objectServiceId + "/objects" +
				"/" + objectName + "/verbs" + "/" + verbName;
	}
	public static String getJarUrl(String serviceURL, String projectId) {
		String url = StringUtils.stripEnd(serviceURL,"/");
		return url + (projectId != null?("/service/" + projectId):"") + "/jars";
	}

	/**
	 * Sends a GET with the access token in the authorization header through RestUtil, using a new
	 * client and context for each call. The header is added even when accessToken is null, whereas
	 * getResponse below leaves it out in that case.
	 */
	public static HttpResponse getHttpResponse(String url, String accessToken)
			throws IOException {
		HttpGet getRequest = new HttpGet(url);
		getRequest.addHeader("X-Kony-Authorization", accessToken);
		HttpContext context = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = RestUtil.httpExecute(
				httpClient, getRequest, context);
		return response;
	}

	/**
	 * Instance variant of getHttpResponse that adds the authorization header only when a token is
	 * given.
	 */
	public HttpResponse getResponse(String url, String accessToken)
			throws IOException {
		HttpContext context = new BasicHttpContext();    	
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(url);
		if (accessToken != null) {
			getRequest.addHeader("X-Kony-Authorization",
					accessToken);
		}

		HttpResponse response = RestUtil.httpExecute(
				httpClient, getRequest, context);
		return response;
	}

	/**
	 * Any exception from RestUtil becomes null, so callers must treat null as a failed read.
	 */
	public String getResponseContents(HttpResponse response) {
		try {
			return RestUtil.getContentAsStringSafe(response);
		} catch (Exception e) {
			return null;
		}
	}	

	/**
	 * PUT with a multipart body; exceptions from the call go to the caller instead of being logged
	 * here.
	 */
	public static HttpResponse getPutHttpResponse(String url, 
			String accessToken, MultipartEntity entity) throws Exception {
		HttpPut putRequest = new HttpPut(url);
		putRequest.addHeader("X-Kony-Authorization", accessToken);
		putRequest.setEntity(entity);
		HttpContext context = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = RestUtil.httpExecute(
				httpClient, putRequest, context);

		return response;
	}

	public static HttpResponse getPostHttpResponse(String url, 
			String accessToken, MultipartEntity entity) throws Exception {
		HttpPost postRequest = new HttpPost(url);
		postRequest.addHeader("X-Kony-Authorization", accessToken);
		postRequest.setEntity(entity);
		HttpContext context = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = RestUtil.httpExecute(
				httpClient, postRequest, context);

		return response;
	}

	/**
	 * Adds an explicit application/json Content-Type header next to the token, because the body is
	 * a plain string entity rather than multipart.
	 */
	public static HttpResponse getPostHttpResponseForStringEntity(String url, 
			String accessToken, StringEntity entity) throws Exception {
		HttpPost postRequest = new HttpPost(url);
		postRequest.addHeader("X-Kony-Authorization", accessToken);
		postRequest.addHeader("Content-Type","application/json");
		postRequest.setEntity(entity);
		HttpContext context = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = RestUtil.httpExecute(
				httpClient, postRequest, context);

		return response;
	}

	public static HttpResponse getDeleteHttpResponse(String url,
			String accessToken) throws Exception {
		HttpDelete deleteRequest = new HttpDelete(url);
		deleteRequest.addHeader("X-Kony-Authorization", accessToken);
		HttpContext context = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = RestUtil.httpExecute(
				httpClient, deleteRequest, context);

		return response;
	}

	/**
	 * Formats epoch milliseconds in UTC as day, short month, apostrophe, two-digit year, time and
	 * zone: 0 gives "01 Jan'70 00:00 UTC" in an English locale. The doubled quote is
	 * SimpleDateFormat's escape for a literal apostrophe. A null argument throws
	 * NullPointerException when it is unboxed for the Timestamp constructor. A new formatter per
	 * call avoids sharing a SimpleDateFormat across threads.
	 */
	public static String getUTCTime(Long milliseconds) throws Exception {
		Timestamp ts = new Timestamp(milliseconds);
		Date date = new Date(ts.getTime());
		DateFormat formatter = 
				new SimpleDateFormat("dd MMM''yy HH:mm z");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String formattedDate = formatter.format(date);
		return formattedDate;
	}

	/**
	 * "/ops/42" gives "42"; with no slash lastIndexOf returns -1, so the whole string is returned,
	 * and a trailing slash gives an empty string. A null argument throws NullPointerException.
	 */
	public static String getLastIdentifier(String refValue) {
		return refValue.substring(refValue.lastIndexOf('/') + 1,
				refValue.length());
	}

	/**
	 * Reshapes an operation resource into a summary JSON: name, content and self links, an id
	 * taken from the last segment of the self link, a formatted UTC update time, the etag, and a
	 * meta object keeping only soapAction and url. Every key read with getString or getJSONObject
	 * must exist, or JSONException is thrown.
	 */
	public static JSONObject populateOperationJson(JSONObject json)
			throws JSONException, Exception {
		String name = json.getString("name");

		String contentURL = json.getString("content");
		JSONObject links = json.getJSONObject("_links");
		String selfLink = links.getJSONObject("self").getString("href");
		String serviceLink = selfLink;
		String operationId = ServicesHelper.getLastIdentifier(serviceLink);
		String etag = json.getString("etag");
		// The cast requires updated_at to be held as a Long object in the JSONObject before
		// getUTCTime formats it.
		Long updated = (Long) json.get("updated_at");
		String timeStamp = getUTCTime(updated);

		JSONObject tmp = new JSONObject();
		// meta is read through getString and parsed into its own object, so only its two known
		// keys are copied.
		JSONObject meta = new JSONObject(json.getString("meta"));

		// Copy the soapAction from meta when present
		if (meta.has("soapAction")) {
			String soapAction = meta.getString("soapAction");
			tmp.put("soapAction", soapAction);
		}

		if (meta.has("url")) {
			String url = meta.getString("url");
			tmp.put("url", url);
		}
		JSONObject object = new JSONObject();
		object.put("name", name);
		object.put("content_link", contentURL);
		object.put("self_link", selfLink);
		object.put("id", operationId);
		object.put("updated_at", timeStamp);
		object.put("meta", tmp);
		object.put("etag", etag);

		return object;
	}

	/**
	 * Walks the output tree depth-first and appends one entry with name and type to opList for
	 * each leaf parameter. Record and dataset entries are not listed themselves; their fields are
	 * visited with the dotted path as the new base name. With isSync, records and everything below
	 * them are dropped, while datasets still recurse. Example: outputs user as a record holding
	 * name, plus total as a number, give "user.name" and "total", or only "total" when isSync is
	 * true.
	 */
	public static void flattenOutputParamResponse(JSONObject jsonObj,
			String baseName, JSONArray opList, boolean isSync) {
		Iterator<?> keys = jsonObj.keys();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			String type = jsonObj.getJSONObject(key).getJSONObject("meta")
					.getString("type");

			if (type.equals("record") || type.equals("dataset")) {

				// Records are left out entirely for sync
				if(isSync && type.equals("record")){
					continue;
				}
				// A blank baseName marks the top level, so a child's base is the key alone rather
				// than a name with a leading dot.
				flattenOutputParamResponse(
						jsonObj.getJSONObject(key)
						.getJSONObject("fields"),
						StringUtils.isBlank(baseName) ? key : baseName + "."
								+ key, opList, isSync);
				continue;
			}

			JSONObject name = new JSONObject();
			if (StringUtils.isNotBlank(baseName)) {
				key = baseName + "." + key;
			}

			name.put("name", key);
			name.put("type", type);

			opList.put(name);
		}
	}

	/**
	 * Builds the push-messaging configuration for an app instance, or returns null when no
	 * platform section is configured or when any step throws, after logging the error. The
	 * application name comes from a separate application lookup before setMessagingConfig fills in
	 * the platform settings and the valid flag.
	 */
	public KmsAppConfiguration getMessagingConfiguration(HttpSession httpSession,  
			String projectId, String appInstanceId)
	{
		try {
			KmsAppConfiguration configuration = new KmsAppConfiguration();
			configuration.setAppId(appInstanceId);
			configuration.setCategoryName("Others");			

			JSONObject appConfig = waasAPIHelper.getApplication(httpSession, projectId);
			configuration.setApplicationName(appConfig.getString("name"));

			setMessagingConfig(httpSession, projectId, configuration);	    	

			if(configuration.isValid() == true)
			{
				return configuration;
			} 
			else
			{
				return null;
			}
		} catch (Exception e) {
			PortalLoggerUtil.log(projectId,"Failed to fetch the messaging config for the app", logger,
					Level.ERROR, httpSession,e);
			return null;
		}
	}

	/**
	 * Fills the configuration from the project's messaging metadata. The valid flag is reset to
	 * false first and set true by each recognized section, so it ends true only if at least one of
	 * the nine keys checked here is present. Each certificate section triggers its own remote
	 * fetch of the certificate bytes, wrapped as a ByteArrayBody named after the stored
	 * certificate file.
	 */
	public void setMessagingConfig(HttpSession httpSession, String projectId,
			KmsAppConfiguration configuration) throws Exception 
	{
		byte[] certContent;

		// Reset first so that a configuration object reused across calls does not keep a true flag
		// from an earlier call.
		configuration.setValid(false); //Init the flag
		JSONObject msgConfig = waasAPIHelper.getMessagingMeta(httpSession, projectId);

		if(msgConfig.has("appleprodmode"))
		{
			configuration.setValid(true);
			String value = msgConfig.getString("appleprodmode");
			// Compared without regard to case: "TRUE" or "true" selects production mode, and any
			// other text, including "yes", selects development.
			boolean isProdMode = value.equalsIgnoreCase(Boolean.TRUE.toString())?Boolean.TRUE:Boolean.FALSE;

			configuration.setAppleApplicationMode(isProdMode);

		}
		if(msgConfig.has("bb"))
		{
			configuration.setValid(true);
			JSONObject jObj = msgConfig.getJSONObject("bb");

			configuration.setBlackBerryAppId(jObj.getString("id"));
			configuration.setBlackBerryAppPwd(jObj.getString("passwd"));
			configuration.setBlackBerryUrl(jObj.getString("pushurl"));
		}
		if(msgConfig.has("android"))
		{
			configuration.setValid(true);
			JSONObject jObj = msgConfig.getJSONObject("android");
			configuration.setGoogleApiKey(jObj.getString("key"));
		}
		if(msgConfig.has("windows"))
		{
			configuration.setValid(true);
			JSONObject jObj = msgConfig.getJSONObject("windows");
			configuration.setWindows8ClientId(jObj.getString("id"));
			configuration.setWindows8ClientSecret(jObj.getString("passwd"));
			// Boolean.valueOf on the stored strings: only "true" in any case gives true.
			configuration.setWindowsPhone7(Boolean.valueOf(jObj.getString("windows7")));
			configuration.setWindowsPhone8(Boolean.valueOf(jObj.getString("windows8")));
		}

		if(msgConfig.has("jpush"))
		{
			configuration.setValid(true);
			JSONObject jObj = msgConfig.getJSONObject("jpush");
			configuration.setJPushAppKey(jObj.getString("id"));
			configuration.setJPushMasterSecret(jObj.getString("passwd"));			
		}				


		// ipadcertdev
		if(msgConfig.has("ipadcertdev"))
		{
			configuration.setValid(true);
			JSONObject jObj = msgConfig.getJSONObject("ipadcertdev");
			String certName = jObj.getString("name");
			String certPassword = jObj.getString("passwd");

			// The route is ARTIFACT_KEY_MSG plus the section name, for example
			// "messaging/ipadcertdev"; the three certificate sections below build their routes the
			// same way.
			String certRoute = ARTIFACT_KEY_MSG + "/ipadcertdev";
			certContent = waasAPIHelper.getCertContent(httpSession, projectId, certRoute);

			configuration.setIpadCertDev(new ByteArrayBody(
					certContent, certName));

			configuration.setIpadDevCertPassPhrase(certPassword);
		}

		// ipadcertprod
		if(msgConfig.has("ipadcertprod"))
		{
			configuration.setValid(true);
			JSONObject jObj = msgConfig.getJSONObject("ipadcertprod");
			String certName = jObj.getString("name");
			String certPassword = jObj.getString("passwd");

			String certRoute = ARTIFACT_KEY_MSG + "/ipadcertprod";
			certContent = waasAPIHelper.getCertContent(httpSession, projectId, certRoute);

			configuration.setIpadCert(new ByteArrayBody(
					certContent, certName));
			configuration.setIpadCertPassPhrase(certPassword);
		}

		// iphonecertdev
		if(msgConfig.has("iphonecertdev"))
		{
			configuration.setValid(true);
			JSONObject jObj = msgConfig.getJSONObject("iphonecertdev");
			String certName = jObj.getString("name");
			String certPassword = jObj.getString("passwd");

			String certRoute = ARTIFACT_KEY_MSG + "/iphonecertdev";
			certContent = waasAPIHelper.getCertContent(httpSession, projectId, certRoute);

			configuration.setAppleCertDev(new ByteArrayBody(
					certContent, certName));

			configuration.setAppleDevCertPassPhrase(certPassword);
		}

		// iphonecertprod
		if(msgConfig.has("iphonecertprod"))
		{
			configuration.setValid(true);
			JSONObject jObj = msgConfig.getJSONObject("iphonecertprod");
			String certName = jObj.getString("name");
			String certPassword = jObj.getString("passwd");

			String certRoute = ARTIFACT_KEY_MSG + "/iphonecertprod";
			certContent = waasAPIHelper.getCertContent(httpSession, projectId, certRoute);

			configuration.setAppleCert(new ByteArrayBody(
					certContent, certName));
			configuration.setAppleCertPassPhrase(certPassword);
		}
	}

	/**
	 * POSTs any HttpEntity with the token header through a default client. Unlike the other
	 * request helpers it never throws: failures are logged with the URL and project, and null is
	 * returned, so callers must check for null before reading the status.
	 */
	public static HttpResponse postHttpResponse(String projectId, SessionState sessionState, 
			String url, String accessToken, HttpEntity entity) 
	{
		HttpResponse response = null;
		try {
			@SuppressWarnings("resource")
			CloseableHttpClient client = HttpClients.createDefault();
			HttpPost uploadFile = new HttpPost(url);
			uploadFile.addHeader("X-Kony-Authorization", accessToken);
			uploadFile.setEntity(entity);
			response = client.execute(uploadFile);
		} catch (Exception e) {
			PortalLoggerUtil.log(projectId, "Exception while calling POST on [" + url + "] for App [" + projectId + "]", logger,
					Level.ERROR, sessionState, e);
			response = null;
		}
		return response;
	}

	/**
	 * Reads the FEATURE_OBJECT_SERVICES_ENABLED system property; a missing property means false,
	 * and only "true" in any case turns the feature on.
	 */
	public static boolean isObjectServiceFeatureEnabled()
	{
		String isObjectServicesFeatureEnabled = System.getProperty("FEATURE_OBJECT_SERVICES_ENABLED");
		if (isObjectServicesFeatureEnabled == null)
			isObjectServicesFeatureEnabled = String.valueOf(false);
		return Boolean.valueOf(isObjectServicesFeatureEnabled);
	}
	
	public static boolean isEMMPublishAsPreviewEnabled()
    {
	 //This feature is always enabled for onPremise system.
        if(RequestFilter.isOnPremiseSetup()){
            return true;
        }
        // Outside on-premise setups, the FEATURE_PUBLISH_AS_PREVIEW_ENABLED property decides, with
        // the same missing-means-false rule as the object services flag.
        String isPublishAsPreviewFeatureEnabled = System.getProperty("FEATURE_PUBLISH_AS_PREVIEW_ENABLED");
        if (isPublishAsPreviewFeatureEnabled == null)
            isPublishAsPreviewFeatureEnabled = String.valueOf(false);
        return Boolean.valueOf(isPublishAsPreviewFeatureEnabled);
    }

	// Returns a version qualified name with the format name/version
	public static String createVersionQualifiedName(
			String name, String version) {
		// "Orders" and "1.0" give "Orders/1.0".
		return name + "/" + version;
	}

	// Splits into [0] = name, [1] = version
	public static String[] splitVersionQualifiedName(String nameVersion) {
		// Splits on every slash: "Orders/1.0" gives two elements, while a value without a slash
		// gives a one-element array, so reading index 1 needs a length check.
		return nameVersion.split("/");

	}
	
	/**
	 * Only the exact, case-sensitive types "Integration" and "ObjectService" are versioned; a null
	 * serviceType throws NullPointerException.
	 */
	public static boolean isVersionEnabledService(String serviceType) {
		if(!serviceType.equals("Integration") &&
			!serviceType.equals("ObjectService")){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs an object service test on a remote test endpoint: the project's object-service
	 * definition is uploaded as a multipart part, together with the object id, optional payload
	 * and query parameters, and the user's headers are copied onto the request. The input JSON
	 * must hold testServiceURL, testOperationName, testObjectId, testPayLoad, testQueryParams and
	 * testHeaders, since getString and getJSONArray throw on missing keys. Any status other than
	 * 200 becomes a CustomException carrying that status as its code; otherwise the body is
	 * returned as text.
	 */
	@SuppressWarnings("deprecation")
	public String getTestServiceResponse(HttpSession httpSession, String projectId, JSONObject jsonObjectToTest) throws Exception
	{
		byte objectServiceByteArray[] = waasAPIHelper.getServiceDefinitionAsBytes(httpSession, projectId, "objectsvcs");
		
		String testServiceURL = jsonObjectToTest.getString("testServiceURL");
		testServiceURL = StringUtils.stripEnd(testServiceURL,"/");
		String testOperationName = jsonObjectToTest.getString("testOperationName");
		
		
		StringBuilder testServiceUrlSb = new StringBuilder();
		testServiceUrlSb.append(testServiceURL).append("/api/v1/test/service/").append(testOperationName);
		
		
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The definition bytes are sent as a file named after the operation, for example
		// "getUser.xml".
		entity.addPart(new FormBodyPart("serviceconfig", new ByteArrayBody(objectServiceByteArray, testOperationName+".xml")));
		
		String testObjectId = jsonObjectToTest.getString("testObjectId");
		entity.addPart("testObjectId", new StringBody(testObjectId));
		
		String testPayload = jsonObjectToTest.getString("testPayLoad");
		
		// Blank payload and query parameters are left out of the request instead of being sent
		// empty.
		if(StringUtils.isNotBlank(testPayload)){
			entity.addPart("testPayLoad", new StringBody(testPayload));
		}
		
		String testQueryParams = jsonObjectToTest.getString("testQueryParams");
		
		if(StringUtils.isNotBlank(testQueryParams)){
			entity.addPart("testQueryParams", new StringBody(testQueryParams));
		}
		
		HttpPost postRequest = new HttpPost(testServiceUrlSb.toString());
		// The token comes from the accounts_token session attribute, the same one fillSessionState
		// copies into the claims token.
		postRequest.addHeader("X-Kony-Authorization", (String) httpSession.getAttribute("accounts_token"));
		postRequest.setEntity(entity);
		
		//Retrieve test headers	
		JSONArray jsonArray = jsonObjectToTest.getJSONArray("testHeaders");
				
		for (int i = 0; i < jsonArray.length(); i++) {
			
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String testHeaderKey = jsonObject.getString("id");
			String testHeaderValue = jsonObject.getString("value");
			
			// Header rows with a blank id or value are skipped.
			if(StringUtils.isNotBlank(testHeaderKey) && StringUtils.isNotBlank(testHeaderValue)){
				postRequest.addHeader(testHeaderKey, testHeaderValue);
			}
		}
		
		HttpContext context = new BasicHttpContext();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = RestUtil.httpExecute(httpClient, postRequest, context);
		
		int statusCode = response.getStatusLine().getStatusCode();
		if(statusCode != 200){
			// The message names the stripped base test URL, not the full request path.
			String errorMessage = "POST to "+testServiceURL+" failed with "+statusCode;
			throw new CustomException(errorMessage, statusCode);
		}
		
		return RestUtil.getContentAsStringSafe(response);
	}

	
	/**
	 * Assembles the bulk authorization import for a published app: one app entry with session
	 * settings and a single users role, one resource namespace for integration, orchestration and
	 * object services, one for sync when configured, and permission entries for every resource.
	 * Each resource comes in a wildcard and a plain form; all four permissions c, r, u and d go to
	 * the users role on the wildcard form and to the public role on the plain form. Any exception
	 * is logged and yields null instead of a partial result.
	 */
	public AppAuthZResource buildAppAuthZResource(PublishOperationContext publishOperationContext) {
		String appInstanceId = publishOperationContext.getAppInstanceId();
		HttpSession httpSession=publishOperationContext.getHttpSession();
		String projectId = publishOperationContext.getProjectId();
		String environmentName = publishOperationContext.getEnvironmentName();
		SessionState sessionState = publishOperationContext.getSessionState();
		// The environment GUID comes from the session state, while the environment name used in
		// namespace ids comes from the publish context.
		String environmentId = sessionState.getEnvironmentGuid();
		String authUrl = sessionState.getAuthUrl();		
		
		try {
			JSONObject applicationObj =  waasAPIHelper.getApplication(httpSession, projectId);
			String appProjectId = applicationObj.getString("id");
			String appBaseId = appProjectId;
			// Tenant id taken from the auth URL; it prefixes each role namespace id built below.
			String accountId = apiHelper.getAuthServiceTenantIdFromAuthUrl(authUrl);

			AppAuthZAppResource appAuthZAppResource = new AppAuthZAppResource();
			appAuthZAppResource.setBaseid(appBaseId);
			appAuthZAppResource.setEnvguid(environmentId);
			
			JSONObject appSettingsObj;
			
			appSettingsObj = waasAPIHelper.getApplicationSettings(httpSession, projectId);
			
			// Settings are optional: auto_extend and the two timeout values are copied only when
			// present, and the settings field is a JSON string parsed here.
			if(appSettingsObj!=null){
				JSONObject settingsJObj=new JSONObject(appSettingsObj.getString("settings"));
				if(settingsJObj.has("auto_extend")){
					Boolean autoExtendFlag = settingsJObj.getBoolean("auto_extend");
					appAuthZAppResource.setAuto_extend(autoExtendFlag);
				}
				if(settingsJObj.has("session_idle_timeout_mins")){
					Integer session_idle_timeout_mins = settingsJObj.getInt("session_idle_timeout_mins");
					appAuthZAppResource.setSession_idle_timeout_mins(session_idle_timeout_mins);
				}
				if(settingsJObj.has("session_max_duration_mins")){
					Integer session_max_duration_mins = settingsJObj.getInt("session_max_duration_mins");
					appAuthZAppResource.setSession_max_duration_mins(session_max_duration_mins);
				}
			}
			
			AppAuthZRolesResource usersRole = new AppAuthZRolesResource();
			// Default role for signed-in users; it is switched to the public role below when the
			// app has no identity providers.
			usersRole.setRoleid(APP_USER_ROLE_ID);

			ArrayList<AppAuthZRolesResource> appAuthzRolesResourceList = new ArrayList<AppAuthZRolesResource>();
			
			JSONArray identitySvcUrlsArray = waasAPIHelper.getIdentitySvcUrls(httpSession, appProjectId);
			ArrayList<AppAuthZGroupResource> appAuthZGroupResourceList = new ArrayList<AppAuthZGroupResource>();			
			// One group per identity provider; only their ids are attached to the users role at
			// the end.
			for (int j = 0; j < identitySvcUrlsArray.length(); j++) {
				String providerSkuri = identitySvcUrlsArray.getString(j);

				//Resolving Identity Service URLs containing $filter
				if(providerSkuri.contains("$filter")){
					providerSkuri = identityProviderHelper.getIdentityServiceUrlByName(httpSession, providerSkuri);
				}

				// The provider name read from the resolved URL gives the group id, which also
				// serves as the group name below.
				String providerName = APIHelper.extractProviderName(providerSkuri);
				String appId = authAPIHelper.buildProviderGroupId(providerName);

				AppAuthZGroupResource providerAppAuthZGroupResource = new AppAuthZGroupResource();

				providerAppAuthZGroupResource.setGroupid(appId);
				providerAppAuthZGroupResource.setGroup_name(appId);
				providerAppAuthZGroupResource.setGroup_desc("Group for Provider " + providerName);
				appAuthZGroupResourceList.add(providerAppAuthZGroupResource);
			}
			ArrayList<AppAuthZGroupResource> groupsList = new ArrayList<AppAuthZGroupResource>();
			// With no identity providers the users role becomes the public role, so the wildcard
			// and plain grants below both go to the public role id.
			if(identitySvcUrlsArray.length()== 0){
				usersRole.setRoleid(APP_ANONYMOUS_ROLE_ID);
			}
			
			//Start of preparing Resource Permissions
		
			ArrayList<AppAuthZResourceNsResource> resnsResourceList = new ArrayList<AppAuthZResourceNsResource>();
			ArrayList<AppAuthZRolePermResource> appAuthZRolePermResourceList = new ArrayList<AppAuthZRolePermResource>();
			
			// Every resource gets all four of these permissions, so each wildcard and plain pair
			// adds eight permission entries.
			String[] authzServicePermissions = {"c", "r", "u", "d"};
		
			JSONArray integrationServices = waasAPIHelper.getServices(sessionState,
					projectId, "integration");

			JSONArray orchestrationServices = waasAPIHelper.getServices(
					sessionState, projectId,
					"orchestration");

			JSONArray objectServices = waasAPIHelper
					.getServices(sessionState, projectId,
							"objectsvcs");

			//Append the orchestration services to integrationServices.
			for (int i = 0; i < orchestrationServices.length(); i++) {
				// Orchestration and object services are appended to the array returned for
				// integration services, so object services also receive the integration-style
				// resources in the loop below, and their metadata resources afterwards.
				integrationServices.put(orchestrationServices.get(i));
			}

			//Append the Object services to integrationServices.
			for (int j = 0; j < objectServices.length(); j++) {
				integrationServices.put(objectServices.get(j));
			}

			AppAuthZResourceNsResource appAuthZIntegrationResourceNs = null;
			ArrayList<AppAuthZResourcesResource> appAuthZIntegrationResourcesList = null;
			// The integration namespace and its list are created only when at least one service of
			// the three kinds exists; otherwise both stay null.
			if (integrationServices.length() > 0) {
				appAuthZIntegrationResourceNs = createResourceNamespace(environmentName);
				appAuthZIntegrationResourcesList = new ArrayList<AppAuthZResourcesResource>();
				// For one integration service and one object service this loop creates 4 resources
				// and 16 permission entries, two resources and eight entries per service.
				for (int j = 0; j < integrationServices.length(); j++) {
					JSONObject tmp = integrationServices.getJSONObject(j);
					// Create a wildcard and a plain resource for every service
					String integServiceWildcardResourceId = authAPIHelper.buildIntegrationServiceResource(tmp.getString("name"), true);
					AppAuthZResourcesResource integServiceWildcardResource = new AppAuthZResourcesResource();
					integServiceWildcardResource.setResourceid(integServiceWildcardResourceId);
					integServiceWildcardResource.setResource_name(integServiceWildcardResourceId);
					integServiceWildcardResource.setResource_desc("Integration Service Wildcard Resource");
					appAuthZIntegrationResourcesList.add(integServiceWildcardResource);
					
					String integServiceResourceId = authAPIHelper.buildIntegrationServiceResource(tmp.getString("name"), false);
					AppAuthZResourcesResource integServiceResource = new AppAuthZResourcesResource();
					integServiceResource.setResourceid(integServiceResourceId);
					integServiceResource.setResource_name(integServiceResourceId);
					integServiceResource.setResource_desc("Integration Service Resource");
					appAuthZIntegrationResourcesList.add(integServiceResource);
					
					//grant full permissions on the wildcard resource to the users role and on the plain resource to the public role
					String permissionNsId = "g";
					// Tenant t1 and instance a1 give the role namespace "t1.auth/apps/a1"; "g" is
					// the fixed permission namespace for all grants.
					String roleNsId = accountId + ".auth/apps/" + appInstanceId;
					String integrationResourceNsId = appAuthZIntegrationResourceNs.getResnsid();
					
					for (String permission : authzServicePermissions) {
						
						AppAuthZRolePermResource appAuthZWildCardServiceRolePermResouce = new AppAuthZRolePermResource(usersRole.getRoleid(), 
								permission, permissionNsId,
								integServiceWildcardResourceId, integrationResourceNsId, roleNsId);
						
						appAuthZRolePermResourceList.add(appAuthZWildCardServiceRolePermResouce);
						
						AppAuthZRolePermResource appAuthZServiceRolePermResouce = new AppAuthZRolePermResource(
								APP_ANONYMOUS_ROLE_ID, 
								permission, permissionNsId,
								integServiceResourceId, integrationResourceNsId, roleNsId);
						
						appAuthZRolePermResourceList.add(appAuthZServiceRolePermResouce);
					}
					
				}
				
				// The metadata call after this block appends more resources to the same list
				// object given here.
				appAuthZIntegrationResourceNs.setResources(appAuthZIntegrationResourcesList);
				resnsResourceList.add(appAuthZIntegrationResourceNs);
			}
			
			//Create a wildcard and a plain metadata resource for each object service
			setMetadataResourcesForObjectServices(objectServices, appAuthZIntegrationResourceNs, appAuthZIntegrationResourcesList, accountId, environmentName
					, appInstanceId, usersRole, appAuthZRolePermResourceList, authzServicePermissions);
			
			// Sync resources are added only when sync is configured in the workspace for this
			// project, in their own namespace derived from the environment name and "Sync".
			if (waasAPIHelper.isSyncConfiguredInWorkspace(httpSession, projectId)) {
				String syncServiceId = projectId; //Fallback when the sync meta has no id
				JSONObject syncMeta = waasAPIHelper.getSyncConfigMeta(httpSession, projectId);
				if (syncMeta != null && syncMeta.has("id")) {
					syncServiceId = syncMeta.getString("id");
				}
				
				//Get Id of the Resource Namespace to create
				String syncResourceNsId = authAPIHelper.getResourceNsId(environmentName, "Sync");
				//set the description for resource namespace
				String resourceNsDescription = "Resource Namespace for " + syncResourceNsId;
				//Create the resource namespace
				
				AppAuthZResourceNsResource appAuthZSyncResourceNs = new AppAuthZResourceNsResource();
				appAuthZSyncResourceNs.setResns_name(syncResourceNsId);
				appAuthZSyncResourceNs.setResnsid(syncResourceNsId);
				appAuthZSyncResourceNs.setResns_desc(resourceNsDescription);
				
				ArrayList<AppAuthZResourcesResource> appAuthZSyncResourcesList = new ArrayList<AppAuthZResourcesResource>();

				//grant full permissions on the wildcard resources to the users role and on the plain resources to the public role
				String permissionNsId = "g";
				String roleNsId = accountId + ".auth/apps/" + appInstanceId;
				
				
				// Four sync resources are built in turn: wildcard and plain download, then
				// wildcard and plain upload. The id variable is reused, so each resource is built
				// before the next id replaces it.
				String currentSyncReqResourceId = authAPIHelper.buildSyncServiceDownloadResource(syncServiceId, true);
				AppAuthZResourcesResource syncServiceWildcardDownloadResource = new AppAuthZResourcesResource();
				syncServiceWildcardDownloadResource.setResourceid(currentSyncReqResourceId);
				syncServiceWildcardDownloadResource.setResource_name(currentSyncReqResourceId);
				syncServiceWildcardDownloadResource.setResource_desc("Sync Service Wildcard Download Resource for App " + applicationObj.getString("name"));
				appAuthZSyncResourcesList.add(syncServiceWildcardDownloadResource);
				
				currentSyncReqResourceId = authAPIHelper.buildSyncServiceDownloadResource(syncServiceId, false);
				AppAuthZResourcesResource syncServiceDownloadResource = new AppAuthZResourcesResource();
				syncServiceDownloadResource.setResourceid(currentSyncReqResourceId);
				syncServiceDownloadResource.setResource_name(currentSyncReqResourceId);
				syncServiceDownloadResource.setResource_desc("Sync Service Download Resource for App " + applicationObj.getString("name"));
				appAuthZSyncResourcesList.add(syncServiceDownloadResource);
				
				
				currentSyncReqResourceId = authAPIHelper.buildSyncServiceUploadResource(syncServiceId, true);
				AppAuthZResourcesResource syncServiceWildcardUploadResource = new AppAuthZResourcesResource();
				syncServiceWildcardUploadResource.setResourceid(currentSyncReqResourceId);
				syncServiceWildcardUploadResource.setResource_name(currentSyncReqResourceId);
				syncServiceWildcardUploadResource.setResource_desc("Sync Service Wildcard Upload Resource for App " + applicationObj.getString("name"));
				appAuthZSyncResourcesList.add(syncServiceWildcardUploadResource);

				currentSyncReqResourceId = authAPIHelper.buildSyncServiceUploadResource(syncServiceId, false);
				AppAuthZResourcesResource syncServiceUploadResource = new AppAuthZResourcesResource();
				syncServiceUploadResource.setResourceid(currentSyncReqResourceId);
				syncServiceUploadResource.setResource_name(currentSyncReqResourceId);
				syncServiceUploadResource.setResource_desc("Sync Service Upload Resource for App " + applicationObj.getString("name"));
				appAuthZSyncResourcesList.add(syncServiceUploadResource);
				
				// For each permission, four entries: wildcard download and upload for the users
				// role, plain download and upload for the public role, 16 entries in total.
				for (String permission : authzServicePermissions) {
					
				AppAuthZRolePermResource appAuthZWildCardServiceRolePermResouceDownload = new AppAuthZRolePermResource(usersRole.getRoleid(), 
						permission, permissionNsId,
						syncServiceWildcardDownloadResource.getResourceid(), syncResourceNsId, roleNsId);
				appAuthZRolePermResourceList.add(appAuthZWildCardServiceRolePermResouceDownload);
				
				AppAuthZRolePermResource appAuthZServiceRolePermResouceDownload = new AppAuthZRolePermResource(
						APP_ANONYMOUS_ROLE_ID, 
						permission, permissionNsId,
						syncServiceDownloadResource.getResourceid(), syncResourceNsId, roleNsId);
				
				appAuthZRolePermResourceList.add(appAuthZServiceRolePermResouceDownload);

				AppAuthZRolePermResource appAuthZWildCardServiceRolePermResouceUpload = new AppAuthZRolePermResource(usersRole.getRoleid(), 
						permission, permissionNsId,
						syncServiceWildcardUploadResource.getResourceid(), syncResourceNsId, roleNsId);
				appAuthZRolePermResourceList.add(appAuthZWildCardServiceRolePermResouceUpload);
				
				AppAuthZRolePermResource appAuthZServiceRolePermResouceUpload = new AppAuthZRolePermResource(
						APP_ANONYMOUS_ROLE_ID, 
						permission, permissionNsId,
						syncServiceUploadResource.getResourceid(), syncResourceNsId, roleNsId);
				
				appAuthZRolePermResourceList.add(appAuthZServiceRolePermResouceUpload);

				}
				
				appAuthZSyncResourceNs.setResources(appAuthZSyncResourcesList);
				
				resnsResourceList.add(appAuthZSyncResourceNs);
			}
			
			//create the group array
			ArrayList<String> groups = new ArrayList<String>();
			// Only group ids are attached to the role; the groups list and role namespace list
			// handed to AppAuthZResource are still empty here.
			for (AppAuthZGroupResource appAuthZGroup : appAuthZGroupResourceList) {
				groups.add(appAuthZGroup.getGroupid());
			}
			usersRole.setGroups(groups);
			appAuthzRolesResourceList.add(usersRole);
			
			//Associate roles to app object
			appAuthZAppResource.setRoles(appAuthzRolesResourceList);
			
			//Create Apps resource object
			ArrayList<AppAuthZAppResource> appsResourceList = new ArrayList<AppAuthZAppResource>();
			appsResourceList.add(appAuthZAppResource);
			
			//Create Authz resource object and assign the value
			ArrayList<AppAuthZRoleNsResource> rolensResourceList = new ArrayList<AppAuthZRoleNsResource>();
			AppAuthZResource appAuthZResource = new AppAuthZResource(groupsList, rolensResourceList,
					appsResourceList, resnsResourceList, appAuthZRolePermResourceList);
			
			return appAuthZResource;
			
		} catch (Exception e) {
			PortalLoggerUtil.log(projectId, "Exception while creating Bulk Import Resource for App [" + appInstanceId + "] ", logger,
					Level.ERROR, sessionState, e);
			return null;
		}
		
	}
	
	/**
	 * Adds a wildcard and a plain metadata resource for each object service to the integration
	 * resource list, with the same four-permission grants as the integration loop: wildcard to the
	 * users role, plain to the public role. The namespace and list arguments are non-null whenever
	 * objectServices has entries, because the caller appends object services to the integration
	 * array before creating them; with no object services the loop body never runs.
	 */
	private void setMetadataResourcesForObjectServices(JSONArray objectServices, AppAuthZResourceNsResource appAuthZIntegrationResourceNs,
			ArrayList<AppAuthZResourcesResource> appAuthZIntegrationResourcesList, String accountId, String environmentName, String appInstanceId, AppAuthZRolesResource usersRole
			, ArrayList<AppAuthZRolePermResource> appAuthZRolePermResourceList, String[] authzServicePermissions) {
		
		for (int j = 0; j < objectServices.length(); j++) {
			JSONObject tmp = objectServices.getJSONObject(j);
			String objectServiceName = tmp.getString("name");
			String metadataWildcardReourceId = authAPIHelper.buildObjectServiceMetadataResource(objectServiceName, true);
			
			AppAuthZResourcesResource objectSvcWildcardResource = new AppAuthZResourcesResource();
			objectSvcWildcardResource.setResourceid(metadataWildcardReourceId);
			objectSvcWildcardResource.setResource_name(metadataWildcardReourceId);
			objectSvcWildcardResource.setResource_desc("Wildcard Metadata resource for Object Service - " + objectServiceName );
			appAuthZIntegrationResourcesList.add(objectSvcWildcardResource);
			
			String metadataResourceId = authAPIHelper.buildObjectServiceMetadataResource(objectServiceName, false);
			AppAuthZResourcesResource objectSvcResource = new AppAuthZResourcesResource();
			objectSvcResource.setResourceid(metadataResourceId);
			objectSvcResource.setResource_name(metadataResourceId);
			objectSvcResource.setResource_desc("Metadata resource for Object Service - " + objectServiceName );
			appAuthZIntegrationResourcesList.add(objectSvcResource);
			
			//grant full permissions on the wildcard resource to the users role and on the plain resource to the public role
			String permissionNsId = "g";
			String roleNsId = accountId + ".auth/apps/" + appInstanceId;
			String integrationResourceNsId = appAuthZIntegrationResourceNs.getResnsid();
			
			for (String permission : authzServicePermissions) {
				
				AppAuthZRolePermResource appAuthZWildCardServiceRolePermResouce = new AppAuthZRolePermResource(usersRole.getRoleid(), 
						permission, permissionNsId,
						metadataWildcardReourceId, integrationResourceNsId, roleNsId);
				
				appAuthZRolePermResourceList.add(appAuthZWildCardServiceRolePermResouce);
				
				AppAuthZRolePermResource appAuthZServiceRolePermResouce = new AppAuthZRolePermResource(
						APP_ANONYMOUS_ROLE_ID, 
						permission, permissionNsId,
						metadataResourceId, integrationResourceNsId, roleNsId);
				
				appAuthZRolePermResourceList.add(appAuthZServiceRolePermResouce);
			}
			
			
   		}
	}

	/**
	 * Builds the integration resource namespace, whose id, also used as its name and in its
	 * description, comes from the environment name; the caller attaches the resources afterwards.
	 */
	private AppAuthZResourceNsResource createResourceNamespace(
			String environmentName) {
		
		
		//Get Id of the Resource Namespace to create
		String integrationResourceNsId = authAPIHelper.getResourceNsId(environmentName, "Integration");
		//set the description for resource namespace
		String resourceNsDescription = "Resource Namespace for " + integrationResourceNsId;
		//Create the resource namespace
		
		AppAuthZResourceNsResource appAuthZIntegrationResourceNs = new AppAuthZResourceNsResource();
		appAuthZIntegrationResourceNs.setResnsid(integrationResourceNsId);
		appAuthZIntegrationResourceNs.setResns_name(integrationResourceNsId);
		appAuthZIntegrationResourceNs.setResns_desc(resourceNsDescription);
		
		return appAuthZIntegrationResourceNs;
	}

	/**
	 * Instance wrapper around the static fillSessionState for callers that hold a ServicesHelper.
	 */
	public SessionState setSessionState(HttpSession session) {

		SessionState sessionState = fillSessionState(session);

		return sessionState;
	}


	/**
	 * Returns the SessionState cached in the HTTP session, creating it when absent. A cached state
	 * is rebuilt when it has no consumer key but the session now has one, or when reading its key
	 * throws, for example if its ServiceConfiguration is null. On every call the tenant context,
	 * tokens, account GUID, auth URL, workspace URL and workspace id are copied again from the
	 * session, while the environment GUID, username and consumer credentials are set only when the
	 * state is built.
	 */
	public static SessionState fillSessionState(HttpSession session)  {

		SessionState state = (SessionState) session
				.getAttribute(SESSION_STATE_OBJ);
		boolean regenerateSessionState = state == null;

		if(state != null) {
			try {

				String httpSessionConsumerKey = (String) session
						.getAttribute("CONSUMER_KEY");

				String sessionStateConsumerKey = state.getServiceConfiguration().getAccountConsumerKey();

				if(StringUtils.isEmpty(sessionStateConsumerKey) && !StringUtils.isEmpty(httpSessionConsumerKey)) {
					regenerateSessionState = true;
				}
			}catch(Exception e) {
				regenerateSessionState = true;
				logger.error("fillSessionState(httpSession) :: Failed to check consumer key. SessionId "+session.getId()+". "
						+e.getMessage());
			}
		}

		if (regenerateSessionState) {
			state = new SessionState();

			// The new state is stored before its fields are set; the session holds this same
			// object, so the values set below reach it.
			session.setAttribute(SESSION_STATE_OBJ, state);

			ServiceConfiguration serviceConfiguration = new ServiceConfiguration();
			state.setServiceConfiguration(serviceConfiguration);
			serviceConfiguration.setAccountConsumerKey((String) session
					.getAttribute("CONSUMER_KEY"));

			serviceConfiguration.setAccountConsumerSecret((String) session
					.getAttribute("CONSUMER_SECRET"));

			// The account API base URL comes from a JVM system property, not from the session.
			serviceConfiguration.setAccountApiBaseUrl(System
					.getProperty(ACCOUNT_API_BASE_URL));

			state.setAccessToken((Token) session
					.getAttribute("oauth_token"));

			state.setClaimsToken((String) session
					.getAttribute("accounts_token"));

			state.setAccountGuid((String) session
					.getAttribute("account_guid"));

			state.setEnvironmentGuid((String) session
					.getAttribute("env_guid"));

			state.setUsername((String) session
					.getAttribute("name"));

			state.setAuthUrl((String) session
					.getAttribute("authService_url"));

			state.setWorkspaceURL((String) session
					.getAttribute("workspace_url"));

			String workspaceId = (String) session.getAttribute("workspaceId");
			state.setWorkspaceId(workspaceId);
			// The workspace id also serves as the tenant id and the hostname.
			state.setTenantId(workspaceId);
			state.setHostname(workspaceId);   


			// The debug line records only whether the tokens are present, never their values.
			DesignerLoggerUtil.logDebug(state.getHostname(), state.getUsername(), "ServicesHelper", "fillSessionState",
					"Session State members :  ACCOUNT_API_BASE_URL : " + serviceConfiguration.getAccountApiBaseUrl() + 
					", ACCOUNT_GUID : " + state.getAccountGuid() + 
					", Environment_GUID : " + state.getEnvironmentGuid() + 
					", IS_OAUTH_PRESENT : " + (state.getAccessToken() != null) + 
					", IS_CLAIMS_TOKEN_PRESENT : " + !StringUtils.isEmpty(state.getClaimsToken()));

		}

		// This shared path runs for both new and reused states, so the tenant context is set on
		// every call.
		state.setTenantContext((TenantContext) session
				.getAttribute("tenantcontext"));
		
		// Refresh tokens and workspace details from the http session on every call
		state.setAccessToken((Token) session
				.getAttribute("oauth_token"));

		state.setClaimsToken((String) session
				.getAttribute("accounts_token"));

		state.setAccountGuid((String) session
				.getAttribute("account_guid"));
		
		state.setAuthUrl((String) session
				.getAttribute("authService_url"));
		
		state.setWorkspaceURL((String) session
				.getAttribute("workspace_url"));
		
		String workspaceId = (String) session.getAttribute("workspaceId");
		state.setWorkspaceId(workspaceId);
		state.setTenantId(workspaceId);
		state.setHostname(workspaceId);

		return state;

	}

	/**
	 * getSession() creates a session when the request has none, so a state is always returned for
	 * some session.
	 */
	public static SessionState fillSessionState(HttpServletRequest req) {

		HttpSession session = req.getSession();
		return fillSessionState(session);

	}

	/**
	 * Appends a parameter with its type; a name equal to "id" in any case, such as "ID", is
	 * flagged as the key, while "userId" or "user.id" is not.
	 */
	private static void addParamToList(String parameter, String type,
			List<ServiceParameter> list) {

		ServiceParameter param = new ServiceParameter();
		param.setName(parameter);
		param.setType(type);

		if (parameter.equalsIgnoreCase("id")) {
			param.setKey(true);
		}

		list.add(param);
	}	

}
