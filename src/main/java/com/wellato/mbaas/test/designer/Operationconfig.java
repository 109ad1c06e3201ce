/*
 * Mutable settings for one service operation: endpoint, HTTP method, caching, SOAP, processor,
 * authentication and retry values, each exposed through a getter and setter. The HTTP method and
 * response encoding start from the first entries of the lists in RESTOperationForm. Setting a SOAP
 * action also replaces the HTTP method, so the order of setter calls matters.
 */
package com.wellato.mbaas.test.designer;

import com.wellato.mbaas.designer.formom.RESTOperationForm;

public class Operationconfig {

    private boolean cachable;
    private String cacheDuration;
    private boolean decodeResponseBody;
    private String endpointUrl;
    /**
     * Defaults to the first entry of RESTOperationForm's verb list, and setSoapAction later
     * replaces it with the entry at index 2.
     */
    private String httpMethod = RESTOperationForm.httpVerbList[0];
    private String operationPath = "";
    /**
     * Defaults to the first entry of RESTOperationForm's response encoding list.
     */
    private String responseEncoding = RESTOperationForm.responseEncodingList[0];
    private String smsCode;
    private boolean smsEnabled;
    private String soapAction;
    private String soapVersion;
    private String libraryName;
    /**
     * Starts at -1 rather than the int default of 0, until setJarId is called.
     */
    private int jarId = -1;
    private String message;
    /**
     * String fields that start as "" are written as empty strings, while fields left null are
     * omitted by GsonHelper's default Gson. For example, serverAuthMode shows up as "" and userid
     * does not show up at all until it is set.
     */
    private String serverAuthMode = "";
    private String postprocessorname = "";
    private String preprocessorname = "";
    private String sockettimeout = "";
    private String dataObjectName = "";
    private String className;
    private String includecookies = "";
    /**
     * These start as null, so they stay absent from JSON produced by getGson until a value is
     * given.
     */
    private String userid = null;
    private String pwd = null;
    private String serverAuthHost = null;
    private String serverAuthNtlmDomain = null;
    private String methodName = null;
    private String preprocessorJS = "";
    private String postprocessorJS = "";
    private String retrycount = "";

    /**
     * The accessor names differ from the field they reach. Gson reads fields and not getters, so
     * this value's key comes from preprocessorname, not from PreProcessorClass.
     */
    public String getPreProcessorClass() {
        return preprocessorname;
    }

    public void setPreProcessorClass(String preProcessorClass) {
        this.preprocessorname = preProcessorClass;
    }

    /**
     * Reads and writes the postprocessorname field, so the same naming split as the pre-processor
     * pair applies here.
     */
    public String getPostProcessorClass() {
        return postprocessorname;
    }

    public void setPostProcessorClass(String postProcessorClass) {
        this.postprocessorname = postProcessorClass;
    }

    public String getSockettimeout() {
        return sockettimeout;
    }

    public void setSockettimeout(String sockettimeout) {
        this.sockettimeout = sockettimeout;
    }

    public String getDataObjectName() {
        return dataObjectName;
    }

    public void setDataObjectName(String dataObjectName) {
        this.dataObjectName = dataObjectName;
    }

    /**
     * Primitive booleans default to false and are always written, unlike the null-default strings.
     */
    public boolean getCachable() {
        return cachable;
    }

    public void setCachable(boolean cachable) {
        this.cachable = cachable;
    }

    public String getCacheDuration() {
        return cacheDuration;
    }

    public void setCacheDuration(String cacheDuration) {
        this.cacheDuration = cacheDuration;
    }

    public boolean getDecodeResponseBody() {
        return decodeResponseBody;
    }

    public void setDecodeResponseBody(boolean decodeResponseBody) {
        this.decodeResponseBody = decodeResponseBody;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public int getJarId() {
        return jarId;
    }

    public void setJarId(int jarId) {
        this.jarId = jarId;
    }

    public String getOperationPath() {
        return operationPath;
    }

    public void setOperationPath(String operationPath) {
        this.operationPath = operationPath;
    }

    public String getResponseEncoding() {
        return responseEncoding;
    }

    public void setResponseEncoding(String responseEncoding) {
        this.responseEncoding = responseEncoding;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public boolean getSmsEnabled() {
        return smsEnabled;
    }

    public void setSmsEnabled(boolean smsEnabled) {
        this.smsEnabled = smsEnabled;
    }

    public String getSoapAction() {
        return soapAction;
    }

    /**
     * Besides storing the action, this also sets httpMethod to index 2 of the verb list. A later
     * setHttpMethod call overrides that choice, and an earlier one is lost.
     */
    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
        this.setHttpMethod(RESTOperationForm.httpVerbList[2]);
    }

    public String getSoapVersion() {
        return soapVersion;
    }

    public void setSoapVersion(String soapVersion) {
        this.soapVersion = soapVersion;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getServerAuthMode() {
        return serverAuthMode;
    }

    public void setServerAuthMode(String serverAuthMode) {
        this.serverAuthMode = serverAuthMode;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public String getIncludecookies() {
        return includecookies;
    }

    public void setIncludecookies(String includecookies) {
        this.includecookies = includecookies;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Stored and returned as plain text; no encoding is applied in this class.
     */
    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getServerAuthHost() {
        return serverAuthHost;
    }

    public void setServerAuthHost(String serverAuthHost) {
        this.serverAuthHost = serverAuthHost;
    }

    public String getServerAuthNtlmDomain() {
        return serverAuthNtlmDomain;
    }

    public void setServerAuthNtlmDomain(String serverAuthNtlmDomain) {
        this.serverAuthNtlmDomain = serverAuthNtlmDomain;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getPreprocessorJS() {
        return preprocessorJS;
    }

    public void setPreprocessorJS(String preprocessorJS) {
        this.preprocessorJS =  preprocessorJS;
    }

    public String getPostprocessorJS() {
        return postprocessorJS;
    }

    public void setPostprocessorJS(String postprocessorJS) {
        this.postprocessorJS= postprocessorJS;
    }
    
    /**
     * Kept as a string that starts empty; no numeric check happens here.
     */
    public String getRetrycount() {
        return retrycount;
    }

    public void setRetrycount(String retrycount) {
        this.retrycount = retrycount;
    }
}
