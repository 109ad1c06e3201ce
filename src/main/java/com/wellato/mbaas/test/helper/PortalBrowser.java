/*
 * Logs into a web console with a headless HtmlUnit browser and passes its session cookies and auth
 * token to Apache HttpClient code. getPortalBrowser returns one shared instance, and one of the
 * two login methods must run first: it creates the driver, sets accountInfoUrl and reads authToken
 * from the JSON served at /accountInfo. getBrowserCookieStore chooses between an on-premises path,
 * which posts credentials over HttpClient, and a path that fills in the browser login form. Both
 * paths copy driver cookies through getCookieStore into the single cookieStore field, which every
 * method returns. refreshBrowserCookie later reloads accountInfoUrl, but only once ten minutes
 * have passed since the last refresh.
 */
package com.wellato.mbaas.test.helper;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.enums.LogLevel;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

/**
 * Browser to get the portal cookie.
 *
 */

public class PortalBrowser {

    private static final String OAUTH_TOKEN = "oauth_token";
    /**
     * Fixed pause in milliseconds (5 s) used after page loads, so the current URL and cookies are
     * read only after this delay.
     */
    private static final int PORTAL_WAIT_TIME = 5000;
    private static final String PRIMARY_EMAIL = "primary_email";
    private static final String PASSWORD = "password";
    private static ILogger logger = LoggerManager.getLoggerFactory().getLogger(PortalBrowser.class.getName());
    /**
     * Null until a login method parses it from the /accountInfo page, and each later login
     * overwrites it.
     */
    private String authToken;
    private static PortalBrowser browser;

    /**
     * Null until a login method creates it; refreshBrowserCookie and getCookieStore both depend on
     * it.
     */
    HtmlUnitDriver driver = null;
    String accountInfoUrl = null;
    /**
     * Shared target of getCookieStore: each call adds into this same object, so every store this
     * class returns is this instance, and it builds up cookies across logins and refreshes.
     */
    BasicCookieStore cookieStore = new BasicCookieStore();
    /**
     * Set at construction and reset only when refreshBrowserCookie actually reloads the page; the
     * login methods leave it unchanged.
     */
    private long issueTime = System.currentTimeMillis();

    private PortalBrowser() {

    }

    /**
     * Creates the instance lazily on the first call, so all later callers share its driver, token
     * and cookies.
     */
    public static PortalBrowser getPortalBrowser() {
        if(browser == null){
            browser = new PortalBrowser();
        }

        return browser;
    }

    public String getAuthToken(){
        return authToken;
    }

    /**
     * On-premises login: after the console redirect, the text after the last '=' in the current
     * URL is taken as the OAuth token (for example ...&token=abc gives abc). Email, password and
     * that token are then posted as JSON to the same URL with &provider=userstore appended.
     */
    public BasicCookieStore getBrowserCookieStoreOnPrem(String consoleUrl, String userName, String password)
            throws ClientProtocolException, IOException, InterruptedException {

        driver = new HtmlUnitDriver();
        driver.get(consoleUrl);
        Thread.sleep(PORTAL_WAIT_TIME);
        BasicCookieStore cookieStore = getCookieStore();
        HttpContext httpContext = new BasicHttpContext();
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The client writes cookies from the POST response into the same shared store that the
        // browser cookies were copied into.
        httpClient.setCookieStore(cookieStore);
        HttpPost postReq = new HttpPost(driver.getCurrentUrl() + "&provider=userstore");
        // If the URL contains no '=', lastIndexOf returns -1 and the whole URL becomes the token.
        int index = driver.getCurrentUrl().lastIndexOf("=");
        String oauthToken = driver.getCurrentUrl().substring(index + 1);
        logger.logMessage(LogLevel.INFO,driver.getCurrentUrl());
        postReq.addHeader("Content-Type", "application/json");
        JSONObject postBody = new JSONObject();
        postBody.put(PRIMARY_EMAIL,userName);
        postBody.put(PASSWORD, password);
        postBody.put(OAUTH_TOKEN, oauthToken);
        postReq.setEntity(new StringEntity(postBody.toString()));
        // The request id is the fixed prefix followed by the current epoch milliseconds.
        String requestId = "from-automation" + System.currentTimeMillis();
        postReq.addHeader("X-Kony-RequestId", requestId);
        postReq.addHeader("Referer",consoleUrl);
        HttpResponse httpResponse = httpClient.execute(postReq,httpContext);
        int responseCode = httpResponse.getStatusLine().getStatusCode();
        String response = IOUtils.toString(httpResponse.getEntity().getContent());

        // Status and body are only logged and not checked, so a rejected login shows up at the
        // /accountInfo parsing step instead.
        logger.logMessage(LogLevel.INFO,"Response Code" + responseCode);
        logger.logMessage(LogLevel.INFO,"Response is:" + response);

        // Replace cookie store with a valid session.
        driver.get(consoleUrl + "/accountInfo");
        accountInfoUrl = consoleUrl + "/accountInfo";
        logger.logMessage(LogLevel.INFO,driver.getPageSource());
        // JSONObject throws if the page is not a JSON object, and getString throws if authToken is
        // missing.
        JSONObject obj = new JSONObject(driver.getPageSource());
        authToken = obj.getString("authToken");
        logger.logMessage(LogLevel.INFO,"AuthToken received");
        // Copies the driver's current cookies into the shared store and gets that same object
        // back.
        cookieStore = getCookieStore();
        return cookieStore;
    }

