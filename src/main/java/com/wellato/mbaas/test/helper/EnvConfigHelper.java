/*
 * Prepares the shared test environment details held in EnvConfigMgr before tests run, with
 * populateEnvConfig as the entry point. For an on-prem setup it either reuses the existing portal
 * user or creates and registers a new environment, then copies account, tenant and service URLs
 * into EnvConfigMgr's details; otherwise EnvConfigMgr initialises itself. In both cases the
 * console URL, account guid and credentials in those details then open a portal browser session,
 * after which sample users and a user-store user are created. The state lives in static fields and
 * in EnvConfigMgr, so the calls must run in this order.
 */
package com.wellato.mbaas.test.helper;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.EnvDetails;
import com.wellato.enums.LogLevel;
import com.wellato.mbaas.test.util.AuthUtil;
import com.wellato.mbaas.test.util.RequestUtils;
import com.wellato.qa.accounts.AccountsOAuthService;
import com.wellato.qa.accounts.User;
import com.wellato.qa.accounts.model.Account;
import com.wellato.qa.accounts.model.Environment;
import com.wellato.qa.accounts.model.GetAccountsConfigResponse;
import com.wellato.qa.accounts.model.GetAccountsResponse;
import com.wellato.qa.accounts.model.GetEnvironmentsResponse;
import com.wellato.qa.accounts.tests.EnvTestUtil;
import com.wellato.qa.common.TestException;

import java.io.IOException;
import java.util.UUID;

public class EnvConfigHelper {

    private static ILogger logger = LoggerManager.getLoggerFactory().getLogger(EnvConfigHelper.class.getName());

    /**
     * The ENVConfig system property picks the properties file. The default is the one EnvConfigMgr
     * reads, "src/test/resources/on-prem-env.properties".
     */
    private final static String ENVCONFIG = System.getProperty("ENVConfig") == null ? "src/test/resources/on-prem-env.properties" : System.getProperty("ENVConfig");

    /**
     * Host name of the environment; it is set on the on-prem path and matched against environment
     * host names in populateEnvironmentGuid.
     */
    private static String cloudName = null;

    private static final String ENV_NAME = "PORTAL";

    /**
     * Either branch must leave the account guid, console URL, user id and password in the env
     * details, because the browser session reads them next.
     */
    public static void populateEnvConfig() throws Exception {
        if (EnvConfigMgr.isOnPrem()) {
            populateEnvForOnPrem();
        } else {
            EnvConfigMgr.init(true);
        }
        PortalBrowser browser = PortalBrowser.getPortalBrowser();
        EnvDetails envDetails = EnvConfigMgr.getEnvDetails();
        browser.getBrowserCookieStore(envDetails.getAccountGuid(), envDetails.getConsoleUrl(), envDetails.getUserId(), envDetails.getPassword());
        EnvConfigMgr.populateSampleUserDetails();
        AuthUtil.createUserStoreUser();
    }

