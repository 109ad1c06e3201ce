package com.wellato.mbaas.test;

import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.EnvDetails;
import com.wellato.mbaas.test.helper.PortalBrowser;
import com.wellato.mbaas.test.util.AuthUtil;
import com.wellato.mbaas.test.util.WorkSpaceUtils;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

/**
 * The test-automation library's example, against the README's start: it loads the library's
 * settings (testProperties.properties, or -DTESTENV=&lt;file&gt;), signs in to the console through
 * PortalBrowser, gets a manage token, creates a workspace app, registers it in the auth service and
 * reads its key and secret, and deletes the app. See the README for the command that runs it.
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        // Settings are loaded first, because every later call reads the environment details loaded
        // here.
        EnvConfigMgr.init(true);
        EnvDetails env = EnvConfigMgr.getEnvDetails();
        // The console's one-time setup has to exist before the library signs in as the same user
        // just below.
        setUpConsole(env);
        PortalBrowser.getPortalBrowser().getBrowserCookieStore(env.getAccountGuid(), env.getConsoleUrl(), env.getUserId(),
                env.getPassword());
        String token = AuthUtil.getManageToken();
        // The time suffix gives each run a new app name, so a second run does not meet an app left
        // over from the first.
        String appId = WorkSpaceUtils.createAPP("ExampleApp" + System.currentTimeMillis(), "Made by the library's example",
                null, "mbaasapp");
        System.out.println("Created workspace app " + appId + " at " + env.getWorkSpaceUrl());
        // Registration has to come before loadAppKeySecret, since the key and secret only exist
        // for an app the auth service knows.
        AuthUtil.postApp(appId, token);
        List<?> keys = AuthUtil.loadAppKeySecret(appId, token);
        System.out.println("Registered it in the auth service: app key " + keys.get(0) + ", app secret " + keys.get(1));
        // Removed from the auth service first, then from the workspace: the reverse of how it was
        // made.
        AuthUtil.delApp(appId);
        WorkSpaceUtils.deleteApp(appId);
        System.out.println("Deleted app " + appId);
        // the library's browser stays open for later calls; the example ends here
        System.exit(0);
    }

    /** The administrator's setup of a new console (README, Start, step 1), in a browser, if it is not done yet. */
    private static void setUpConsole(EnvDetails env) {
        HtmlUnitDriver browser = new HtmlUnitDriver();
        browser.get(env.getConsoleUrl() + "/");
        // findElements answers an empty list when there is no setup control, meaning setup is
        // already done; findElement would throw instead.
        if (!browser.findElements(By.id("setup")).isEmpty()) {
            browser.findElement(By.id("setup")).click();
            browser.findElement(By.id("primary_email")).sendKeys(env.getUserId());
            WebElement password = browser.findElement(By.id("password"));
            password.sendKeys(env.getPassword());
            password.submit();
        }
        // This browser serves the setup only; the library signs in with its own PortalBrowser.
        browser.quit();
    }
}
