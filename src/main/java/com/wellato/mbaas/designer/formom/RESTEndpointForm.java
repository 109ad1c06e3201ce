/*
 * Holds a REST endpoint's HTTP authentication mode and credentials, NTLM host and domain, proxy
 * choice, identity-service link and three provider-info strings, and moves them between
 * representations. The representations are an Endpoint's string config map (createEndpoint and
 * populate(Endpoint)), a JSON config object (populate with JSONObject and populateJSON), and
 * per-operation service params or JSON operation config (the two updateOperation overloads). The
 * auth mode decides what travels: userid and password only when the mode is not none, host and
 * domain only for ntlm. isValid checks the base URL and required credentials, and
 * populateProfileParms rewrites params already present on services for a profile.
 */
package com.wellato.mbaas.designer.formom;

import com.wellato.sd.entity.ConfigParam;
import com.wellato.sd.entity.Endpoint;
import com.wellato.sd.entity.EndpointType;
import com.wellato.sd.entity.Service;
import com.konylabs.middleware.common.EncryptDecryptText;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class RESTEndpointForm extends EndpointForm
{
    /**
     * Marker value of authenticationServiceType; createEndpoint and populateJSON write the
     * identityProvider keys only when the type equals this string.
     */
    protected static final String IDENTITY_PROVIDER = "IdentityProvider";
    /**
     * Defaults to none, so a fresh form writes no credentials and no NTLM keys until a mode is set
     * or populated.
     */
    private HttpAuthenticationType authenticationType = HttpAuthenticationType.none;
    private String authenticationUserID = null;
    private String authenticationPassword = null;
    private String ntlmHost = null;
    private String ntlmDomain = null;
    /**
     * Kept positive here but stored inverted as "ignorehttpproxy" in the Endpoint map and service
     * params, and as is under "use_proxy" in JSON.
     */
    private boolean useHttpProxy = false;
    protected String identityProviderName = null;
    protected String identityProviderType = null;
    /**
     * Starts as IDENTITY_PROVIDER; populate(Endpoint) sets it to null when no provider name is
     * stored, and the JSON populate takes it from "authservicetype".
     */
    protected String authenticationServiceType = IDENTITY_PROVIDER;
    /**
     * This and the next two strings are copied out only when not blank, so empty values never
     * reach the config.
     */
    private String dependentJarInfo;
    private String urlProviderInfo;
    private String dataProviderInfo;
    
    public RESTEndpointForm()
    {
        // A new form starts with type XML, set through the inherited setter.
        setType(EndpointType.XML);
    }
    
    public HttpAuthenticationType getAuthenticationType()
    {
        return authenticationType;
    }

    public void setAuthenticationType(HttpAuthenticationType authenticationType)
    {
        this.authenticationType = authenticationType;
    }

    public String getAuthenticationUserID()
    {
        return authenticationUserID;
    }

    public void setAuthenticationUserID(String authenticationUserID)
    {
        this.authenticationUserID = authenticationUserID;
    }

    public String getAuthenticationPassword()
    {
        return authenticationPassword;
    }

    public void setAuthenticationPassword(String authenticationPassword)
    {
        this.authenticationPassword = authenticationPassword;
    }
    
    public String getNtlmHost() {
        return ntlmHost;
    }

    public void setNtlmHost(String ntlmHost) {
        this.ntlmHost = ntlmHost;
    }

    public String getNtlmDomain() {
        return ntlmDomain;
    }

    public void setNtlmDomain(String ntlmDomain) {
        this.ntlmDomain = ntlmDomain;
    }

    public boolean isUseHttpProxy() {
        return useHttpProxy;
    }

    public void setUseHttpProxy(boolean useHttpProxy) {
        this.useHttpProxy = useHttpProxy;
    }

    
    /**
     * Validates reference to other assets (for e.g. the reference to identity service) in service
     * Returns error message if reference is not valid
     * @param providers the identity providers linked to the app
     * @param serviceName the name of the service
     * @return error message, or null if the reference is valid
     * @throws Exception 
     */
    
    @Override
    public String validateReference(Object providers, String serviceName) throws Exception {
        
        // Unchecked cast, so any argument that is not a JSONArray throws ClassCastException; a
        // blank provider name counts as no reference and yields null.
        JSONArray identityProviders = (JSONArray) providers;
        
        String errorMessage=null;
        if (StringUtils.isNotBlank(identityProviderName) && !(identityProviderHelper.isProviderPresent(identityProviders, identityProviderName))) {
            errorMessage = "Identity Service '" + identityProviderName + "' associated with service '" + serviceName + "' is not linked to this app.";
        }
        return errorMessage;
    }
    
    @Override
    public Endpoint createEndpoint()
    {
        Endpoint endpoint = super.createEndpoint();
        
        // The endpoint's config is replaced by this new map, so every key it holds afterwards is
        // written by the steps below.
        Map<String,String> config = new HashMap<String,String>();
        endpoint.setConfig(config);
        
        // Null-safe check; when it passes, a null name or type is still stored as a null map
        // value.
        if (authenticationServiceType != null && authenticationServiceType.equals(IDENTITY_PROVIDER)){
            config.put("identityProvider", identityProviderName);
            config.put("identityProviderType", identityProviderType);
        }
        
        if (authenticationType != HttpAuthenticationType.none)
        {
            // Inside this branch the mode is never none, so authType is always the enum's string
            // form, which populate(Endpoint) turns back with valueOf.
            String authType = authenticationType == HttpAuthenticationType.none ? "" : authenticationType.toString();
            config.put("server.auth.mode", authType);
            config.put("userid", authenticationUserID);
            
            String passwordValue = authenticationPassword; 
            // Encrypted only when isEncryptSecureInfo() is true; populate(Endpoint) decrypts under
            // the same flag, so both sides must see the same setting or the password round-trips
            // wrong.
            if (isEncryptSecureInfo()) {
                passwordValue = EncryptDecryptText.encryptText(passwordValue);
            }
            config.put("pwd", passwordValue);            
        }
        
        if (authenticationType == HttpAuthenticationType.ntlm)
        {
            config.put("server.auth.host", ntlmHost);
            config.put("server.auth.ntlm.domain", ntlmDomain);            
        }
        // Always written and inverted: useHttpProxy true stores "false".
        config.put("ignorehttpproxy", Boolean.toString(!isUseHttpProxy()));
        if(!StringUtils.isBlank(dependentJarInfo)){
            config.put("dependentJar", dependentJarInfo);
        }
        if(!StringUtils.isBlank(dataProviderInfo)){
            config.put("dataprovider", dataProviderInfo);
        }
        if(!StringUtils.isBlank(urlProviderInfo)){
            config.put("urlprovider", urlProviderInfo);
        }

        return endpoint;
    }
    
    @Override
    public void populate(Endpoint endpoint)
    {
        super.populate(endpoint);
        
        identityProviderName = (String) endpoint.getConfig().get("identityProvider");
        identityProviderType = (String) endpoint.getConfig().get("identityProviderType");
        // The service type is derived from the name alone: an empty or missing name gives null, so
        // a later createEndpoint writes no identityProvider keys.
        authenticationServiceType = StringUtils.isEmpty(identityProviderName) ? null : IDENTITY_PROVIDER;
        
        String authType = (String) endpoint.getConfig().get("server.auth.mode");
        // Missing or blank mode means none; any other text goes to valueOf, which throws
        // IllegalArgumentException if it names no constant.
        if (! StringUtils.isNotBlank(authType))
        {
            authenticationType = HttpAuthenticationType.none;
        }
        else
        {
            authenticationType = HttpAuthenticationType.valueOf(authType);
        }
        
        // For mode none the credential fields are left unchanged, so values from an earlier
        // populate stay on the form.
        if (authenticationType != HttpAuthenticationType.none)
        {
            authenticationUserID = (String) endpoint.getConfig().get("userid");
            authenticationPassword = (String) endpoint.getConfig().get("pwd");
            if (isEncryptSecureInfo()) {
                authenticationPassword = EncryptDecryptText.decryptText(authenticationPassword);
            }
        }
        
        if (authenticationType == HttpAuthenticationType.ntlm)
        {
            ntlmHost = (String) endpoint.getConfig().get("server.auth.host");
            ntlmDomain = (String) endpoint.getConfig().get("server.auth.ntlm.domain");
        }
        String ignoreProxyStr = (String) endpoint.getConfig().get("ignorehttpproxy");
        // With the key missing or empty the proxy flag keeps its value; parseBoolean is
        // case-insensitive, so "TRUE" gives useHttpProxy false and anything other than "true"
        // gives true.
        if (StringUtils.isNotEmpty(ignoreProxyStr)) {
            setUseHttpProxy(!Boolean.parseBoolean(ignoreProxyStr));
        }
        
        // Set without a presence check, so a missing key resets each of these three fields to
        // null.
        setDependentJarInfo((String) endpoint.getConfig().get("dependentJar"));
        
        setUrlProviderInfo((String) endpoint.getConfig().get("urlprovider"));
        
        setDataProviderInfo((String) endpoint.getConfig().get("dataprovider"));


    }

    public void populate(String serviceName, EndpointType endpointType, String baseUrl, JSONObject endpointConfig)
    {
        super.populate(serviceName,endpointType,baseUrl);
        
        // isNull is true both for a missing key and a JSON null, so either gives a null service
        // type.
        authenticationServiceType = endpointConfig.isNull("authservicetype")? null : endpointConfig.getString("authservicetype");
        if (StringUtils.isNotBlank(authenticationServiceType)){
            if (authenticationServiceType.equals(IDENTITY_PROVIDER)){
                // getString throws JSONException when the type is IDENTITY_PROVIDER but
                // "identityProvider" is missing, while the provider type is optional.
                identityProviderName = endpointConfig.getString("identityProvider");
                if (endpointConfig.has("identityProviderType")){
                    identityProviderType = endpointConfig.getString("identityProviderType");
                }
            }
        }
        
        // Without "http_auth_mode" all auth fields keep their current values.
        if (endpointConfig.has("http_auth_mode"))
        {
            String authType = endpointConfig.getString("http_auth_mode");
            if (! StringUtils.isNotBlank(authType))
            {
                authenticationType = HttpAuthenticationType.none;
            }
            else
            {
                authenticationType = HttpAuthenticationType.valueOf(authType);
            }
            
            if (authenticationType != HttpAuthenticationType.none)
            {
                // "userid" is required (getString throws if absent), whereas an absent or null
                // "pwd" gives a null password; the password is taken as given, with no decryption.
                authenticationUserID = endpointConfig.getString("userid");
                String password = null;
                if (! endpointConfig.isNull("pwd"))
                    password = endpointConfig.getString("pwd");
                authenticationPassword = password;
            }
            
            if (authenticationType == HttpAuthenticationType.ntlm)
            {
                // Both NTLM keys are required for ntlm mode; a missing one throws JSONException.
                ntlmHost = endpointConfig.getString("http_ntlm_host");
                ntlmDomain = endpointConfig.getString("http_ntlm_domain");
            }
        }
        
                
        // These optional keys overwrite a field only when present, unlike populate(Endpoint),
        // which resets the provider strings.
        if (endpointConfig.has("use_proxy"))
        {
            useHttpProxy = endpointConfig.getBoolean("use_proxy");
        }
        if (endpointConfig.has("dependentJar")){
            dependentJarInfo = endpointConfig.getString("dependentJar");
        }
        if (endpointConfig.has("urlprovider")){
            urlProviderInfo = endpointConfig.getString("urlprovider");
        }
        if (endpointConfig.has("dataprovider")){
            dataProviderInfo = endpointConfig.getString("dataprovider");
        }
    }

    @Override
    public void populateJSON(String appId, JSONObject object, HttpSession httpSession) throws Exception
    {
        super.populateJSON(appId, object, httpSession);
        
        // The object must already hold a "config" JSONObject, else getJSONObject throws.
        JSONObject endpointConfig = object.getJSONObject("config");        
        endpointConfig.put("http_auth_mode", authenticationType);
        endpointConfig.put("use_proxy", isUseHttpProxy());
        // org.json drops a key whose value is null, so a null service type leaves
        // "authservicetype" absent, which the JSON populate reads back as null.
        endpointConfig.put("authservicetype", authenticationServiceType);
        
        if (authenticationServiceType != null && authenticationServiceType.equals(IDENTITY_PROVIDER)){
            endpointConfig.put("identityProvider", identityProviderName);
            endpointConfig.put("identityProviderType", identityProviderType);
        }
        
        if (authenticationType != HttpAuthenticationType.none)
        {
            endpointConfig.put("userid", authenticationUserID);

            String passwordValue = authenticationPassword;
            // Encrypted under the same flag as createEndpoint, but the JSON populate reads "pwd"
            // without decrypting, so a round trip through JSON with the flag on keeps the
            // encrypted text.
            if (isEncryptSecureInfo()) {
                passwordValue = EncryptDecryptText.encryptText(passwordValue);
            }

            endpointConfig.put("pwd", passwordValue);
        }
        
        if (authenticationType == HttpAuthenticationType.ntlm)
        {
            endpointConfig.put("http_ntlm_host", ntlmHost);
            endpointConfig.put("http_ntlm_domain", ntlmDomain);
        }
        if(StringUtils.isNotBlank(dependentJarInfo)){
            endpointConfig.put("dependentJar", dependentJarInfo);
        }
        if(StringUtils.isNotBlank(dataProviderInfo)){
            endpointConfig.put("dataprovider", dataProviderInfo);
        }
        if(StringUtils.isNotBlank(urlProviderInfo)){
            endpointConfig.put("urlprovider", urlProviderInfo);
        }
    }

    @Override
    public void updateOperation(Service service, OperationForm operationForm)
    {
        super.updateOperation(service, operationForm);
        
        // Params are appended to the service's existing list without a duplicate check, so calling
        // this twice for one service adds each entry twice.
        ArrayList<ConfigParam> params = service.getServiceConfig().getServiceConfig();
        
        // Throws ClassCastException for any operation form that is not a RESTOperationForm.
        RESTOperationForm restOperationForm = (RESTOperationForm) operationForm;
        
        // Mode none becomes an empty string, which populate(Endpoint) reads as none; unlike
        // createEndpoint, the mode param is always added and no userid or pwd params are.
        String authType = authenticationType == HttpAuthenticationType.none ? "" : authenticationType.toString();
        
        ConfigParam authMode = new ConfigParam();
        authMode.setName("server.auth.mode");
        authMode.setValue(authType);
        params.add(authMode);
        
        if (authenticationType == HttpAuthenticationType.ntlm)
        {
            ConfigParam ntlmHost = new ConfigParam();
            ntlmHost.setName("server.auth.host");
            ntlmHost.setValue(this.ntlmHost);
            params.add(ntlmHost);
            
            ConfigParam ntlmDomain = new ConfigParam();
            ntlmDomain.setName("server.auth.ntlm.domain");
            ntlmDomain.setValue(this.ntlmDomain);
            params.add(ntlmDomain);
        }
        
        ConfigParam ignoreHttpProxy = new ConfigParam();
        ignoreHttpProxy.setName("ignorehttpproxy");
        // Inverted like createEndpoint: useHttpProxy true stores "false".
        ignoreHttpProxy.setValue(Boolean.toString(!useHttpProxy));
        params.add(ignoreHttpProxy);
        
        ConfigParam httpMethod = new ConfigParam();
        httpMethod.setName("http.method");
        httpMethod.setValue(restOperationForm.getHttpMethod());
        params.add(httpMethod);
        
        ConfigParam dataObject = new ConfigParam();
        dataObject.setName("dataObjectName");
        dataObject.setValue(restOperationForm.getDataObjectName());
        params.add(dataObject);
    }
    
    @Override
    public String isValid(SessionState sessionState)
    {
    	// The parent's error takes precedence; REST checks run only when it returns null.
    	String errorMessage = super.isValid(sessionState);
    	if (errorMessage != null)
    	    return errorMessage;
    	
    	try
        {
            URIBuilder uri = new URIBuilder(getAddress());
            
            String uriScheme = uri.getScheme();
            if (StringUtils.isEmpty(uriScheme))
                return "Base URL is not a well-formed URI. Scheme is not specified.";
            if (! (uriScheme.equalsIgnoreCase("http") || uriScheme.equalsIgnoreCase("https")))
                return "Base URL is not a well-formed URI. Scheme should be http or https.";
        }
        catch (URISyntaxException e)
        {
            return "Base URL is not a well-formed URI. " + e.getMessage();
        }
    	
    	// Any mode other than none needs a user ID, and ntlm also needs host and domain; the
    	// password is not checked.
    	if (authenticationType != HttpAuthenticationType.none)
        {
            if (StringUtils.isEmpty(authenticationUserID))
                return "UserID needs to be specified.";
            
            if (authenticationType == HttpAuthenticationType.ntlm)
            {
                if (StringUtils.isEmpty(ntlmDomain) || StringUtils.isEmpty(ntlmHost))
                    return "NTLM Host and Domain need to be specified.";
            }
        }
    	
    	return null;
    }
    
    @Override
    public void updateEndpointAddressAndOperationPath(String operationUrl, OperationForm operationForm)
    {
        String endpointAddress = getAddress();
        operationForm.setEndpointAddress(endpointAddress);
        
        operationForm.setOperationPath(operationUrl.substring(endpointAddress.length()));
    }
    
    /**
     * Update the REST specific information of the operation form into JSON operation
     * @param operationObject
     * @param operationForm
     * @throws URISyntaxException
     */
    @Override
    public void updateOperation(JSONObject operationObject, OperationForm operationForm) throws URISyntaxException
    {
        super.updateOperation(operationObject, operationForm);
        
        // Requires an existing "operationconfig" object on the operation, else getJSONObject
        // throws.
        JSONObject operationConfigObject = operationObject.getJSONObject("operationconfig");
        
        RESTOperationForm restOperationForm = (RESTOperationForm) operationForm;
        
        // Mode none is written as an empty string, matching the service-param form.
        String authType = authenticationType == HttpAuthenticationType.none ? "" : authenticationType.toString();
        
        operationConfigObject.put("serverAuthMode", authType);
        
        if (authenticationType != HttpAuthenticationType.none)
        {
            operationConfigObject.put("userid", authenticationUserID);
            // Same encryption rule as populateJSON.
            String passwordValue = authenticationPassword;
            if (isEncryptSecureInfo()) {
                passwordValue = EncryptDecryptText.encryptText(passwordValue);
            }
            operationConfigObject.put("pwd", passwordValue);
        }
        
        if (authenticationType == HttpAuthenticationType.ntlm)
        {
            operationConfigObject.put("serverAuthHost", ntlmHost);
            operationConfigObject.put("serverAuthNtlmDomain", ntlmDomain);
        }
        
        operationConfigObject.put("httpMethod", restOperationForm.getHttpMethod());
        
        operationConfigObject.put("dataObjectName", restOperationForm.getDataObjectName());
    }
    
    public static void populateProfileParms(Endpoint endpoint, ArrayList<Service> services, JSONObject profileConfig)
    {
        // The profile must hold "config" even when only "url" is used, since getJSONObject throws
        // if it is missing.
        JSONObject svcConfigParams = profileConfig.getJSONObject("config");
        
        String url = null;
        // The old URL is kept before the endpoint is changed so it can be found inside each
        // service's endpointUrl param.
        if (profileConfig.has("url"))
        {
            url = endpoint.getUrl();
            endpoint.setUrl(profileConfig.getString("url"));
        }
        
        for (Service service : services)
        {
            ArrayList<ConfigParam> params = service.getServiceConfig().getServiceConfig();
            for (int i = 0; i < params.size(); i++)
            {
                ConfigParam param = params.get(i);
                String name = param.getName();
                // Rewritten only when the profile supplied a URL and the old one was not blank.
                if (name.equals("endpointUrl") && (! StringUtils.isBlank(url)))
                {
                    String endpointUrl = param.getValue();
                    param.setValue(endpointUrl.replaceFirst(Pattern.quote(url), Matcher.quoteReplacement(endpoint.getUrl())));
                }
                else if (param.getName().equals("ignorehttpproxy") && svcConfigParams.has("ignorehttpproxy"))
                {
                    // The profile's value is copied without inverting, and only params already on
                    // the service are changed; none are added.
                    param.setValue(Boolean.toString(svcConfigParams.getBoolean("ignorehttpproxy")));
                }
            }
        }
    }

    public String getDependentJarInfo() {
        return dependentJarInfo;
    }

    public void setDependentJarInfo(String dependentJarInfo) {
        this.dependentJarInfo = dependentJarInfo;
    }

    public String getUrlProviderInfo() {
        return urlProviderInfo;
    }

    public void setUrlProviderInfo(String urlProviderInfo) {
        this.urlProviderInfo = urlProviderInfo;
    }

    public String getDataProviderInfo() {
        return dataProviderInfo;
    }

    public void setDataProviderInfo(String dataProviderInfo) {
        this.dataProviderInfo = dataProviderInfo;
    }
}