    private static void populateEnvForOnPrem() throws IOException, Exception, TestException, com.wellato.designer.test.util.TestException {

        EnvConfigMgr.getEnvDetails().setAccountConsumerKey("YOUR_ACCOUNT_CONSUMER_KEY");
        EnvConfigMgr.getEnvDetails().setAccountConsumerSecret("YOUR_ACCOUNT_CONSUMER_SECRET");


        String envName = System.getProperty("ENVNAME");
        // Only NEWENV=false counts as no new environment; any other value, or no value, means one
        // is created unless e2ecleardata is true.
        boolean noNewEnv = System.getProperty("NEWENV") != null && System.getProperty("NEWENV").equals("false");
        // ENVNAME wins when it is set; otherwise the name is PORTAL plus the current milliseconds,
        // so each run gets a fresh name.
        cloudName = envName != null ? envName : ENV_NAME + System.currentTimeMillis();
        // Either flag reuses the portal set up from the properties file, and its default user,
        // instead of creating an environment.
        if ((System.getProperty("e2ecleardata") != null && System.getProperty("e2ecleardata").equals("true")) || noNewEnv) {
            EnvTestUtil.initConfigMgr(ENVCONFIG);
            GetAccountsConfigResponse cpResp = EnvTestUtil.setupPortal(ENVCONFIG);
            AccountsOAuthService acctSvc = new AccountsOAuthService(com.wellato.qa.accounts.tests.EnvConfigMgr.getAccountsBaseUrl(), com.wellato.qa.accounts.tests.EnvConfigMgr.getAccountsOAuthBaseUrl(), cpResp.portal_consumer_key, cpResp.portal_consumer_secret);
            EnvConfigMgr.onPremUser = EnvTestUtil.getDefaultUser(acctSvc);
        } else {
            // Names longer than 20 characters are cut to their first 18. PORTAL plus a 13-digit
            // millisecond value is 19 characters and passes unchanged, while a 25-character
            // ENVNAME becomes 18. Only this branch trims, so the reuse branch keeps the full name.
            if (cloudName.length() > 20) {
                cloudName = cloudName.substring(0, 18);
            }
            EnvConfigMgr.onPremUser = EnvTestUtil.setupAndRegisterDefaultEnv(cloudName, ENVCONFIG);
        }
        logger.logMessage(LogLevel.INFO, "Environment successfully created.. Populating the urls now");
        EnvConfigMgr.getEnvDetails().setAccountsURL(com.wellato.qa.accounts.tests.EnvConfigMgr.getAuthUrl() + "accounts");
        EnvConfigMgr.getEnvDetails().setCloudName(cloudName);
        User user = EnvConfigMgr.onPremUser;
        GetAccountsResponse accounts = user.getAccountsDetails();
        // Takes the first account only; an empty account list throws
        // ArrayIndexOutOfBoundsException here.
        Account account = accounts.acctList[0];
        EnvConfigMgr.getEnvDetails().setAuthUrl(com.wellato.qa.accounts.tests.EnvConfigMgr.getAuthUrl() + account.getAccountId());
        EnvConfigMgr.getEnvDetails().setAccountsAuthUrl(com.wellato.qa.accounts.tests.EnvConfigMgr.getAuthUrl() + "accounts");
        EnvConfigMgr.getEnvDetails().setAccountGuid(account.getAccountGuid());
        EnvConfigMgr.getEnvDetails().setAccountName(account.getName());
        populateEnvironmentGuid(user, account);
        // If no environment matched cloudName, it registers once more and looks again with the
        // same user and account; a second miss leaves the guid null.
        if (EnvConfigMgr.getEnvDetails().getEnvironmentGuid() == null) {
            logger.logMessage(LogLevel.WARN, "Environment doesn't exist hence retrying for registration.. Possible reasons environment with the given name doesn't exist or registration failed");
            EnvConfigMgr.onPremUser = EnvTestUtil.setupAndRegisterDefaultEnv(cloudName, ENVCONFIG);
            populateEnvironmentGuid(user, account);
        }
        EnvConfigMgr.getEnvDetails().setUserId(com.wellato.qa.accounts.tests.EnvConfigMgr.getAdminEmail());
        EnvConfigMgr.getEnvDetails().setPassword(com.wellato.qa.accounts.tests.EnvConfigMgr.getAdminPassword());
        // The tenant must be set before the workspace URL below, which reads it back.
        EnvConfigMgr.getEnvDetails().setTenant(account.getAccountId());
        // String.replace changes every occurrence of accounts in the base URL, not only the path
        // segment. The account id is then appended twice, once before the ws path and once as the
        // tenant.
        EnvConfigMgr.getEnvDetails().setWorkSpaceUrl(EnvConfigMgr.onPremProps.getProperty("accountsApiBaseUrl").replace("accounts", "workspace") + account.getAccountId() + "/api/v1/ws/" + EnvConfigMgr.getEnvDetails().getTenant());
        EnvConfigMgr.getEnvDetails().setConsoleUrl(EnvConfigMgr.onPremProps.getProperty("accountsApiBaseUrl").replace("accounts", "mfconsole"));
        EnvConfigMgr.getEnvDetails().setWorkspaceId(account.getAccountId());
        EnvConfigMgr.getEnvDetails().setAccountsApiBaseURL(com.wellato.qa.accounts.tests.EnvConfigMgr.getAccountsBaseUrl() + "api/v1_0");
        EnvConfigMgr.getEnvDetails().setSvcUrl(EnvTestUtil.getDefaultServerNode().url + "/services/");
        EnvConfigMgr.getSessionState().setAccessToken(EnvConfigMgr.getAccessToken());
        RequestUtils.accountIdMap.add(EnvConfigMgr.getEnvDetails().getTenant());
        // These three URLs build on the auth URL set earlier from the account id, so setAuthUrl
        // must stay above them.
        EnvConfigMgr.getEnvDetails().setAppConfigUrl(EnvConfigMgr.getEnvDetails().getAuthUrl() + "/appconfig");
        EnvConfigMgr.getEnvDetails().setIdProviderUrl(EnvConfigMgr.getEnvDetails().getAuthUrl() + "/api/v1/providers");
        EnvConfigMgr.getEnvDetails().setAuthAppsUrl(EnvConfigMgr.getEnvDetails().getAuthUrl() + "/api/v1/apps");
        // The EMM and sync URLs are set only when such a node exists; otherwise they keep their
        // earlier value.
        if (EnvTestUtil.getDefaultEmmNode() != null) {
            EnvConfigMgr.getEnvDetails().setEmmUrl(EnvTestUtil.getDefaultEmmNode().url + "/emm");
        }
        if (EnvTestUtil.getDefaultSyncNode() != null) {
            EnvConfigMgr.getEnvDetails().setSyncConsoleUrl(EnvTestUtil.getDefaultSyncNode().url + "/syncconsole");
        }
    }

    /**
     * Stores the guid of the first environment whose host name equals cloudName; with no match,
     * the stored guid is left as it was.
     */
    private static void populateEnvironmentGuid(User user, Account account) throws TestException {
        // UUID.fromString throws IllegalArgumentException if the account guid is not a valid UUID
        // string.
        GetEnvironmentsResponse envs = user.getEnvironments(UUID.fromString(account.getAccountGuid()));
        Environment[] environments = envs.envList;
        for (Environment environment : environments) {
            if (environment.getHostName().equals(cloudName)) {
                EnvConfigMgr.getEnvDetails().setEnvironmentGuid(environment.getEnvironmentGuid());
                break;
            }
        }
    }
}
