package com.wellato.mbaas.portal.entity;

import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * Push settings for one app. The fields for each platform stay null until they are set, apart from
 * the two defaults the constructor sets.
 */
public class KmsAppConfiguration extends JsonObject{
	private String appId,applicationName,status,blackBerryAppId,blackBerryAppPwd,blackBerryUrl,googleApiKey,appleCertUrl,appleCertPassPhrase,appleCertDevUrl,appleDevCertPassPhrase;
	private String ipadCertUrl,ipadCertPassPhrase,ipadCertDevUrl;
	/**
	 * Certificate payloads held as multipart bodies, so they can be attached to an HTTP upload
	 * next to the matching passphrase strings.
	 */
	private ByteArrayBody ipadCertDev,ipadCert,appleCertDev,appleCert;
	private String ipadDevCertPassPhrase;
	/**
	 * A Boolean wrapper, so it can be null if a caller or deserializer sets it to null. It starts
	 * as true.
	 */
	private Boolean appleApplicationMode;
	/**
	 * Kept as a String rather than a boolean, so any value a caller sets passes through unchanged.
	 */
	private String ipadCertAvailable;
	private String windows8ClientId,windows8ClientSecret;
	/**
	 * Nullable flags: null means not set, which is not the same as false. Callers must check for
	 * null before unboxing.
	 */
	private Boolean windowsPhone7,windowsPhone8;
	private String jpushAppKey,jpushMasterSecret;
	private Boolean messageOpenStatus;
	private String categoryName;
	private String createdDateStr;
	private String createdBy;
	private String lastModifiedBy;
	private String lastModifiedDateStr;
	private String message;
	private String id;
	/**
	 * Starts as false and changes only when setValid is called.
	 */
	private boolean isValid;
	
	/**
	 * Defaults: the entity is not valid, and appleApplicationMode is true rather than null.
	 */
	public KmsAppConfiguration(){
		this.setValid(false);
		this.setAppleApplicationMode(true);
	}

	/**
	 * @return the appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @param appId the appId to set
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * @param applicationName the applicationName to set
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the blackBerryAppId
	 */
	public String getBlackBerryAppId() {
		return blackBerryAppId;
	}

	/**
	 * @param blackBerryAppId the blackBerryAppId to set
	 */
	public void setBlackBerryAppId(String blackBerryAppId) {
		this.blackBerryAppId = blackBerryAppId;
	}

	/**
	 * @return the blackBerryAppPwd
	 */
	public String getBlackBerryAppPwd() {
		return blackBerryAppPwd;
	}

	/**
	 * @param blackBerryAppPwd the blackBerryAppPwd to set
	 */
	public void setBlackBerryAppPwd(String blackBerryAppPwd) {
		this.blackBerryAppPwd = blackBerryAppPwd;
	}

	/**
	 * @return the blackBerryUrl
	 */
	public String getBlackBerryUrl() {
		return blackBerryUrl;
	}

	/**
	 * @param blackBerryUrl the blackBerryUrl to set
	 */
	public void setBlackBerryUrl(String blackBerryUrl) {
		this.blackBerryUrl = blackBerryUrl;
	}

	/**
	 * @return the googleApiKey
	 */
	public String getGoogleApiKey() {
		return googleApiKey;
	}

	/**
	 * @param googleApiKey the googleApiKey to set
	 */
	public void setGoogleApiKey(String googleApiKey) {
		this.googleApiKey = googleApiKey;
	}

	/**
	 * @return the appleCertUrl
	 */
	public String getAppleCertUrl() {
		return appleCertUrl;
	}

	/**
	 * @param appleCertUrl the appleCertUrl to set
	 */
	public void setAppleCertUrl(String appleCertUrl) {
		this.appleCertUrl = appleCertUrl;
	}

	/**
	 * @return the appleCertPassPhrase
	 */
	public String getAppleCertPassPhrase() {
		return appleCertPassPhrase;
	}

	/**
	 * @param appleCertPassPhrase the appleCertPassPhrase to set
	 */
	public void setAppleCertPassPhrase(String appleCertPassPhrase) {
		this.appleCertPassPhrase = appleCertPassPhrase;
	}

