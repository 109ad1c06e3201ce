/*
 * Holds string constants that name each client platform in several forms: the value seen in
 * responses, the values sent in zip and JSON payload requests, and a display label. It also holds
 * a platform type, a preview suffix, a charset name, user-group source names and zip entry keys.
 */
package com.wellato.mbaas.designer.helper;

public class ClientPlatformConstants {
	
	/**
	 * These are the response-side platform names. The Windows value starts with a capital W, while
	 * its JSON payload counterpart below is all lower case, so matching one against the other must
	 * respect case.
	 */
	public static final String IPHONE_RESPONSE_STRING = "iphone";
    public static final String IPAD_RESPONSE_STRING = "ipad";
    public static final String ANDROID_PHONE_RESPONSE_STRING = "android";
    public static final String ANDROID_TABLET_RESPONSE_STRING = "android_tablet";
	public static final String WINDOWS_PHONE_RESPONSE_STRING = "Winph81";
    public static final String WEB_RESPONSE_STRING = "webapp";
    
    public static final String PLATFORM_TYPE_PHONE = "PHONE";
    public static final String PLATFORM_TYPE_TABLET = "TABLET";
    
    /**
     * The zip payload names equal the response names for iPhone, iPad, Android phone and web. The
     * Android tablet and Windows phone values differ, so one set cannot stand in for the other.
     */
    public static final String IPHONE_ZIP_PAYLOAD_REQUEST_STRING = "iphone";
    public static final String IPAD_ZIP_PAYLOAD_REQUEST_STRING = "ipad";
    public static final String ANDROID_PHONE_ZIP_PAYLOAD_REQUEST_STRING = "android";
    public static final String ANDROID_TABLET_ZIP_PAYLOAD_REQUEST_STRING = "tabrcandroid";
	public static final String WINDOWS_PHONE_ZIP_PAYLOAD_REQUEST_STRING = "WP8.1";
    public static final String WEB_ZIP_PAYLOAD_REQUEST_STRING = "webapp";
	
	public static final String IPHONE_JSON_PAYLOAD_REQUEST_STRING = "iphone";
    public static final String IPAD_JSON_PAYLOAD_REQUEST_STRING = "ipad";
    public static final String ANDROID_PHONE_JSON_PAYLOAD_REQUEST_STRING = "android";
    public static final String ANDROID_TABLET_JSON_PAYLOAD_REQUEST_STRING = "android_tablet";
    public static final String WINDOWS_PHONE_JSON_PAYLOAD_REQUEST_STRING = "winph81";
    public static final String WEB_JSON_PAYLOAD_REQUEST_STRING = "webapp";
	
	public static final String IPHONE_DISPLAY_NAME = "iOS Phone";
    public static final String IPAD_DISPLAY_NAME = "iOS Tablet";
    public static final String ANDROID_PHONE_DISPLAY_NAME = "Android Phone";
    public static final String ANDROID_TABLET_DISPLAY_NAME = "Android Tablet";
	public static final String WINDOWS_PHONE_DISPLAY_NAME = "Windows Phone";
    public static final String WEB_DISPLAY_NAME = "Web Mobile";
        
    /**
     * This suffix is the same text that getEMMPreviewApp appends to an external app id.
     * UTF8_CHAR_ENCODING is the charset name that EMMAPIHelper passes to URLEncoder.
     */
    public static final String PREVIEW_APP_SUFFIX = "_preview";
    public static final String UTF8_CHAR_ENCODING = "UTF-8";
    
	/**
	 * EMMAPIHelper joins all three source names with commas into the source query parameter of its
	 * user and group searches.
	 */
	public static final String ADS_USER_GROUP_SOURCE = "ADS";
    public static final String LOCAL_USER_GROUP_SOURCE = "LOCAL";
	public static final String SAPHCM_USER_GROUP_SOURCE = "SAPHCM";
	
	public static final String ZIP_ENTRY_KEY_METADATA = "metadata";
	public static final String ZIP_ENTRY_KEY_THUMBNAIL = "thumbnail";
	public static final String ZIP_ENTRY_KEY_SCREENSHOT = "screenshot";
}
