package com.wellato.mbaas.test.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.EnvDetails;
import com.wellato.mbaas.portal.AuthRegistry;
import com.wellato.mbaas.portal.ConsoleWebApp;
import com.wellato.mbaas.test.helper.EnvConfigHelper;
import com.wellato.mbaas.test.helper.PortalBrowser;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** The library's on-premise set-up (-DisOnPrem=true), with the on-premise settings of src/test/resources. */
public class OnPremSetupTest {

    @ClassRule
    public static final ConsoleWebApp app = new ConsoleWebApp();

    @BeforeClass
    public static void start() throws Exception {
        LibraryCaller.prepare(app);
        System.setProperty("isOnPrem", "true");
        // what the library reads when it starts in an on-premise run: both settings files
        EnvConfigMgr.init(true);
    }

    @AfterClass
    public static void stop() {
        System.clearProperty("isOnPrem");
    }

    /** A new environment registered in the account, the browser signed in to the console, the sample user made. */
    @Test
    public void populateEnvConfig() throws Exception {
        EnvConfigHelper.populateEnvConfig();
        EnvDetails env = EnvConfigMgr.getEnvDetails();
        assertEquals(LibraryJobsTest.ACME, env.getAccountGuid());
        assertNotEquals(AuthRegistry.DEVELOPMENT, env.getEnvironmentGuid());
        assertTrue(env.getEnvironmentGuid().matches("[-0-9a-f]{36}"));
        CloseableHttpClient client = HttpClients.custom()
                .setDefaultCookieStore(PortalBrowser.getPortalBrowser().refreshBrowserCookie()).build();
        try {
            HttpGet userInfo = new HttpGet(env.getConsoleUrl() + "/userInfo");
            userInfo.addHeader("Accept", "application/json");
            assertTrue(EntityUtils.toString(client.execute(userInfo).getEntity()).contains("Dana Developer"));
        } finally {
            client.close();
        }
        assertTrue(IdentityUtil.isUserExists(env.getSampleUserId()));
    }
}
