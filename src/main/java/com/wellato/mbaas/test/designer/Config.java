package com.wellato.mbaas.test.designer;

import com.wellato.mbaas.designer.formom.HttpAuthenticationType;

import java.util.List;

public class Config {

	/**
	 * Defaults to the name of HttpAuthenticationType.none, so a configuration that omits the mode
	 * means no HTTP authentication rather than null.
	 */
	private String httpAuthMode = HttpAuthenticationType.none.name();
	/**
	 * Boxed Boolean defaulting to false; a setter call with null still makes getUseProxy return
	 * null.
	 */
	private Boolean useProxy = false;

	private String wsdlType;
	private String wsdlFileName;
	private String wsdlurl;

	/**
	 * username and password are separate from userName and passWord below; the getter names differ
	 * only in case, so a bean mapper binds each pair to distinct properties.
	 */
	private String username;
	private String clientSecret;
	private String loginUrl;
	private String clientId;
	private String password;
	private String authservicetype;
	private String identityProvider;
	private String identityProviderType;

	private String jarId;
	private String scheme;
	private String gatewayAddress;
	private String port;
	private String callerId;
	private String callerGroup;
	private String headerPrefix;

	/**
	 * Second credential pair exposed as getUserName/getPassWord; keep the camel case, since
	 * renaming merges it with username/password.
	 */
	private String userName;
	private String passWord;

	private String apiDiscoveryType;
	private String ramlFileName;

	/**
	 * Null until set; callers must check before iterating.
	 */
	private List<Jars> dependentJar;

	private String rdbmsType;
	private String rdbmsDescription;
	private String rdbmsConnectionUrl;
	private String rdbmsUserId;
	private String rdbmsDriverClass;

  private String metadataSecurity;
	
	/**
	 * Parameter named username but writes userName, not the username field.
	 */
	public void setUserName(String username){
          userName=username;
	}
	
	public String getUserName(){
          return userName;
	}
	
	/**
	 * Writes passWord, not the password field of the same lowercase name.
	 */
	public void setPassWord(String password){
          passWord=password;
	}
	
