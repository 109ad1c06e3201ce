/*
 * Holds the data of one app binary for a platform as a bean. It covers identity and version, wrap
 * and sign flags, size and download link, the deviceIcon, guidebooks, screenshots and
 * provisioncerts holders, per-platform web app URLs, state flags, two timestamps and a list of
 * EMMRequestPolicyUser entries. Every getter and setter reads or replaces its field directly, with
 * no checks or conversions. The four EMMConsoleRequestObject fields and policyUsers start as new
 * empty objects, so a fresh instance returns non-null values for them, while strings start null,
 * booleans false and numbers 0.
 */
package com.wellato.mbaas.test.json.pojo;

import java.util.ArrayList;
import java.util.List;

public class BinaryPlatform {

    private String id;
    private String platformType;
    private String version;
    private String description;
    private String bundleIdentifier;
    /**
     * Both flags are false until set.
     */
    private boolean wrapRequired;
    private boolean signRequired;
    /**
     * Size is held as text, so no unit handling or numeric parsing happens here.
     */
    private String binarySize;
    private String binaryLink;
    /**
     * Raw int status that defaults to 0; this class gives no meaning to its values.
     */
    private int binaryPackageStatus;
    /**
     * Each holder starts as its own new empty object, so two instances share a holder only if a
     * setter is passed the same object.
     */
    private EMMConsoleRequestObject deviceIcon = new EMMConsoleRequestObject();
    private EMMConsoleRequestObject guidebooks = new EMMConsoleRequestObject();
    private EMMConsoleRequestObject screenshots = new EMMConsoleRequestObject();
    private EMMConsoleRequestObject provisioncerts = new EMMConsoleRequestObject();
    private String changeLog;
    /**
     * This field, mobileProvExpiryDate and directLaunch are stored as strings rather than booleans
     * or dates, so values pass through unchanged and callers must parse them.
     */
    private String isMobileProvUploaded;
    private String mobileProvExpiryDate;
    private String clientConfig;
    private String vpnUDID;
    private String directLaunch;
    private String binaryName;
    private String binaryAppType;
    private String customAttributeSetId;
    private String appManageIOSConfig;
    private String customAttributeSet;
    /**
     * One URL string per web target; each is independent and null until set.
     */
    private String androidWebappUrl;
    private String androidTabWebappUrl;
    private String iphoneWebappUrl;
    private String ipadWebappUrl;
    private String winph81WebappUrl;
    /**
     * State flags, all false on a new instance.
     */
    private boolean modified;
    private boolean allowSSO;
    /**
     * Timestamps are held as long values, 0 until set, and no unit conversion is applied.
     */
    private long lastUpdatedEpochTimestamp;
    private long createdEpochTimestamp;
    private boolean published;
    private boolean editable;
    private boolean upgradable;
    private boolean filesModified;
    /**
     * Starts as an empty ArrayList so that addPolicyUser works on a new instance without any
     * setup.
     */
    private List<EMMRequestPolicyUser> policyUsers = new ArrayList<EMMRequestPolicyUser>();

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getPlatformType() {
        return platformType;
    }
    public void setPlatformType(String platformType) {
        this.platformType = platformType;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public String getBundleIdentifier() {
        return bundleIdentifier;
    }

    public void setBundleIdentifier(String bundleIdentifier) {
        this.bundleIdentifier = bundleIdentifier;
    }

    public boolean isWrapRequired() {
        return wrapRequired;
    }

    public void setWrapRequired(boolean wrapRequired) {
        this.wrapRequired = wrapRequired;
    }

    public boolean isSignRequired() {
        return signRequired;
    }

    public void setSignRequired(boolean signRequired) {
        this.signRequired = signRequired;
    }

    public String getBinarySize() {
        return binarySize;
    }

    public void setBinarySize(String binarySize) {
        this.binarySize = binarySize;
    }

    public String getBinaryLink() {
        return binaryLink;
    }

    public void setBinaryLink(String binaryLink) {
        this.binaryLink = binaryLink;
    }

    public int getBinaryPackageStatus() {
        return binaryPackageStatus;
    }

    public void setBinaryPackageStatus(int binaryPackageStatus) {
        this.binaryPackageStatus = binaryPackageStatus;
    }

    /**
     * Returns the held object itself, so changes made through it show up in this bean.
     */
    public EMMConsoleRequestObject getDeviceIcon() {
        return deviceIcon;
    }

    /**
     * Replaces the holder by reference; passing null makes the getter return null afterwards.
     */
    public void setDeviceIcon(EMMConsoleRequestObject deviceIcon) {
        this.deviceIcon = deviceIcon;
    }

    public EMMConsoleRequestObject getGuidebooks() {
        return guidebooks;
    }

    public void setGuidebooks(EMMConsoleRequestObject guidebooks) {
        this.guidebooks = guidebooks;
    }

    public EMMConsoleRequestObject getScreenshots() {
        return screenshots;
    }

    public void setScreenshots(EMMConsoleRequestObject screenshots) {
        this.screenshots = screenshots;
    }

    public EMMConsoleRequestObject getProvisioncerts() {
        return provisioncerts;
    }

    public void setProvisioncerts(EMMConsoleRequestObject provisioncerts) {
        this.provisioncerts = provisioncerts;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    /**
     * The getter keeps the field's is prefix but returns a String, unlike the boolean is-getters
     * further down.
     */
    public String getIsMobileProvUploaded() {
        return isMobileProvUploaded;
    }

    public void setIsMobileProvUploaded(String isMobileProvUploaded) {
        this.isMobileProvUploaded = isMobileProvUploaded;
    }

    public String getMobileProvExpiryDate() {
        return mobileProvExpiryDate;
    }

    public void setMobileProvExpiryDate(String mobileProvExpiryDate) {
        this.mobileProvExpiryDate = mobileProvExpiryDate;
    }

    public String getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(String clientConfig) {
        this.clientConfig = clientConfig;
    }

    public String getVpnUDID() {
        return vpnUDID;
    }

    public void setVpnUDID(String vpnUDID) {
        this.vpnUDID = vpnUDID;
    }

    public String getDirectLaunch() {
        return directLaunch;
    }

    public void setDirectLaunch(String directLaunch) {
        this.directLaunch = directLaunch;
    }

    public String getBinaryName() {
        return binaryName;
    }

    public void setBinaryName(String binaryName) {
        this.binaryName = binaryName;
    }

    public String getBinaryAppType() {
        return binaryAppType;
    }

    public void setBinaryAppType(String binaryAppType) {
        this.binaryAppType = binaryAppType;
    }

    public String getCustomAttributeSetId() {
        return customAttributeSetId;
    }

    public void setCustomAttributeSetId(String customAttributeSetId) {
        this.customAttributeSetId = customAttributeSetId;
    }

    public String getAppManageIOSConfig() {
        return appManageIOSConfig;
    }

    public void setAppManageIOSConfig(String appManageIOSConfig) {
        this.appManageIOSConfig = appManageIOSConfig;
    }

    public String getCustomAttributeSet() {
        return customAttributeSet;
    }

    public void setCustomAttributeSet(String customAttributeSet) {
        this.customAttributeSet = customAttributeSet;
    }

    public String getAndroidWebappUrl() {
        return androidWebappUrl;
    }

    public void setAndroidWebappUrl(String androidWebappUrl) {
        this.androidWebappUrl = androidWebappUrl;
    }

    public String getAndroidTabWebappUrl() {
        return androidTabWebappUrl;
    }

    public void setAndroidTabWebappUrl(String androidTabWebappUrl) {
        this.androidTabWebappUrl = androidTabWebappUrl;
    }

    public String getIphoneWebappUrl() {
        return iphoneWebappUrl;
    }

    public void setIphoneWebappUrl(String iphoneWebappUrl) {
        this.iphoneWebappUrl = iphoneWebappUrl;
    }

    public String getIpadWebappUrl() {
        return ipadWebappUrl;
    }

    public void setIpadWebappUrl(String ipadWebappUrl) {
        this.ipadWebappUrl = ipadWebappUrl;
    }

    public String getWinph81WebappUrl() {
        return winph81WebappUrl;
    }

    public void setWinph81WebappUrl(String winph81WebappUrl) {
        this.winph81WebappUrl = winph81WebappUrl;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isAllowSSO() {
        return allowSSO;
    }

    public void setAllowSSO(boolean allowSSO) {
        this.allowSSO = allowSSO;
    }

    /**
     * Returns the stored value unchanged; it is 0 on an instance where it was never set.
     */
    public long getLastUpdatedEpochTimestamp() {
        return lastUpdatedEpochTimestamp;
    }

    public void setLastUpdatedEpochTimestamp(long lastUpdatedEpochTimestamp) {
        this.lastUpdatedEpochTimestamp = lastUpdatedEpochTimestamp;
    }

    public long getCreatedEpochTimestamp() {
        return createdEpochTimestamp;
    }

    public void setCreatedEpochTimestamp(long createdEpochTimestamp) {
        this.createdEpochTimestamp = createdEpochTimestamp;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isUpgradable() {
        return upgradable;
    }

    public void setUpgradable(boolean upgradable) {
        this.upgradable = upgradable;
    }

    public boolean isFilesModified() {
        return filesModified;
    }

    public void setFilesModified(boolean filesModified) {
        this.filesModified = filesModified;
    }

    /**
     * Returns the live list, not a copy, so a caller's edits change this bean's users.
     */
    public List<EMMRequestPolicyUser> getPolicyUsers() {
        return policyUsers;
    }

    /**
     * Stores the given list by reference, so later addPolicyUser calls append to that same list,
     * and after setPolicyUsers(null) they throw NullPointerException.
     */
    public void setPolicyUsers(List<EMMRequestPolicyUser> policyUsers) {
        this.policyUsers = policyUsers;
    }
    /**
     * Appends in call order with no duplicate check, so adding the same user twice leaves two
     * entries.
     */
    public void addPolicyUser(EMMRequestPolicyUser user) {
        this.policyUsers.add(user);
    }
}
