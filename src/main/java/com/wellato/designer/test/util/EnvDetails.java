/*
 * Mutable holder for one test environment: credentials, tenant and cloud names, account and
 * environment GUIDs, and the service URLs that EnvConfigMgr builds from them. Most members are
 * plain accessors, but some setters change their input: the sample-user setters put in defaults
 * for null, and setConsoleUrl drops one trailing slash. The workspace-publish flag is read from
 * EnvConfigMgr.props when the object is created, so creating one needs those properties loaded;
 * class initialization of EnvConfigMgr takes care of that.
 */
package com.wellato.designer.test.util;

public class EnvDetails
{

	private String accountConsumerKey;

	private String accountConsumerSecret;

	/**
	 * The raw accountsURL property; the API base and console URLs are built from it.
	 */
	private String accountsURL;

	/**
	 * Set to accountsURL followed by "/api/v1_0".
	 */
	private String accountsApiBaseURL;

	/**
	 * account GUID fetched from the accounts API
	 */
	private String accountGuid;

	/**
	 * environment GUID fetched from the accounts API
	 */
	private String environmentGuid;

	/**
	 * tenant id
	 */
	private String tenant;

	/**
	 * auth url
	 */
	private String authUrl;

	/**
	 * cloud name
	 */
	private String cloudName;

	/**
	 * username
	 */
	private String userId;

	/**
	 * password
	 */
	private String password;

	/**
	 * This value is same as tenant
	 */
	private String workspaceId;

	/**
	 * sample user name
	 */
	private String sampleUserId;

	/**
	 * sample user password
	 */
	private String sampleUserPassword;

	/**
	 * accounts authentication sub domain
	 */
	private String accountsAuthUrl;

	/**
	 * work space url
	 */
	private String workSpaceUrl;

	/**
	 * services url
	 */
	private String svcUrl;
	
	/**
	 * Set to authUrl followed by "/appconfig".
	 */
	private String appConfigUrl;
	
	/**
	 * Set to authUrl followed by "/api/v1/providers".
	 */
	private String idProviderUrl; 
	
	/**
	 * Set to the services URL without "/services/", with ".emm." inserted after the cloud name.
	 */
	private String emmUrl;
	
	/**
	 * True only when the publishUsingRESTAPIs property is "true".
	 */
	private boolean usePublishAPI; 
	
	/**
	 * Set to accountsURL followed by "/console", without a trailing slash.
	 */
	private String consoleUrl;
	
	private String accountName;
	
	/**
	 * Set to the services URL with "/services/" replaced by "/syncconsole".
	 */
	private String syncConsoleUrl;
	
	/**
	 * Read from the SkuStandardCloudName property.
	 */
	private String standardSkuCloudName;

	/**
	 * False until setUseSyncPublish is called.
	 */
	private boolean useSyncPublish;

	/**
	 * Evaluated once per instance; Boolean.parseBoolean gives true only for "true" in any letter
	 * case, so a missing property gives false.
	 */
	private boolean isWorkspacePublish = Boolean.parseBoolean(EnvConfigMgr.props.getProperty("WorkspacePublish"));

	/**
	 * Set to authUrl followed by "/api/v1/apps".
	 */
	private String authAppsUrl;
	
	public String getIdProviderUrl()
	{
		return idProviderUrl;
	}

	public void setIdProviderUrl(String idProviderUrl)
	{
		this.idProviderUrl = idProviderUrl;
	}

	public String getAuthAppsUrl()
	{
		return authAppsUrl;
	}

	public void setAuthAppsUrl(String authAppsUrl)
	{
		this.authAppsUrl = authAppsUrl;
	}
	
	public String getAppConfigUrl()
	{
		return appConfigUrl;
	}

	public void setAppConfigUrl(String appConfigUrl)
	{
		this.appConfigUrl = appConfigUrl;
	}

	public String getAccountConsumerKey()
	{
		return accountConsumerKey;
	}

	public void setAccountConsumerKey(String accountConsumerKey)
	{
		this.accountConsumerKey = accountConsumerKey;
	}

	public String getAccountConsumerSecret()
	{
		return accountConsumerSecret;
	}

	public void setAccountConsumerSecret(String accountConsumerSecret)
	{
		this.accountConsumerSecret = accountConsumerSecret;
	}

	public String getAccountsURL()
	{
		return accountsURL;
	}

	public void setAccountsURL(String accountsURL)
	{
		this.accountsURL = accountsURL;
	}

	public String getAccountsApiBaseURL()
	{
		return accountsApiBaseURL;
	}