    /**
     * Uses the on-premises flow when EnvConfigMgr reports on-prem. Otherwise it fills the login
     * form, then loads the integration page and then the apps page scoped by account_guid, waiting
     * 5 s after each step.
     */
    public BasicCookieStore getBrowserCookieStore(String accountGuid, String consoleUrl, String userName, String password)
        throws InterruptedException, ClientProtocolException, IOException {

        if(EnvConfigMgr.isOnPrem()){
            return getBrowserCookieStoreOnPrem(consoleUrl, userName, password);
        } else {
            driver = new HtmlUnitDriver();
            driver.get(consoleUrl + "/#/apps");
            Thread.sleep(PORTAL_WAIT_TIME);
            String url = driver.getCurrentUrl();
            logger.logMessage(LogLevel.INFO,url);

            WebElement element;
            // Fields are found by element id, and submitting from the password element submits the
            // form that contains it.
            element =  driver.findElement(By.id(PRIMARY_EMAIL));
            element.sendKeys(userName);
            element =  driver.findElement(By.id(PASSWORD));
            element.sendKeys(password);
            element.submit();

            driver.get(consoleUrl + "/#/servicemgmt/integration");
            Thread.sleep(PORTAL_WAIT_TIME);
            logger.logMessage(LogLevel.INFO,driver.getCurrentUrl());
            driver.get(consoleUrl + "/?account_guid=" + accountGuid + "#/apps");
            Thread.sleep(PORTAL_WAIT_TIME);
            logger.logMessage(LogLevel.INFO,driver.getCurrentUrl());

            // Cookies are copied here, before /accountInfo loads, so any cookie set by that later
            // page is not in the returned store.
            BasicCookieStore cookieStore = getCookieStore();
            // getCookieNamed returns null when there is no JSESSIONID, and getValue then throws
            // NullPointerException; only presence is logged, not the value.
            Cookie cookie = driver.manage().getCookieNamed("JSESSIONID");
            String sessionId = cookie.getValue();
            logger.logMessage(LogLevel.INFO,"JSESSIONID present:" + (sessionId != null));
            driver.get(consoleUrl + "/accountInfo");
            accountInfoUrl = consoleUrl + "/accountInfo";
            logger.logMessage(LogLevel.INFO,driver.getPageSource());
            // Same parsing as the on-premises path, with the same exceptions when the page is not
            // JSON or lacks authToken.
            JSONObject obj = new JSONObject(driver.getPageSource());
            authToken = obj.getString("authToken");
            logger.logMessage(LogLevel.INFO,"Auth Token from Browser received");

            return cookieStore;
        }
    }

    /**
     * Returns the shared store unchanged while less than 10 minutes (600,000 ms) have passed since
     * issueTime; for example, 9 minutes after the last refresh the driver is not touched.
     * Otherwise it reloads accountInfoUrl and copies the cookies again, which requires an earlier
     * login call because driver and accountInfoUrl are null until then.
     */
    public BasicCookieStore refreshBrowserCookie() {
        if(cookieStore != null) {
            long currTime = System.currentTimeMillis();
            if ((currTime - this.issueTime) < (10 * 60 * 1000)) // 10 minutes
                return cookieStore;
        }
        logger.logMessage(LogLevel.INFO, "Refreshing browser cookie by hitting accountInfo Url:" + accountInfoUrl);
        // The time is stamped before the reload, so if the reload throws, the next attempt is
        // still pushed back by ten minutes.
        this.issueTime = System.currentTimeMillis();
        driver.get(accountInfoUrl);
        logger.logMessage(LogLevel.INFO, driver.getCurrentUrl());
        BasicCookieStore cookieStore = getCookieStore();

        return cookieStore;
    }

    /**
     * Converts each Selenium cookie into an HttpClient cookie that carries only name, value,
     * domain and path, so expiry and secure flags are not copied. BasicCookieStore replaces any
     * stored cookie with the same name, domain and path.
     */
    private BasicCookieStore getCookieStore() {
        Set<Cookie> cookies = driver.manage().getCookies();
        Iterator<Cookie> iterator = cookies.iterator();
        while(iterator.hasNext()) {
            Cookie next = iterator.next();
            logger.logMessage(LogLevel.INFO,"Cookie Name:" + next.getName());
            logger.logMessage(LogLevel.INFO,"Domain:" + next.getDomain());
            logger.logMessage(LogLevel.INFO,"Path:" + next.getPath());
            BasicClientCookie clientCookie = new BasicClientCookie(next.getName(), next.getValue());
            clientCookie.setDomain(next.getDomain());
            clientCookie.setPath(next.getPath());
            cookieStore.addCookie(clientCookie);
        }

        return cookieStore;

    }
}