	public String getPassWord(){
          return passWord;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAuthservicetype() {
		return authservicetype;
	}

	public void setAuthservicetype(String authservicetype) {
		this.authservicetype = authservicetype;
	}

	public String getIdentityProvider() {
		return identityProvider;
	}

	public void setIdentityProvider(String identityProvider) {
		this.identityProvider = identityProvider;
	}

	/**
	 * @return the wsdlType
	 */
	public String getWsdlType() {
		return wsdlType;
	}

	/**
	 * @param wsdlType
	 *            the wsdlType to set
	 */
	public void setWsdlType(String wsdlType) {
		this.wsdlType = wsdlType;
	}

	/**
	 * @return the wsdlFileName
	 */
	public String getWsdlFileName() {
		return wsdlFileName;
	}

	/**
	 * @param wsdlFileName
	 *            the wsdlFileName to set
	 */
	public void setWsdlFileName(String wsdlFileName) {
		this.wsdlFileName = wsdlFileName;
	}

	/**
	 * @return the wsdlurl
	 */
	public String getWsdlurl() {
		return wsdlurl;
	}

	/**
	 * @param wsdlurl
	 *            the wsdlurl to set
	 */
	public void setWsdlurl(String wsdlurl) {
		this.wsdlurl = wsdlurl;
	}

	/**
	 * @return the httpAuthMode
	 */
	public String getHttpAuthMode() {
		return httpAuthMode;
	}

	/**
	 * @param httpAuthMode
	 *            the httpAuthMode to set
	 */
	public void setHttpAuthMode(String httpAuthMode) {
		this.httpAuthMode = httpAuthMode;
	}

	/**
	 * @return the useProxy
	 */
	public Boolean getUseProxy() {
		return useProxy;
	}

	/**
	 * @param useProxy
	 *            the useProxy to set
	 */
	public void setUseProxy(Boolean useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * @return the jarId
	 */
	public String getJarId() {
		return jarId;
	}

	/**
	 * @param jarId
	 *            the jarId to set
	 */
	public void setJarId(String jarId) {
		this.jarId = jarId;
	}

	/**
	 * @return the dependentJar
	 */
	public List<Jars> getDependentJar() {
		return dependentJar;
	}

	/**
	 * @param dependentJar
	 *            the dependentJar to set
	 */
	public void setDependentJar(List<Jars> dependentJar) {
		this.dependentJar = dependentJar;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	/**
	 * Accessors are named gatewayaddress in lower case, so the bean property is "gatewayaddress"
	 * even though the field is gatewayAddress.
	 */
	public String getGatewayaddress() {
		return gatewayAddress;
	}

	public void setGatewayaddress(String gatewayaddress) {
		this.gatewayAddress = gatewayaddress;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getCallerId() {
		return callerId;
	}

	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}

	public String getCallerGroup() {
		return callerGroup;
	}

	public void setCallerGroup(String callerGroup) {
		this.callerGroup = callerGroup;
	}

	public String getHeaderPrefix() {
		return headerPrefix;
	}

	public void setHeaderPrefix(String headerPrefix) {
		this.headerPrefix = headerPrefix;
	}

	/**
	 * @return the rdbmsType
	 */
	public String getRdbmsType() {
		return rdbmsType;
	}

	/**
	 * @param rdbmsType
	 *            the rdbmsType to set
	 */
	public void setRdbmsType(String rdbmsType) {
		this.rdbmsType = rdbmsType;
	}

	/**
	 * @return the desc
	 */
	public String getRdbmsDesc() {
		return rdbmsDescription;
	}

	/**
	 * @param desc
	 *            the desc to set
	 */
	public void setRdbmsDesc(String desc) {
		this.rdbmsDescription = desc;
	}

	/**
	 * @return the userId
	 */
	public String getRdbmsUserId() {
		return rdbmsUserId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setRdbmsUserId(String userId) {
		this.rdbmsUserId = userId;
	}

	/**
	 * @return the rdbmsConnectionUrl
	 */
	public String getRdbmsConnUrl() {
		return rdbmsConnectionUrl;
	}

	/**
	 * @param url
	 *            the rdbmsConnectionUrl to set
	 */
	public void setRdbmsConnUrl(String url) {
		this.rdbmsConnectionUrl = url;
	}

	/**
	 * @return rdbmsDriverClass
	 */
	public String getRdbmsDriverClass() {
		return rdbmsDriverClass;
	}

	/**
	 * @param driverClass
	 *            : set Driver class
	 */
	public void setRdbmsDriverClass(String driverClass) {
		this.rdbmsDriverClass = driverClass;
	}

	/**
	 * @return the apiDiscoveryType
	 */
	public String getApiDiscoveryType() {
		return apiDiscoveryType;
	}

	/**
	 * @param apiDiscoveryType
	 *            the apiDiscoveryType to set
	 */
	public void setApiDiscoveryType(String apiDiscoveryType) {
		this.apiDiscoveryType = apiDiscoveryType;
	}

	/**
	 * @return the ramlFileName
	 */
	public String getRamlFileName() {
		return ramlFileName;
	}

	/**
	 * @param ramlFileName
	 *            the ramlFileName to set
	 */
	public void setRamlFileName(String ramlFileName) {
		this.ramlFileName = ramlFileName;
	}

	/**
	 * @return identityProviderType
	 */
	public String getIdentityProviderType() {
		return identityProviderType;
	}

	/**
	 * @param identityProviderType
	 *            : set Identity Provider Type
	 */
	public void setIdentityProviderType(String identityProviderType) {
		this.identityProviderType = identityProviderType;
	}

	
        /**
	 * @return metadataSecurity
	 */
	public String getMetadataSecurity() {
		return metadataSecurity;
	}

	/**
	 * @param metadataSecurity
	 *            : set Metadata Security
	 */
	public void setMetadataSecurity(String metadataSecurity) {
		this.metadataSecurity = metadataSecurity;
	}
}
