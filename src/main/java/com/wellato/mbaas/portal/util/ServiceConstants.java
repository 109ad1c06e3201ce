/*
 * Collects string keys, header names, property names, status values and numeric limits shared by
 * other classes. All fields are public static and final, except TOKEN_EXPIRY, which can be
 * reassigned.
 */
package com.wellato.mbaas.portal.util;

/**
 * This class contains a set of constants to be used across modules.
 */

public class ServiceConstants {
	/**
	 * Numeric error codes 1 and 2 are each paired with a message constant on the line that
	 * follows.
	 */
	public static final int INVALID_AUTH_TOKEN = 1;
	public static final String INVALID_AUTH_TOKEN_ERR_MSG  = "Invalid Access Token";
	public static final int INVALID_APPLICATION = 2;
	public static final String INVALID_APPLICATION_ERR_MSG = "Invalid Application";
	/**
	 * The lower-case values from here through CLAIMS_TOKEN are short keys. The upper-case values
	 * further down repeat their own constant names.
	 */
	public static final String SESSION_OAUTH_TOKEN = "oauth_token";
	public static final String SESSION_REQUEST_TOKEN = "request_token";
	public static final String SESSION_OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String ACCOUNT_GUID = "account_guid";
	public static final String ENVIRONMENT_GUID = "env_guid";
	public static final String TENANT_ID = "tenant_id";
	public static final String USER_NAME = "name";
	public static final String USER_GUID = "user_guid";
	public static final String ACCOUNTS = "accounts";
	public static final String ACCOUNT_NAME = "account_name";
	public static final String CLAIMS_TOKEN = "claims_token";
	/**
	 * These values are only the names of the key and the secret, not the values themselves.
	 */
	public static final String CONSUMER_KEY = "CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "CONSUMER_SECRET";
	public static final String REDIRECT_URL = "redirect_url";
	/**
	 * Holds the name of a parameter, not a file path.
	 */
	public static final String CLOUD_PROPERTIES_PATH_PARAM = "cloudPropertiesPath";
	public static final String AUTHSVC_TENANTS_BASE_URL = "AUTHSVC_TENANTS_BASE_URL";
	public static final String KONY_ACCOUNT_UI_BASE_URL = "KONY_ACCOUNT_UI_BASE_URL";
	public static final String KONY_ACCOUNT_API_BASE_URL = "KONY_ACCOUNT_API_BASE_URL";	
	public static final String KONY_ACCOUNTS_HEALTHCHECK_URL = "KONY_ACCOUNTS_HEALTHCHECK_URL";
	public static final String KONY_WORKSPACE_HEALTHCHECK_URL = "KONY_WORKSPACE_HEALTHCHECK_URL";
	public static final String AUTH_ENV_URL = "AUTH_ENV_URL";
	public static final String KMS_ENV_URL = "KMS_ENV_URL";
	public static final String DOCUMENTATION_BASE_URL = "DOCUMENTATION_BASE_URL";
	public static final String DOWNLOAD_BASE_URL = "DOWNLOAD_BASE_URL";
	public static final String PRIMARY_EMAIL = "PRIMARY_EMAIL";
	/**
	 * Has the same value as the literal session attribute key that PortalLoggerUtil reads the
	 * tenant context from.
	 */
	public static final String TENANT_CONTEXT = "tenantcontext";
	/**
	 * The header that HttpUtil.addRequestIdHeader puts on servlet responses and
	 * RestUtil.httpExecute puts on outgoing requests.
	 */
	public static final String X_Kony_RequestId = "X-Kony-RequestId";
	public static final String X_KONY_AUTHORIZATION = "X-Kony-Authorization";
	/**
	 * Its value is the standard method-override header name.
	 */
	public static final String X_HTTP_METHOD_OVERRRIDE = "X-HTTP-Method-Override";
	/**
	 * Boxed Integer values. MAX_RETRIES_OPERATION is separate from RestUtil.MAX_RETRIES, even
	 * though both are 3.
	 */
	public static final Integer MAX_TASKS_IN_QUEUE = 100;
	public static final Integer MAX_RETRIES_OPERATION = 3;
	public static final String WELCOME_PAGE = "_welcome_url_workspace";
	public static final String DEFAULT_WORKSPACE = "_default_workspace";
	public static final String DEFAULT_WORKSPACE_DESCRIPTION = "Description of Default Workspace";
	/**
	 * Written "1.0", while API_VERSION below is written "v1". The two use different formats and
	 * are not interchangeable.
	 */
	public static final String DEFAULT_API_VERSION = "1.0";
	public static final String ACCOUNTS_TOKEN = "accounts_token";
	public static final String ENVIRONMENTS_MAP = "environments_map";
	public static final String ACCOUNTS_MAP = "accounts_map";
	public static final String AUTH_SERVICE_URL = "authService_url";
	public static final String WORKSPACE_URL = "workspace_url";
	public static final String PUBLISH_STATUS = "_publish_status";
	public static final String IDENTITY_SERVICES = "identity_services";
	public static final String API_VERSION = "v1";
	public static final String SAML_PROVIDER = "adfs_over_saml";
	public static final String OAUTH2_PROVIDER = "salesforce";
	public static final String WORKSPACE_ID = "workspaceId";
	public static final String WAAS_BASE_URL = "WAAS_BASE_URL";
	public static final String ACCOUNT_INFO_MAP = "accounts_info_map";
	/**
	 * The only constant that is not final, so any code can reassign it.
	 */
	public static String TOKEN_EXPIRY = "token_expiry_time";
	/**
	 * The lower-case l suffix makes the literal a long, which is then boxed to Long.
	 */
	public static final Long EXPIRY_THRESHOLD = 1800000l;
	public static final String AUTHORIZATION = "Authorization";
	public static final String KMS_APP_ID_KEY = "KMSAppId";
	/**
	 * Capitalized application status labels. They are a different set from the lower-case
	 * PUBLISH_STATUS values further down.
	 */
	public static final String APP_STATUS_PUBLISHED = "Published";
	public static final String APP_STATUS_UNPUBLISHED = "Unpublished";
	public static final String RESOURCE_SCOPE_INTEGRATION = "integration";
	public static final String RESOURCE_SCOPE_MESSAGING = "messaging";
	public static final String RESOURCE_SCOPE_SYNC = "sync";
	public static final String OAUTH_COOKIE_KEY = "oauth";
	public static final String OAUTH_COOKIE_SAVED_SESSION_KEY = "oauth_cookie_saved";
	public static final String COOKIE_CHECK_ENABLED = "COOKIE_CHECK_ENABLED";
	public static final String MUNCHKIN_API_PRIVATE_KEY = "MUNCHKIN_API_PRIVATE_KEY";
	/**
	 * Lower-case publish states. "inprogress" and "notpublished" are written as single words.
	 */
	public static final String PUBLISH_STATUS_INPROGRESS = "inprogress";
	public static final String PUBLISH_STATUS_PUBLISHED = "published";
	public static final String PUBLISH_STATUS_UNPUBLISHED = "unpublished";
	public static final String PUBLISH_STATUS_NOT_PUBLISHED = "notpublished";
	public static final String PUBLISH_STATUS_ERROR = "error";
	public static final String PUBLISH_CONFIRMED_KEY = "confirm";
	public static final String PUBLISH_SUMMARY_KEY = "summary";
	/**
	 * Has the same value as the literal ClientPublishManager compares step types against, so a
	 * step of this type is not advanced.
	 */
	public static final String PUBLISH_RESPONSE_POLL = "poll";
	public static final String PUBLISH_RESPONSE_GET = "get";
	/**
	 * The four certificate keys combine an iPad or iPhone device with a dev or prod variant under
	 * the "messaging/" prefix.
	 */
	public static final String MESSAGING_IPAD_DEV = "messaging/ipadcertdev";
	public static final String MESSAGING_IPAD_PROD = "messaging/ipadcertprod";
	public static final String MESSAGING_IPHONE_DEV = "messaging/iphonecertdev";
	public static final String MESSAGING_IPHONE_PROD = "messaging/iphonecertprod";
	public static final String SERVICE_NAME_SESSION = "session";
	public static final String SERVICE_NAME_CUSTOM = "custom";
	/**
	 * The suffix constants pair with the service names on the two lines above: "custom" with "CMS"
	 * and "session" with "IST".
	 */
	public static final String SERVICE_NAME_CUSTOM_URL_SUFFIX = "CMS";
	public static final String SERVICE_NAME_SESSION_URL_SUFFIX = "IST";
	public static final String GENERIC_ERROR_MESSAGE_PUBLISH_FAILURE = "Unknown error occured while publishing app";
	public static final String GENERIC_ERROR_MESSAGE_UNPUBLISH_FAILURE = "Unknown error occured while unpublishing app";
	public static final String UI_ACCOUNTS_URLS = "UI_ACCOUNTS_URLS";
	public static final String ACCOUNTS_AUTH_URL = "ACCOUNTS_AUTH_URL";
	public static final String TRUST_AUTH_URL = "TRUST_AUTH_URL";
	public static final String DASHBOARD_UI_ENABLED = "DASHBOARD_UI_ENABLED";
	public static final String PORTAL_UI_DEBUG = "PORTAL_UI_DEBUG";
	/**
	 * Each feature flag's value is identical to its constant name.
	 */
	public static final String FEATURE_GTM_ENABLED = "FEATURE_GTM_ENABLED";
	public static final String FEATURE_VERSIONED_SERVICES_ENABLED = "FEATURE_VERSIONED_SERVICES_ENABLED";
	public static final String FEATURE_PUBLISH_AS_PREVIEW_ENABLED = "FEATURE_PUBLISH_AS_PREVIEW_ENABLED";
	public static final String FEATURE_RDBMS_ENHC_ENABLED= "FEATURE_RDBMS_ENHC_ENABLED";
	public static final String FEATURE_ROLES_MANAGEMENT_ENABLED = "FEATURE_ROLES_MANAGEMENT_ENABLED";
	public static final String PROXY_CONFIG = "proxy_config";
	public static final String PROXY_FEATURE = "PROXY_FEATURE";
	public static final String ENABLE_SKY = "enable_sky";
	public static final String MOBILE_FABRIC_VERSION = "mobilefabricVersion";
	public static final String CONSOLE_VIEW = "consoleView";
	public static final String MOBILE_FABRIC_VIEW = "view";
	public static final String STUDIO = "studio";
	public static final String STANDALONE = "standalone";
	public static final String LAST_LOGGED_ON_UTC = "last_logged_on_utc";
}
