/*
 * Loads test settings from a properties file, and from an extra on-prem file when the isOnPrem
 * system property is true, into the static props. It then fills one shared EnvDetails with
 * credentials and URLs built from those settings, and looks up the account and environment GUIDs
 * through the accounts REST API using a management token. The steps must run in order:
 * loadAccDetails sets the accounts URLs that loadEnvDetails reads, and the account GUID must exist
 * before the environments URL can be built. getSessionState caches a SessionState copied from
 * EnvDetails. getAccessToken runs a three-legged OAuth handshake, and refreshSessionToken writes
 * the resulting tokens into the mock HTTP session.
 */
package com.wellato.designer.test.util;

import com.google.gson.Gson;
import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.enums.LogLevel;
import com.wellato.mbaas.designer.formom.ServiceConfiguration;
import com.wellato.mbaas.designer.formom.SessionState;
import com.wellato.mbaas.oauth.wsclient.AccountsAPIHelper;
import com.wellato.mbaas.portal.entity.Proxy;
import com.wellato.mbaas.portal.entity.TenantContext;
import com.wellato.mbaas.test.proxy.ServerDetails;
import com.wellato.mbaas.test.util.AuthUtil;
import com.wellato.mbaas.test.util.RequestUtils;
import com.wellato.qa.accounts.User;
import com.wellato.test.util.KonyOAuthApi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class EnvConfigMgr
{

	/**
	 * Shared by every static method here and created lazily by getEnvDetails or init; which fields
	 * are filled depends on which load methods have run.
	 */
	private static EnvDetails envDetails;

	/**
	 * Replaced with a new Properties object on each loadProperties call; the static initializer
	 * loads it once when the class is first used.
	 */
	public static Properties props;

	/**
	 * Loaded only when isOnPrem is true; otherwise it stays null.
	 */
	public static Properties onPremProps;

	private static ILogger logger = LoggerManager.getLoggerFactory()
		.getLogger(EnvConfigMgr.class.getName());

	/**
	 * Parsed by Gson from the JSON text in the on-prem property serverBoxDetails.
	 */
	public static ServerDetails serverDetails;

	/**
	 * Parsed by Gson from the JSON text in the on-prem property proxyDetails.
	 */
	public static Proxy proxy;
	// three legged oauth handling
	private static SessionState ss = null;

	/**
	 * Form field names used in the credential post to the OAuth authorization URL.
	 */
	private static final String URL_PARAM_USERNAME = "primary_email";
	
	private static final String URL_PARAM_PASSWORD = "password";
	
	public static User onPremUser ;

	/**
	 * loads properties on startup
	 */
	static
	{
		// Running at class load means props exists before anything else reads it, including the
		// EnvDetails field initializer that reads EnvConfigMgr.props.
		loadProperties();
	}


	/**
	 * Creates an empty instance on first call and does not populate it; callers rely on init or
	 * the load methods to fill it.
	 */
	public static EnvDetails getEnvDetails()
	{
		if ( envDetails == null )
		{
			envDetails = new EnvDetails();
		}
		return envDetails;
	}

	/**
	 * Passing true reloads properties and makes network calls to fetch a token and the GUIDs;
	 * passing false only ensures the objects exist.
	 */
	public static void init(boolean populateEnv) throws Exception
	{
		if ( envDetails == null )
		{
			envDetails = new EnvDetails();
		}
		if ( props == null )
		{
			loadProperties();
		}
		if (populateEnv)
		{
			populateEnvDetails();
		}

	}
	
	/**
	 * Reads the JVM system property, not props; a missing property gives false.
	 */
	public static boolean isOnPrem()
	{
		return ( System.getProperty("isOnPrem") != null && System.getProperty(
			"isOnPrem").equalsIgnoreCase("true") );
	}
	
	/**
	 * Returns true unless UseMockMvc is "true" in any letter case, so a missing property means
	 * browser mode, in which no OAuth access token is fetched.
	 */
	public static boolean isViaBrowser()
	{
		String useMockMvc = props.getProperty("UseMockMvc");
		if (useMockMvc != null && useMockMvc.equalsIgnoreCase("true"))
		{
			return false;
		}
		else
		{
			return true; 
		}
		
	}

	/**
	 * Always uses account index 0, which is the first entry of the comma-separated tenant and
	 * cloudName lists.
	 */
	private static void populateEnvDetails() throws Exception
	{
		loadProperties();
		loadAccDetails();
		loadEnvDetails(0);
	}

	/**
	 * The EnvDetails setters put in defaults when these properties are absent.
	 */
	public static void populateSampleUserDetails()
	{		
		envDetails.setSampleUserId(props.getProperty("sampleuserid"));
		envDetails.setSampleUserPassword(props.getProperty("samplepassword"));
	}
	
	/**
	 * Derives two URLs from accountsURL; for example, a value X gives the API base X/api/v1_0 and
	 * the console X/console.
	 */
	public static void loadAccDetails()
	{

		envDetails.setAccountConsumerKey(props.getProperty("accountConsumerKey"));
		envDetails.setAccountConsumerSecret(props.getProperty("accountConsumerSecret"));
		envDetails.setAccountsApiBaseURL(props.getProperty("accountsURL") + "/api/v1_0");
		envDetails.setAccountsURL(props.getProperty("accountsURL"));
		envDetails.setAccountsAuthUrl(props.getProperty("acccountsAuthUrl"));
		envDetails.setUserId(props.getProperty("USERID"));
		envDetails.setPassword(props.getProperty("PWD"));
		// True only when the property is not blank and equals "true" in any letter case.
		envDetails.setUsePublishAPI(StringUtils.isNotBlank(props.getProperty("publishUsingRESTAPIs")) && props.getProperty
			("publishUsingRESTAPIs").equalsIgnoreCase("true"));
		envDetails.setConsoleUrl(props.getProperty("accountsURL") + "/console");
	}

	/**
	 * The tenant and cloudName properties are comma-separated lists paired by position; for
	 * example, "t1,t2" and "c1,c2" with index 1 select tenant t2 and cloud c2.
	 */
	public static void loadEnvDetails(int accountIndex) throws Exception
	{
		String tIds = props.getProperty("tenant");
		String[] tenantId = tIds.split(",");
		
		// Registers each tenant once, so repeated calls do not add duplicates to
		// RequestUtils.accountIdMap.
		for (int i = 0; i < tenantId.length; i++) {
			if (!RequestUtils.accountIdMap.contains(tenantId[i]))
			{
				RequestUtils.accountIdMap.add(tenantId[i]);
			}
		}
		
		String cNames = props.getProperty("cloudName");
		String[] cloudNames = cNames.split(",");

		envDetails.setTenant(tenantId[accountIndex]);
		// String.replace changes every occurrence; for example, accountsAuthUrl "accounts.auth.X"
		// with tenant t1 becomes "t1.auth.X".
		envDetails.setAuthUrl(envDetails.getAccountsAuthUrl().replace("accounts", envDetails.getTenant()));
		envDetails.setCloudName(cloudNames[accountIndex]);
		
		// One token serves both lookups; the account GUID has to be set first because
		// getEnvironmentGuid builds its URL from it.
		String token = AuthUtil.getManageToken();
		populateAccountGuid(token);
		populateEnvironmentGuid(token);
		
		// For example, "accounts.auth.X" with tenant t1 becomes "t1.workspace.X/api/v1/ws/t1".
		envDetails.setWorkSpaceUrl(props.getProperty("acccountsAuthUrl").replace("accounts.auth", envDetails.getTenant()
			+ ".workspace") + "/api/v1/ws/" + envDetails.getTenant());
		// For example, "accounts.auth.X" with cloud c1 becomes "c1.X/services/".
		envDetails.setSvcUrl(envDetails.getAccountsAuthUrl().replace("accounts.auth", envDetails.getCloudName())
			+ "/services/");

		// setting emm url based on cloud name
		String emmUrl = envDetails.getSvcUrl().replaceAll("/services/", "");
		// Continuing the example, "c1.X/services/" is first stripped to "c1.X" and then becomes
		// "c1.emm.X".
		emmUrl = emmUrl.replaceAll(envDetails.getCloudName() + ".", envDetails.getCloudName() + ".emm.");
		envDetails.setEmmUrl(emmUrl);
		
		// setting Sync Console url based on cloud name
		String syncconsoleUrl = envDetails.getSvcUrl().replaceAll("/services/", "/syncconsole");
		// For example, "c1.X/services/" becomes "c1.X/syncconsole".
		envDetails.setSyncConsoleUrl(syncconsoleUrl);

		envDetails.setWorkspaceId(envDetails.getTenant());
		// These three URLs all hang off the tenant-specific authUrl set above.
		envDetails.setAppConfigUrl(envDetails.getAuthUrl() + "/appconfig");
		envDetails.setIdProviderUrl(envDetails.getAuthUrl() + "/api/v1/providers");
		envDetails.setAuthAppsUrl(envDetails.getAuthUrl() + "/api/v1/apps");
		envDetails.setStandardSkuCloudName(props.getProperty("SkuStandardCloudName"));
	}

	/**
	 * Errors while loading are logged as FATAL and swallowed, so callers carry on with whatever
	 * props holds.
	 */
	private static void loadProperties()
	{
		String properties = "testProperties.properties";
		InputStream stream = null;
		try
		{

			// The TESTENV system property names a file path; without it, testProperties.properties
			// is read from the context class loader.
			if ( System.getProperty("TESTENV") != null )
			{
				properties = System.getProperty("TESTENV");
				stream = new FileInputStream(properties);
			}
			else
			{
				stream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(properties);
			}
			props = new Properties();

			props.load(stream);
			stream.close();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			logger.logException(LogLevel.FATAL, "loading of properties failed",
				e);
		}
		
		if (isOnPrem())
		{
			try
			{
				properties = "src/test/resources/on-prem-env.properties";
				// The on-prem file defaults to a path relative to the working directory; the
				// ENVConfig system property overrides it.
				if ( System.getProperty("ENVConfig") != null )
				{
					properties = System.getProperty("ENVConfig");
				}
				FileInputStream fStream = new FileInputStream(properties);
				onPremProps = new Properties();
				onPremProps.load(fStream);
				fStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logger.logException(LogLevel.FATAL, "loading of properties failed",
						e);
			}
			
			// Runs even if loading the on-prem file failed, because it sits outside that try
			// block.
			serverDetails = new Gson().fromJson(onPremProps.getProperty("serverBoxDetails"), ServerDetails.class);
			proxy = new Gson().fromJson(onPremProps.getProperty("proxyDetails"), Proxy.class);
		}
	}

	/**
	 * Fetches the account list and stores the GUID of the first entry whose account_id equals the
	 * tenant. If nothing matches, the old value stays (null on a first run) and only an info line
	 * is logged.
	 */
	private static void populateAccountGuid(String token) throws Exception
	{
		String accountsUrl = envDetails.getAccountsApiBaseURL() + "/accounts";
		logger.logMessage(LogLevel.INFO, "Calling accounts URL:"
			+ accountsUrl);
		HttpGet getReq = new HttpGet(accountsUrl);
		getReq.addHeader("X-Kony-Authorization", token);
		getReq.addHeader("Accept", "application/json");
		// Each call creates its own default HTTP client.
		CloseableHttpClient restClient = HttpClients.createDefault();
		HttpResponse response = restClient.execute(getReq);
		JSONArray resp = new JSONArray(IOUtils.toString(response.getEntity()
			.getContent()));
		for ( int i = 0; i < resp.length(); i++ )
		{
			JSONObject accountObj = resp.getJSONObject(i);
			if ( accountObj.getString("account_id").equals(envDetails.getTenant()) )
			{
				envDetails.setAccountGuid(accountObj.getString("account_guid"));
				logger.logMessage(LogLevel.INFO, "populated account guid:"
					+ envDetails.getAccountGuid());
				return;
			}
		}
		logger.logMessage(LogLevel.INFO, "account guid is not populated:"
			+ envDetails.getAccountGuid());
	}

	/**
	 * A null lookup result leaves any previously stored environment GUID in place.
	 */
	public static void populateEnvironmentGuid(String token) throws Exception
	{

		String envGuid = getEnvironmentGuid(token, envDetails.getCloudName());
		if ( envGuid != null )
		{
			envDetails.setEnvironmentGuid(envGuid);
			logger.logMessage(LogLevel.INFO, "populated environment guid:"
					+ envDetails.getEnvironmentGuid());
			return;
		}
		else
		{
			logger.logMessage(LogLevel.INFO,
					"environment guid is not populated:" + envDetails.getEnvironmentGuid());

		}
	}

	/**
	 * Builds the URL from the account GUID already stored in envDetails, then returns the
	 * environment_guid of the first entry whose host_name equals cloudName, or null when none
	 * matches.
	 */
	public static String getEnvironmentGuid(String token, String cloudName) throws IOException,
			ClientProtocolException, JSONException, UnsupportedOperationException
	{
		String accountsUrl = envDetails.getAccountsApiBaseURL() + "/accounts/" + envDetails.getAccountGuid()
			+ "/environments";
		logger.logMessage(LogLevel.INFO, "Calling environments URL:"
			+ accountsUrl);
		HttpGet getReq = new HttpGet(accountsUrl);
		getReq.addHeader("X-Kony-Authorization", token);
		getReq.addHeader("Accept", "application/json");
		CloseableHttpClient restClient = HttpClients.createDefault();
		HttpResponse response = restClient.execute(getReq);
		JSONArray resp = new JSONArray(IOUtils.toString(response.getEntity()
			.getContent()));
		logger.logMessage(LogLevel.INFO, "environments call response:"
			+ resp);
		for ( int i = 0; i < resp.length(); i++ )
		{
			JSONObject envObj = resp.getJSONObject(i);
			if ( envObj.getString("host_name").equals(cloudName) )
			{
				return envObj.getString("environment_guid");
			}
		}
		return null;
	}

	public static SessionState getSessionState() throws JSONException,
	IllegalStateException, IOException, TestException
	{
		// Returns the cached session when one exists.
		return getSessionState(false);
	}
	/**
	 * Pass true after switching accounts, for example after loadEnvDetails with another index,
	 * because the values are copied from EnvDetails only when the session is rebuilt.
	 */
	public static SessionState getSessionState(boolean changeAcc) throws IOException, JSONException,
			IllegalStateException, TestException
	{
		if ( ss == null || changeAcc)
		{
			// ss is assigned before getAccessToken runs further down; that call checks ss for
			// null, so it does not recurse back into this method.
			ss = new SessionState();
			ServiceConfiguration serviceConfiguration = new ServiceConfiguration();
			ss.setServiceConfiguration(serviceConfiguration);
			serviceConfiguration.setAccountConsumerKey(getEnvDetails()
					.getAccountConsumerKey());
			serviceConfiguration
					.setAccountConsumerSecret(getEnvDetails()
							.getAccountConsumerSecret());

			String baseUrl = getEnvDetails().getAccountsApiBaseURL();
			// Ensures a trailing slash; for example, "X/api/v1_0" becomes "X/api/v1_0/".
			serviceConfiguration
					.setAccountApiBaseUrl(baseUrl.endsWith("/") ? baseUrl
							: baseUrl + "/");
			ss.setAccountGuid(getEnvDetails().getAccountGuid());
			ss.setEnvironmentGuid(getEnvDetails().getEnvironmentGuid());
			ss.setTenantId(getEnvDetails().getTenant());
			ss.setAuthUrl(getEnvDetails().getAuthUrl());
			ss.setWorkspaceId(getEnvDetails().getTenant());
			ss.setWorkspaceURL(getEnvDetails().getWorkSpaceUrl());
			ss.setTenantContext(new TenantContext());
			ss.setTenantId(getEnvDetails().getTenant());
			ss.setHostname(getEnvDetails().getTenant());
			// Each rebuild fetches a fresh management token as the claims token.
			ss.setClaimsToken(AuthUtil.getManageToken());
			//set oauth token when running with MockMvc
			if (!isViaBrowser())
			{
				// The OAuth access token is fetched only in MockMvc mode.
				ss.setAccessToken(getAccessToken()); 
			}
		}
		return ss;
	}
	
	/**
	 * Each call runs a complete new handshake: get a request token, post the user's credentials to
	 * the authorization URL so that token is approved, then exchange it for an access token.
	 */
	public static Token getAccessToken() throws IOException, JSONException, IllegalStateException, TestException
	{
		if (ss == null)
		{
			getSessionState();
		}
	    final OAuthService konyService = new ServiceBuilder()
	        .provider(KonyOAuthApi.class)
	        .apiKey(ss.getServiceConfiguration().getAccountConsumerKey())
	        .apiSecret(ss.getServiceConfiguration().getAccountConsumerSecret())
	        .callback("http://localhost/auth/")
	        .build();
	    Token requestToken = AccountsAPIHelper.getRequestToken_with_Accounts(konyService);
        String authorizationUrl = konyService.getAuthorizationUrl(requestToken);
        // Must run between getting the request token and exchanging it, since the exchange needs
        // the request token already approved.
        postForAccessTokenWithOAuthRequestToken(authorizationUrl, requestToken.getToken(), getEnvDetails()
			        .getUserId(), getEnvDetails()
			        .getPassword());
        // The verifier argument is null; the exchange uses only the approved request token.
        Token accessToken = AccountsAPIHelper.getAccessToken_with_Accounts(konyService, requestToken, null);
        
        return accessToken;
	} 
	
	/**
	 * Does nothing when there is no mock session. Otherwise it stores the given token as both
	 * claims_token and accounts_token and refreshes oauth_token from the session state.
	 */
	public static void refreshSessionToken(String token) throws IOException, JSONException, IllegalStateException, TestException
	{
		//bypass for mock disabled flow
		if (RequestUtils.mockHttpSession == null)
		{
			return;
		}
		
		getSessionState().setClaimsToken(token);
		if (!isViaBrowser())
		{
			// Gets a brand-new access token through a full handshake, not just the cached one.
			getSessionState().setAccessToken(getAccessToken());

		}
		RequestUtils.mockHttpSession.setAttribute("claims_token", token);
		RequestUtils.mockHttpSession.setAttribute("accounts_token", token);
		RequestUtils.mockHttpSession.setAttribute("oauth_token", getSessionState().getAccessToken());

	}

	/**
	 * Sends the form body "primary_email=<user>&password=<pw>&oauth_token=<token>" as a POST and
	 * prints the reply body.
	 */
	public static void postForAccessTokenWithOAuthRequestToken(String authorizationUrl, String requestToken,
			String username, String password) throws IOException
	{
		String authorizationBody = new StringBuilder().append(URL_PARAM_USERNAME)
				.append("=").append(username).append("&").append(URL_PARAM_PASSWORD)
				.append("=").append(password)
				.append("&").append("oauth_token").append("=").append(
						requestToken).toString();

		URL url = new URL(authorizationUrl);

		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		con.setDoOutput(true);
		con.setDoInput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		// The length is counted in the platform default charset, the same one OutputStreamWriter
		// uses below.
		con.setRequestProperty("Content-Length", Integer
				.toString(authorizationBody.getBytes().length));

		con.setRequestProperty("Origin", getEnvDetails().getAccountsApiBaseURL());
		con.setRequestProperty("Referer", url.toExternalForm());
		con.setUseCaches(false);
		// Redirects are not followed, so the reply read below comes straight from the
		// authorization URL.
		con.setInstanceFollowRedirects(false);
		
		OutputStreamWriter writer = new OutputStreamWriter(con
				.getOutputStream());

		writer.write(authorizationBody);
		writer.flush();
		// Reading the input stream completes the request; for an error status HttpURLConnection
		// throws IOException here.
		String body = IOUtils.toString(con.getInputStream(), "UTF-8");
		System.out.println(body);
		writer.close();
	}

}
