/*
 * Drives a Logic package through its lifecycle over HTTP: importPackage uploads a zip to the
 * workspace nodejs endpoint, publishPackage asks the console to publish it, unPublishPackage asks
 * the logic admin API to unpublish, and deletePackage removes it. Publish and unpublish both end
 * by polling the admin publishstatus endpoint until the expected state appears, so those calls
 * block until that state arrives or the retry limit throws. Each request carries a manage token
 * from AuthUtil, and any status other than 200 becomes a TestException carrying the response body.
 */
package com.wellato.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.LogLevel;
import com.wellato.mbaas.test.util.AuthUtil;
import com.wellato.mbaas.test.util.PublishUtils;
import com.wellato.mbaas.test.util.RequestUtils;

import java.io.File;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

public class LogicTestUtils {

    private static ILogger logger = LoggerManager.getLoggerFactory().getLogger(AppExportImportUtils.class.getName());

    /**
     * Upper bound on status polls; with the three second sleep before each poll, about 301 polls,
     * roughly fifteen minutes, can pass before polling gives up.
     */
    private static final int MAX_PUBLISH_RETRY = 300;

    /**
     * Built once at class load by swapping the "accounts.auth" part of the accounts auth URL for
     * the cloud name plus ".logic" and appending the admin API path; with cloud name c1, a host
     * segment accounts.auth becomes c1.logic. String.replace swaps every occurrence, and a missing
     * property makes class initialization fail with a NullPointerException.
     */
    private static String logicAdminUrl = EnvConfigMgr.props.getProperty("acccountsAuthUrl")
            .replace("accounts.auth", EnvConfigMgr.props.getProperty("logicCloudName").concat(".logic"))
            .concat("/logicadmin/api/v1/");

    /**
     * Expects the archive at filePath/appName.zip and sends it as multipart form data, the bytes
     * under part "content" and the file name under part "name"; with filePath "/tmp" and appName
     * "Pkg" the upload is /tmp/Pkg.zip named Pkg.zip. Returns the raw response body on status 200.
     */
    public static String importPackage(String filePath, String appName) throws Exception {
        String postUrl = getNodejsUrl();
        logger.logMessage(LogLevel.INFO, "Hitting import Logic package url: " + postUrl);
        @SuppressWarnings({ "deprecation" })
        HttpPost request = new HttpPost(postUrl);
        request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
        HttpResponse response = null;
        String zipPath = filePath + "/" + appName + ".zip";
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        File file = new File(zipPath);
        builder.addBinaryBody("content", file, ContentType.APPLICATION_OCTET_STREAM, appName + ".zip");
        builder.addTextBody("name", appName + ".zip");
        HttpEntity yourEntity = builder.build();
        request.setEntity(yourEntity);
        response = RequestUtils.getHttpResponse(request);
        // The body is read before the status check so a failure message can include it.
        String resp = IOUtils.toString(response.getEntity().getContent());
        if (response.getStatusLine().getStatusCode() != 200) {
            logger.logMessage(LogLevel.FATAL, "failed to import Package with name: " + appName + " url: " + postUrl + " with status code: " + response.getStatusLine().getStatusCode() + "response: " + resp);
            throw new TestException("failed to import package with name: " + appName + " url: " + postUrl + " with status code: " + response.getStatusLine().getStatusCode() + ", response: " + resp);
        }
        return resp;
        
    }