	/**
	 * @return the appleCertDevUrl
	 */
	public String getAppleCertDevUrl() {
		return appleCertDevUrl;
	}

	/**
	 * @param appleCertDevUrl the appleCertDevUrl to set
	 */
	public void setAppleCertDevUrl(String appleCertDevUrl) {
		this.appleCertDevUrl = appleCertDevUrl;
	}

	/**
	 * @return the appleDevCertPassPhrase
	 */
	public String getAppleDevCertPassPhrase() {
		return appleDevCertPassPhrase;
	}

	/**
	 * @param appleDevCertPassPhrase the appleDevCertPassPhrase to set
	 */
	public void setAppleDevCertPassPhrase(String appleDevCertPassPhrase) {
		this.appleDevCertPassPhrase = appleDevCertPassPhrase;
	}

	/**
	 * @return the ipadCertUrl
	 */
	public String getIpadCertUrl() {
		return ipadCertUrl;
	}

	/**
	 * @param ipadCertUrl the ipadCertUrl to set
	 */
	public void setIpadCertUrl(String ipadCertUrl) {
		this.ipadCertUrl = ipadCertUrl;
	}

	/**
	 * @return the ipadCertPassPhrase
	 */
	public String getIpadCertPassPhrase() {
		return ipadCertPassPhrase;
	}

	/**
	 * @param ipadCertPassPhrase the ipadCertPassPhrase to set
	 */
	public void setIpadCertPassPhrase(String ipadCertPassPhrase) {
		this.ipadCertPassPhrase = ipadCertPassPhrase;
	}

	/**
	 * @return the ipadCertDevUrl
	 */
	public String getIpadCertDevUrl() {
		return ipadCertDevUrl;
	}

	/**
	 * @param ipadCertDevUrl the ipadCertDevUrl to set
	 */
	public void setIpadCertDevUrl(String ipadCertDevUrl) {
		this.ipadCertDevUrl = ipadCertDevUrl;
	}

	/**
	 * @return the ipadDevCertPassPhrase
	 */
	public String getIpadDevCertPassPhrase() {
		return ipadDevCertPassPhrase;
	}

	/**
	 * @param ipadDevCertPassPhrase the ipadDevCertPassPhrase to set
	 */
	public void setIpadDevCertPassPhrase(String ipadDevCertPassPhrase) {
		this.ipadDevCertPassPhrase = ipadDevCertPassPhrase;
	}

	/**
	 * @return the ipadCertDev
	 */
	public ByteArrayBody getIpadCertDev() {
		return ipadCertDev;
	}

	/**
	 * @param ipadCertDev the ipadCertDev to set
	 */
	public void setIpadCertDev(ByteArrayBody ipadCertDev) {
		this.ipadCertDev = ipadCertDev;
	}

	/**
	 * @return the ipadCert
	 */
	public ByteArrayBody getIpadCert() {
		return ipadCert;
	}

	/**
	 * @param ipadCert the ipadCert to set
	 */
	public void setIpadCert(ByteArrayBody ipadCert) {
		this.ipadCert = ipadCert;
	}

	/**
	 * @return the appleCertDev
	 */
	public ByteArrayBody getAppleCertDev() {
		return appleCertDev;
	}

	/**
	 * @param appleCertDev the appleCertDev to set
	 */
	public void setAppleCertDev(ByteArrayBody appleCertDev) {
		this.appleCertDev = appleCertDev;
	}

	/**
	 * @return the appleCert
	 */
	public ByteArrayBody getAppleCert() {
		return appleCert;
	}

	/**
	 * @param appleCert the appleCert to set
	 */
	public void setAppleCert(ByteArrayBody appleCert) {
		this.appleCert = appleCert;
	}

	/**
	 * @return the appleApplicationMode
	 */
	public Boolean getAppleApplicationMode() {
		return appleApplicationMode;
	}

	/**
	 * @param appleApplicationMode the appleApplicationMode to set
	 */
	public void setAppleApplicationMode(Boolean appleApplicationMode) {
		this.appleApplicationMode = appleApplicationMode;
	}