	public void setAccountsApiBaseURL(String accountsApiBaseURL)
	{
		this.accountsApiBaseURL = accountsApiBaseURL;
	}

	public String getAccountGuid()
	{
		return accountGuid;
	}

	public void setAccountGuid(String accountGuid)
	{
		this.accountGuid = accountGuid;
	}

	public String getEnvironmentGuid()
	{
		return environmentGuid;
	}

	public void setEnvironmentGuid(String environmentGuid)
	{
		this.environmentGuid = environmentGuid;
	}

	public String getTenant()
	{
		return tenant;
	}

	public void setTenant(String tenant)
	{
		this.tenant = tenant;
	}

	public String getAuthUrl()
	{
		return authUrl;
	}

	public void setAuthUrl(String authUrl)
	{
		this.authUrl = authUrl;
	}

	public String getCloudName()
	{
		return cloudName;
	}

	public void setCloudName(String cloudName)
	{
		this.cloudName = cloudName;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getWorkspaceId()
	{
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId)
	{
		this.workspaceId = workspaceId;
	}

	public String getSampleUserId()
	{
		return sampleUserId;
	}

	/**
	 * A null argument stores a built-in default instead of null, so the getter never returns null
	 * after this setter runs.
	 */
	public void setSampleUserId(String sampleUserId)
	{
		if ( sampleUserId == null )
		{
			this.sampleUserId = "donotdelete@test.test";
		}
		else
		{
			this.sampleUserId = sampleUserId;
		}
	}

	public String getSampleUserPassword()
	{
		return sampleUserPassword;
	}

	/**
	 * A null argument stores a built-in default password, so the getter never returns null after
	 * this setter runs.
	 */
	public void setSampleUserPassword(String sampleUserPassword)
	{
		if ( sampleUserPassword == null )
		{
			this.sampleUserPassword = "Password1";
		}
		else
		{
			this.sampleUserPassword = sampleUserPassword;
		}
	}

	public String getAccountsAuthUrl()
	{
		return accountsAuthUrl;
	}

	public String getWorkSpaceUrl()
	{
		return workSpaceUrl;
	}

	public void setWorkSpaceUrl(String workSpaceUrl)
	{
		this.workSpaceUrl = workSpaceUrl;
	}

	public void setAccountsAuthUrl(String accountsAuthUrl)
	{
		this.accountsAuthUrl = accountsAuthUrl;
	}

	public String getSvcUrl()
	{
		return svcUrl;
	}

	public void setSvcUrl(String svcUrl)
	{
		this.svcUrl = svcUrl;
	}

	public String getEmmUrl()
	{
		return emmUrl;
	}

	public void setEmmUrl(String emmUrl)
	{
		this.emmUrl = emmUrl;
	}

	/**
	 * Uses the get prefix although the value is a boolean.
	 */
	public boolean getUsePublishAPI()
	{
		return usePublishAPI;
	}

	public void setUsePublishAPI(boolean usePublishAPI)
	{
		this.usePublishAPI = usePublishAPI;
	}

	public String getConsoleUrl()
	{
		return consoleUrl;
	}

	/**
	 * Removes at most one trailing slash, so "X/console/" becomes "X/console" and "X//" becomes
	 * "X/"; a null argument throws NullPointerException from endsWith.
	 */
	public void setConsoleUrl(String consoleUrl)
	{
		if (consoleUrl.endsWith("/"))
		{
			consoleUrl = consoleUrl.substring(0, consoleUrl.length() - 1);
		}
		this.consoleUrl = consoleUrl;
	}

	public String getAccountName()
	{
		return accountName;
	}

	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}

	public String getSyncConsoleUrl()
	{
		return syncConsoleUrl;
	}

	public void setSyncConsoleUrl(String syncConsoleUrl)
	{
		this.syncConsoleUrl = syncConsoleUrl;
	}

	/**
	 * @return the standardSkuCloudName
	 */
	public String getStandardSkuCloudName() {
		return standardSkuCloudName;
	}

	/**
	 * @param standardSkuCloudName the standardSkuCloudName to set
	 */
	public void setStandardSkuCloudName(String standardSkuCloudName) {
		this.standardSkuCloudName = standardSkuCloudName;
	}

	public boolean isUseSyncPublish()
	{
		return useSyncPublish;
	}

	public void setUseSyncPublish(boolean useSyncPublish)
	{
		this.useSyncPublish = useSyncPublish;
	}

	public boolean isWorkspacePublish()
	{
		return isWorkspacePublish;
	}

	public void setWorkspacePublish(boolean isWorkspacePublish)
	{
		this.isWorkspacePublish = isWorkspacePublish;
	}

}