    /**
     * Posts to the console publish endpoint for the configured cloud, passing the environment GUID
     * as a query parameter, and on status 200 blocks in the status poll until publishStatus reads
     * PUBLISHED.
     */
    public static void publishPackage(String packageId, String environmentGuid) throws Exception {
        String url = "/logic/" + packageId + "/environments/"
                + EnvConfigMgr.props.getProperty("logicCloudName") + "/publish" + "?environmentId=" + environmentGuid;
       
        String response = null;
        url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + url;
        logger.logMessage(LogLevel.INFO, "Going via portal flow for url:" + url);
        @SuppressWarnings({ "deprecation" })
        HttpPost postReq = new HttpPost(url);
        postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
        postReq.addHeader("Accept", "application/json");
        HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);
        response = IOUtils.toString(httpResonse.getEntity().getContent());
        logger.logMessage(LogLevel.INFO, "status code:" + httpResonse.getStatusLine().getStatusCode());
        logger.logMessage(LogLevel.INFO, "Response:" + response);
        if (httpResonse.getStatusLine().getStatusCode() != 200) {
            throw new TestException("Publish of Logic package failed, status code received:" + httpResonse.getStatusLine().getStatusCode() + ", response:" + response);
        }
        // The status poll targets logicAdminUrl and does not use packageId, so it reports whatever
        // publish state the admin API returns.
        continuePackagePublishSteps();
    }
     
    /**
     * Polls publishstatus every three seconds until it reports PUBLISHED.
     */
    public static void continuePackagePublishSteps() throws Exception {
        continuePackagePublishSteps("PUBLISHED");
    }

    /**
     * Polls publishstatus every three seconds until it reports the given target status.
     */
    private static void continuePackagePublishSteps(String targetStatus) throws Exception {
        boolean isCompleted = false;
        String response = null;
        JSONObject respObj = null;
        String publishStatus = null;
        // One GET request carrying one manage token, fetched here, is reused for every poll in the
        // loop.
        @SuppressWarnings({ "deprecation" })
        HttpGet getReq = new HttpGet(logicAdminUrl + "publishstatus");
        getReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
        getReq.addHeader("Accept", "application/json");
        getReq.addHeader("Content-Type", "application/json");
        int count = 0;
        while (!isCompleted) {
            // Sleeping before the request means the first status read happens about three seconds
            // after the call.
            PublishUtils.sleep(3000L);
            logger.logMessage(LogLevel.INFO, "Going via portal flow for url:" + logicAdminUrl);
            HttpResponse httpResonse = RequestUtils.getHttpResponse(getReq);
            response = IOUtils.toString(httpResonse.getEntity().getContent());
            logger.logMessage(LogLevel.INFO, "status code:" + httpResonse.getStatusLine().getStatusCode());
            logger.logMessage(LogLevel.INFO, "Response:" + response);
            respObj = new JSONObject(response);
            // getString throws a JSONException when the body lacks publishStatus, which ends
            // polling at once; the match against targetStatus is case-sensitive.
            publishStatus = respObj.getString("publishStatus");
            if (publishStatus.equals(targetStatus)) {
                isCompleted = true;
            }
            // count is compared before it is incremented, so passes 1 to 300 can end only by a
            // match and pass 301 throws.
            if (count++ >= MAX_PUBLISH_RETRY) {
                throw new TestException("Logic Package Publish has exceeded max number of retries");
            }
        }
    }

    /**
     * Sends DELETE to the nodejs endpoint with packageId appended and returns the response body on
     * status 200; the first log line shows the HttpResponse object, not its body.
     */
    public static String deletePackage(String packageId) throws Exception {
        String deleteUrl = getNodejsUrl() + "/" + packageId;
        @SuppressWarnings({ "deprecation" })
        HttpDelete request = new HttpDelete(deleteUrl);
        request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
        logger.logMessage(LogLevel.INFO, "Deleting Logic Package Id " + packageId);
        HttpResponse response = RequestUtils.getHttpResponse(request);
        logger.logMessage(LogLevel.INFO, "Response:" + response);
        String resp = IOUtils.toString(response.getEntity().getContent());
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new TestException("failed to delete package with Id: " + packageId + "\nresponse was " + resp);
        }
        return resp;
    }

    /**
     * Shared by import and delete, so both resolve against the workspace URL read at call time.
     */
    private static String getNodejsUrl() {
        return EnvConfigMgr.getEnvDetails().getWorkSpaceUrl() + "/nodejs";
    }

    /**
     * Asks the admin API to unpublish without naming a package, then polls until publishStatus
     * reads NOT_PUBLISHED under the same retry limit as publishing.
     */
    public static void unPublishPackage() throws Exception {
        String response = null;
        logger.logMessage(LogLevel.INFO, "Going via portal flow for url:" + logicAdminUrl);
        @SuppressWarnings({ "deprecation" })
        HttpPost postReq = new HttpPost(logicAdminUrl + "unpublish");
        postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
        postReq.addHeader("Accept", "application/json");
        HttpResponse httpResonse = RequestUtils.getHttpResponse(postReq);
        response = IOUtils.toString(httpResonse.getEntity().getContent());
        logger.logMessage(LogLevel.INFO, "status code:" + httpResonse.getStatusLine().getStatusCode());
        logger.logMessage(LogLevel.INFO, "Response:" + response);
        if (httpResonse.getStatusLine().getStatusCode() != 200) {
            throw new TestException("Unpublish of Logic package failed, status code received:" + httpResonse.getStatusLine().getStatusCode() + ", response:" + response);
        }
        continuePackagePublishSteps("NOT_PUBLISHED");
    }
}