	/**
	 * @return the ipadCertAvailable
	 */
	public String getIpadCertAvailable() {
		return ipadCertAvailable;
	}

	/**
	 * @param ipadCertAvailable the ipadCertAvailable to set
	 */
	public void setIpadCertAvailable(String ipadCertAvailable) {
		this.ipadCertAvailable = ipadCertAvailable;
	}

	/**
	 * @return the windows8ClientId
	 */
	public String getWindows8ClientId() {
		return windows8ClientId;
	}

	/**
	 * @param windows8ClientId the windows8ClientId to set
	 */
	public void setWindows8ClientId(String windows8ClientId) {
		this.windows8ClientId = windows8ClientId;
	}

	/**
	 * @return the windows8ClientSecret
	 */
	public String getWindows8ClientSecret() {
		return windows8ClientSecret;
	}

	/**
	 * @param windows8ClientSecret the windows8ClientSecret to set
	 */
	public void setWindows8ClientSecret(String windows8ClientSecret) {
		this.windows8ClientSecret = windows8ClientSecret;
	}

	/**
	 * @return the windowsPhone7
	 */
	public Boolean getWindowsPhone7() {
		return windowsPhone7;
	}

	/**
	 * @param windowsPhone7 the windowsPhone7 to set
	 */
	public void setWindowsPhone7(Boolean windowsPhone7) {
		this.windowsPhone7 = windowsPhone7;
	}

	/**
	 * @return the windowsPhone8
	 */
	public Boolean getWindowsPhone8() {
		return windowsPhone8;
	}

	/**
	 * @param windowsPhone8 the windowsPhone8 to set
	 */
	public void setWindowsPhone8(Boolean windowsPhone8) {
		this.windowsPhone8 = windowsPhone8;
	}

	/**
	 * @return the jPushAppKey
	 */
	public String getJPushAppKey() {
		// The accessor is named JPush, but the field is jpushAppKey. A bean mapper derives the
		// property name from the accessor, not the field.
		return jpushAppKey;
	}

	/**
	 * @param jPushAppKey the jPushAppKey to set
	 */
	public void setJPushAppKey(String jPushAppKey) {
		this.jpushAppKey = jPushAppKey;
	}

	/**
	 * @return the jPushMasterSecret
	 */
	public String getJPushMasterSecret() {
		// Same naming split as the app key: the accessor says JPush and the field says jpush.
		return jpushMasterSecret;
	}

	/**
	 * @param jPushMasterSecret the jPushMasterSecret to set
	 */
	public void setJPushMasterSecret(String jPushMasterSecret) {
		this.jpushMasterSecret = jPushMasterSecret;
	}

	/**
	 * @return the messageOpenStatus
	 */
	public Boolean getMessageOpenStatus() {
		// Can be null when it was never set, so unboxing it straight into a boolean throws.
		return messageOpenStatus;
	}

	/**
	 * @param messageOpenStatus the messageOpenStatus to set
	 */
	public void setMessageOpenStatus(Boolean messageOpenStatus) {
		this.messageOpenStatus = messageOpenStatus;
	}

	/**
	 * @return the categoryName
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * @param categoryName the categoryName to set
	 */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * @return the createdDateStr
	 */
	public String getCreatedDateStr() {
		return createdDateStr;
	}

	/**
	 * @param createdDateStr the createdDateStr to set
	 */
	public void setCreatedDateStr(String createdDateStr) {
		this.createdDateStr = createdDateStr;
	}

	/**
	 * @return the createdBy
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * @param createdBy the createdBy to set
	 */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * @return the lastModifiedBy
	 */
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	/**
	 * @param lastModifiedBy the lastModifiedBy to set
	 */
	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	/**
	 * @return the lastModifiedDateStr
	 */
	public String getLastModifiedDateStr() {
		return lastModifiedDateStr;
	}

	/**
	 * @param lastModifiedDateStr the lastModifiedDateStr to set
	 */
	public void setLastModifiedDateStr(String lastModifiedDateStr) {
		this.lastModifiedDateStr = lastModifiedDateStr;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the isValid
	 */
	public boolean isValid() {
		return isValid;
	}

	/**
	 * @param isValid the isValid to set
	 */
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	
}
