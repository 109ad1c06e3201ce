/*
 * Maps each supported client platform to the strings it uses in different places: a display label,
 * its name in JSON requests, its name in zip requests, its name in responses, and a PHONE or
 * TABLET form factor. Values are fixed in the constructor and only read through the getters.
 */
package com.wellato.mbaas.portal.util;

public enum ClientPlatform {
    IOS_PHONE("iOS Phone", "iphone", "iphone",
            "iphone", "PHONE"),
    IOS_TABLET("iOS Tablet", "ipad", "ipad",
            "ipad", "TABLET"), ANDROID_PHONE("Android Phone", "android", "android",
            "android", "PHONE"), ANDROID_TABLET("Android Tablet", "android_tablet", "tabrcandroid",
            "android_tablet", "TABLET"), WINDOWS_PHONE("Windows Phone", "winph81", "WP8.1",
            "Winph81", "PHONE"), WEB_PHONE("Web Mobile",
            "webapp", "webapp", "webapp", "PHONE");
    
    private String nameInJsonRequestPayload;
    private String nameInZipRequestPayload;
    private String nameInResponsePayload;
    private String displayName;
    private String platformType;
    
    /**
     * Arguments arrive in the order display name, JSON name, zip name, response name, type. The
     * third parameter fills nameInZipRequestPayload despite its shorter name.
     */
    private ClientPlatform(String displayName, String nameInJsonRequestPayload, String nameInRequestPayload,
            String nameInResponsePayload, String platformType) {
        this.displayName = displayName;
        this.nameInJsonRequestPayload = nameInJsonRequestPayload;
        this.nameInZipRequestPayload = nameInRequestPayload;
        this.nameInResponsePayload = nameInResponsePayload;
        this.platformType = platformType;
    }
    
    public String getNameInJsonRequestPayload() {
        return this.nameInJsonRequestPayload;
    }
    
    public String getNameInZipRequestPayload() {
        return this.nameInZipRequestPayload;
    }
    
    public String getNameInResponsePayload() {
        return this.nameInResponsePayload;
    }
    
    public String getDisplayName() {
        return this.displayName;
    }
    
    public String getPlatformType() {
        return this.platformType;
    }
    
}
