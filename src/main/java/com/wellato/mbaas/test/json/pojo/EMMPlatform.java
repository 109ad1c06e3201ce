/*
 * Holds one EMM platform entry: license counts, wrap, sign and certificate flags, publish and
 * delete permissions, state, version, owner and domain, plus a nested EMMPlatformRequestDetails.
 * Accessors read or replace fields directly and do no checks.
 */
package com.wellato.mbaas.test.json.pojo;

public class EMMPlatform {
	/**
	 * License counts are plain ints, 0 until set, and nothing here compares consumed with total.
	 */
	private int consumedAppLicenses;
	/**
	 * Stored in the field platform but exposed as getPlatformDetails and setPlatformDetails, so
	 * under JavaBeans naming the property is platformDetails.
	 */
	private EMMPlatformRequestDetails platform;
	/**
	 * Two wrap values exist side by side: the int wrap and the boolean isWrap, each with its own
	 * accessors.
	 */
	private int wrap;
	private boolean isCertAvailable;
	private boolean isWrap;
	private boolean status;
	private boolean canDelete;
	private boolean assigned;
	private String state;
	private String publishRestriction;
	private boolean canPublish;
	private String version;
	private int totalAppLicenses;
	private String binaryAppType;
	private String id;
	private boolean isSign;
	private boolean isMobileProvisioningAvailable;
	/**
	 * canUnpublish and stale are strings, unlike the boolean canPublish and canDelete, so their
	 * text is kept exactly as given.
	 */
	private String canUnpublish;
	private String owner;
	private String domain;
	private String stale;

	public int getConsumedAppLicenses() {
		return consumedAppLicenses;
	}

	public void setConsumedAppLicenses(int consumedAppLicenses) {
		this.consumedAppLicenses = consumedAppLicenses;
	}

	public EMMPlatformRequestDetails getPlatformDetails() {
		return platform;
	}

	public void setPlatformDetails(EMMPlatformRequestDetails platform) {
		this.platform = platform;
	}

	public int getWrap() {
		return wrap;
	}

	/**
	 * Overloaded with setWrap(boolean): an int argument sets wrap and a boolean sets isWrap, so
	 * setWrap(1) leaves isWrap unchanged.
	 */
	public void setWrap(int wrap) {
		this.wrap = wrap;
	}
  
	/**
	 * The getter has the same name as the field isCertAvailable, while the setter drops the is
	 * prefix.
	 */
	public boolean isCertAvailable() {
		return isCertAvailable;
	}

	public void setCertAvailable(boolean isCertAvailable) {
		this.isCertAvailable = isCertAvailable;
	}

	public boolean isWrap() {
		return isWrap;
	}

	public void setWrap(boolean isWrap) {
		this.isWrap = isWrap;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean isAssigned() {
		return assigned;
	}

	public void setAssigned(boolean assigned) {
		this.assigned = assigned;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPublishRestriction() {
		return publishRestriction;
	}

	public void setPublishRestriction(String publishRestriction) {
		this.publishRestriction = publishRestriction;
	}

	public boolean isCanPublish() {
		return canPublish;
	}

	public void setCanPublish(boolean canPublish) {
		this.canPublish = canPublish;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getTotalAppLicenses() {
		return totalAppLicenses;
	}

	public void setTotalAppLicenses(int totalAppLicenses) {
		this.totalAppLicenses = totalAppLicenses;
	}

	public String getBinaryAppType() {
		return binaryAppType;
	}

	public void setBinaryAppType(String binaryAppType) {
		this.binaryAppType = binaryAppType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSign() {
		return isSign;
	}

	public void setSign(boolean isSign) {
		this.isSign = isSign;
	}

	public boolean isMobileProvisioningAvailable() {
		return isMobileProvisioningAvailable;
	}

	public void setMobileProvisioningAvailable(boolean isMobileProvisioningAvailable) {
		this.isMobileProvisioningAvailable = isMobileProvisioningAvailable;
	}

	public String getCanUnpublish() {
		return canUnpublish;
	}

	public void setCanUnpublish(String canUnpublish) {
		this.canUnpublish = canUnpublish;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getStale() {
		return stale;
	}

	public void setStale(String stale) {
		this.stale = stale;
	}
}
