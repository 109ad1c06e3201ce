/*
 * Test helper that builds service parameter objects, calls integration service runtime endpoints
 * and checks their replies, and publishes, unpublishes and deletes services in the configured
 * environment. A runtime call passes through hitIntgRuntimeUrl and then a chain of getResponse
 * overloads. That chain gets a management token, may import users, fetches app credentials and an
 * auth token, and resolves the URL from the service doc. getRequestBody then builds the request,
 * and the body is checked with verifyExpectedResponse and optional header pairs. The static
 * retryCountforHitTime is a retry budget shared by hitIntgRuntimeUrl and publishService. Each of
 * them decrements it on a retry and resets it to MAX_RETRY_COUNT when it finishes, so concurrent
 * callers affect each other's retries. publishService runs a service publish, polls deployment,
 * runs a sync publish and then calls waitIfRequired.
 */
package com.wellato.mbaas.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.LogLevel;
import com.wellato.enums.ObjectServiceVerbEnum;
import com.wellato.enums.SecurityLevel;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.formom.HttpHeader;
import com.wellato.mbaas.designer.formom.InputParam;
import com.wellato.mbaas.designer.formom.OutputParam;
import com.wellato.mbaas.designer.helper.AccountsAPIHelper;
import com.wellato.mbaas.portal.entity.OperationResult;
import com.wellato.mbaas.portal.entity.PublishMetadata;
import com.wellato.mbaas.portal.entity.PublishOperationContext;
import com.wellato.mbaas.portal.publish.operations.ServicePublishOperation;
import com.wellato.mbaas.portal.publish.operations.SyncPublishOperation;
import com.wellato.test.helper.UserProviderData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompare;
import org.skyscreamer.jsonassert.JSONCompareMode;
import org.skyscreamer.jsonassert.JSONCompareResult;

public class ServiceUtils {

    /**
     * One logger shared by every static method, so all request, response and polling messages go
     * to the same category.
     */
    static final ILogger logger = LoggerManager.getLoggerFactory().getLogger(ServiceUtils.class.getName());

    public static Properties onPremProps = null;

    /**
     * Starting value of the shared retry budget, and the value that hitIntgRuntimeUrl and
     * publishService restore after each run.
     */
    public static final int MAX_RETRY_COUNT = 5;
    /**
     * Mutable budget read and decremented by both hitIntgRuntimeUrl and publishService. With the
     * starting value 5, hitIntgRuntimeUrl makes at most 6 attempts (1 plus 5 retries), while
     * publishService makes at most 5 publish attempts.
     */
    public static int retryCountforHitTime = MAX_RETRY_COUNT;
    static int count4406 = MAX_RETRY_COUNT;
    /**
     * Single shared helper used for unpublishing, deployment polling and environment lookups.
     */
    static AccountsAPIHelper accountsAPIHelper = new AccountsAPIHelper();

    public static final String[] serviceStatuses = {"deploy_failed", "deployed"};

    /**
     * Passes a null test value, so the header gets no test value and keeps whatever HttpHeader
     * holds by default.
     */
    public static HttpHeader addHeader(String headerId,
                                       String scope,
                                       String defaultValue) {
        return addHeader(headerId, scope, defaultValue, null);
    }

    /**
     * The test value is set only when non-null; id, scope and default value are always set, even
     * when null.
     */
    public static HttpHeader addHeader(String headerId,
                                       String scope,
                                       String defaultValue,
                                       String testValue) {

        HttpHeader header = new HttpHeader();
        header.setId(headerId);
        header.setScope(scope);
        header.setDefaultValue(defaultValue);
        if (testValue != null)
            header.setTestValue(testValue);
        return header;

    }

    /**
     * Passes a null default, which the next overload skips, and ends up with the first entry of
     * InputParam.scopes and encoding turned on.
     */
    public static InputParam addInput(String inputName,
                                      String type,
                                      String testValue) {

        return addInput(inputName, type, testValue, null);

    }

    /**
     * Fixes the scope to InputParam.scopes[0] and enables encoding.
     */
    public static InputParam addInput(String inputName,
                                      String type,
                                      String testValue,
                                      String defaultValue) {

        return addInput(inputName, type, testValue, defaultValue, InputParam.scopes[0], true);


    }

    /**
     * Same as the previous overload, except that the caller chooses whether the value is encoded.
     */
    public static InputParam addInput(String inputName,
                                      String type,
                                      String testValue,
                                      String defaultValue,
                                      boolean isEncode) {

        return addInput(inputName, type, testValue, defaultValue, InputParam.scopes[0], isEncode);

    }

    /**
     * The default value is the only field skipped when null; the test value and scope are stored
     * as given, including null.
     */
    public static InputParam addInput(String inputName,
                                      String type,
                                      String testValue,
                                      String defaultValue,
                                      String scope,
                                      boolean isEncode) {
        InputParam input = new InputParam();
        input.setId(inputName);
        input.setDataType(type);
        input.setTestValue(testValue);
        if (defaultValue != null)
            input.setDefaultValue(defaultValue);
        input.setScope(scope);
        input.setEncode(isEncode);
        return input;
    }

    /**
     * Passes a null scope, so the output keeps OutputParam's own default scope.
     */
    public static OutputParam addOutput(String name,
                                        String type,
                                        String path,
                                        String recordID,
                                        String collectionID) {

        return addOutput(name, type, path, recordID, collectionID, null);


    }

    /**
     * Null path, record id and collection id are stored as empty strings, so these three fields
     * are never null afterwards; the scope is set only when given.
     */
    public static OutputParam addOutput(String name,
                                        String type,
                                        String path,
                                        String recordID,
                                        String collectionID,
                                        String scope) {

        OutputParam output = new OutputParam();

        output.setId(name);
        output.setDataType(type);
        output.setPath(path == null ? "" : path);
        output.setRecordID(recordID == null ? "" : recordID);
        output.setCollectionID(collectionID == null ? "" : collectionID);
        if (scope != null)
            output.setScope(scope);
        return output;
    }

    /**
     * Uses the simplest settings: no withSFIdPrvder, import enabled, the userstore provider with
     * IdentityUtil's provider guid, a response expected to match, and the authenticated-app-user
     * level.
     */
    public static void hitIntgRuntimeUrl(String serviceName,
                                         String opName,
                                         String postBody,
                                         String expectedResponse,
                                         String appId,
                                         String headerChecks) throws Exception {
        hitIntgRuntimeUrl(serviceName, opName, postBody, expectedResponse, appId, false, headerChecks, true, UserProviderData.ProviderType.userstore.name(), IdentityUtil.getUserStoreProviderGuid());
    }


    /**
     * Fixes shouldPass to true and the security level to authenticated app user.
     */
    public static void hitIntgRuntimeUrl(String serviceName,
                                         String opName,
                                         String postBody,
                                         String expectedResponse,
                                         String appId,
                                         boolean withSFIdPrvder,
                                         String headerChecks,
                                         boolean doImport,
                                         String providerName,
                                         String provGuid) throws Exception {
        hitIntgRuntimeUrl(serviceName, opName, postBody, expectedResponse, appId, withSFIdPrvder, headerChecks, doImport, providerName, true, provGuid, SecurityLevel.AUTHENTICATED_APP_USER.toString());
    }

    /**
     * Skips the user import and sends no provider guid, so the call works with an app that is
     * already set up; the caller chooses the security level.
     */
    public static void hitIntgRuntimeUrl(String serviceName,
                                         String opName,
                                         String postBody,
                                         String expectedResponse,
                                         String appId,
                                         String headerChecks,
                                         String providerName,
                                         String securityLevel) throws Exception {
        hitIntgRuntimeUrl(serviceName, opName, postBody, expectedResponse, appId, false, headerChecks, false, providerName, true, null, securityLevel);
    }

    /**
     * Passes a null provider guid. When both withSFIdPrvder and doImport are true, getResponse
     * therefore returns null, and the main overload turns that into a TestException.
     */
    public static void hitIntgRuntimeUrl(String serviceName,
                                         String opName,
                                         String postBody,
                                         String expectedResponse,
                                         String appId,
                                         boolean withSFIdPrvder,
                                         String headerChecks,
                                         boolean doImport,
                                         String providerName,
                                         boolean shouldPass) throws Exception {
        hitIntgRuntimeUrl(serviceName, opName, postBody, expectedResponse, appId, withSFIdPrvder, headerChecks, doImport, providerName, shouldPass, null, SecurityLevel.AUTHENTICATED_APP_USER.toString());
    }

    /**
     * Sends one runtime request, retries while the backend reports itself unavailable, then checks
     * the JSON body and any requested headers. The shared retryCountforHitTime sets how many
     * retries are left.
     */
    public static void hitIntgRuntimeUrl(String serviceName,
                                         String opName,
                                         String postBody,
                                         String expectedResponse,
                                         String appId,
                                         boolean withSFIdPrvder,
                                         String headerChecks,
                                         boolean doImport,
                                         String providerName,
                                         boolean shouldPass,
                                         String provGuid,
                                         String securityLevel) throws Exception {

        HttpResponse httpResponse = null;
        String response = null;
        httpResponse = getResponse(serviceName, opName, postBody, appId, withSFIdPrvder, doImport, providerName, provGuid, securityLevel);
        // getResponse returns null only when doImport and withSFIdPrvder are both set and provGuid
        // is null; the message describes that case.
        if (httpResponse == null) {
            throw new TestException("No response received for service:" + serviceName + ", a provider guid is required for the salesforce provider");
        }

        response = IOUtils.toString(httpResponse.getEntity().getContent());

        logger.logMessage(LogLevel.INFO, "Response Status code: " + httpResponse.getStatusLine().getStatusCode());
        logger.logMessage(LogLevel.INFO, "Response: " + response);
        logger.logMessage(LogLevel.INFO, "parameters: " + serviceName + ", opName: " + opName + ", postBody: " + postBody + ", expectedResponse: " + expectedResponse + ", Actual response: " + response + ", status code:" + httpResponse.getStatusLine().getStatusCode());

        logger.logMessage(LogLevel.INFO, "Response:" + response);

        // The retry test is a plain substring match on the raw body: either the
        // temporary-unavailable text, or both "opstatus" and "10101" appearing anywhere in it. A
        // body that only mentions those strings in some other field also triggers a retry.
        if (response.contains("The server is temporarily unable") || (response.contains("opstatus") && response.contains("10101"))) {

            logger.logMessage(LogLevel.INFO, "Got 503 again...... Tomcat Not available.... or got application doesn't exist error.....");

            // Waits 10 seconds before retrying; an interrupt is ignored and the retry still goes
            // ahead.
            try {
                Thread.sleep(10000);
            } catch (Exception e) {

            }

            logger.logMessage(LogLevel.INFO, "Waited for 10 sec. Retry service invokation now, retry count:" + (MAX_RETRY_COUNT - retryCountforHitTime + 1));

            // The nested call validates its own response, so this level returns without checking
            // the failed body. Once the budget reaches 0, control falls through and this failed
            // body goes to the normal validation below.
            if (retryCountforHitTime > 0) {
                retryCountforHitTime--;
                hitIntgRuntimeUrl(serviceName, opName, postBody, expectedResponse, appId, withSFIdPrvder, headerChecks, doImport, providerName, shouldPass, provGuid, securityLevel);
                logger.logMessage(LogLevel.INFO, "Skipping response validation as is is already being validated in retry. ");
                return;
            }

        }

        // Restores the full budget so the next call, or the next publishService, does not inherit
        // retries already used here.
        retryCountforHitTime = MAX_RETRY_COUNT;

        // The body is checked before the headers, so a JSON mismatch is reported even when the
        // headers are also wrong.
        verifyExpectedResponse(expectedResponse, response, shouldPass);

        if (headerChecks != null) {
            String[] expectedHeaders = headerChecks.split(" ");

            for (int i = 0; i < expectedHeaders.length; i = i + 2) {
                Header[] headers = httpResponse.getHeaders(expectedHeaders[i]);

                if (headers == null) {
                    throw new TestException("Failed to get the response headers:" + expectedHeaders[i] + ",Actual is null");
                } else if (headers.length == 0) {
                    throw new TestException("headers from the runtime are empty");
                } else if (!headers[0].getName().equals(expectedHeaders[i])) {
                    throw new TestException("Header name mismatch,Expected:" + expectedHeaders[i] + ",Actual:" + headers[0].getName());
                } else if (!headers[0].getValue().equals(expectedHeaders[i + 1])) {
                    throw new TestException("Header value mismatch,Expected:" + expectedHeaders[i + 1] + ",Actual:" + headers[0].getValue());
                }
            }
        }
    }

    /**
     * LENIENT mode lets the actual JSON carry extra fields and ignores array order. For example,
     * expected {"opstatus":0} matches actual {"opstatus":0,"x":1}. With shouldPass false the check
     * is inverted, and that same match throws. Text that is not JSON makes compareJSON throw
     * instead of producing a failed result.
     */
    public static void verifyExpectedResponse(String expectedResponse, String actualResponse, boolean shouldPass) throws TestException {
        boolean flag = true;

        JSONCompareResult compareJSONResult = JSONCompare.compareJSON(expectedResponse, actualResponse, JSONCompareMode.LENIENT);
        if (compareJSONResult.failed()) {
            flag = false;
        }
        if (shouldPass != flag) {
            throw new TestException("JSON mismatch. Actual:" + actualResponse + ",Expected:" + expectedResponse + ",result:" + compareJSONResult.getMessage());
        }
    }

    /**
     * Picks the provider type from withSFIdPrvder and sends no extra headers.
     */
    public static HttpResponse getResponse(String serviceName,
                                           String opName,
                                           String postBody,
                                           String appId,
                                           boolean withSFIdPrvder,
                                           boolean doImport,
                                           String providerName,
                                           String provGuid,
                                           String securityLevel) throws Exception {

        return getResponse(serviceName, opName, postBody, appId, withSFIdPrvder, doImport, providerName, null, withSFIdPrvder ? UserProviderData.ProviderType.salesforce : UserProviderData.ProviderType.userstore, provGuid, securityLevel);
    }

    /**
     * When doImport is set, registers the app service and bulk-imports users before calling the
     * runtime. It returns null if withSFIdPrvder is set without a provider guid. The call itself
     * passes an empty URL with service-doc lookup on, so the real URL comes from the service doc
     * and opName is used as the runtime path.
     */
    public static HttpResponse getResponse(String serviceName,
                                           String opName,
                                           String postBody,
                                           String appId,
                                           boolean withSFIdPrvder,
                                           boolean doImport,
                                           String providerName,
                                           Map inputHeaders,
                                           UserProviderData.ProviderType type,
                                           String provGuid,
                                           String securityLevel) throws Exception {

        String manageToken = AuthUtil.getManageToken();

        if (doImport) {

            if (withSFIdPrvder && provGuid == null) {
                return null;
            }


            AuthUtil.postAppSvc(appId, manageToken, providerName);

            AuthUtil.doBulkImport(manageToken, serviceName, withSFIdPrvder, appId, provGuid);
        }

        return getResponse(appId, "", postBody, providerName, type, serviceName, opName, inputHeaders, true, securityLevel);
    }

    /**
     * Uses the "integsvc" section of the service doc and sends a POST.
     */
    public static HttpResponse getResponse(String appId,
                                           String svcUrl,
                                           String postBody,
                                           String providerName,
                                           UserProviderData.ProviderType type,
                                           String serviceName,
                                           String opName,
                                           Map inputHeaders,
                                           boolean extractSvcDoc,
                                           String securityLevel) throws JSONException, IllegalStateException, IOException, TestException {
        return getResponse(appId, svcUrl, postBody, providerName, type, serviceName, opName, inputHeaders, extractSvcDoc, securityLevel, "integsvc", ObjectServiceVerbEnum.post);
    }

    /**
     * Resolves credentials, a token and the target URL, then sends one request through
     * RequestUtils. The first two entries returned by loadAppKeySecret are passed, in that order,
     * to both the token call and the service doc call.
     */
    public static HttpResponse getResponse(String appId,
                                           String svcUrl,
                                           String postBody,
                                           String providerName,
                                           UserProviderData.ProviderType type,
                                           String serviceName,
                                           String runtimePath,
                                           Map inputHeaders,
                                           boolean extractSvcDoc,
                                           String securityLevel,
                                           String typeinSvcDoc,
                                           ObjectServiceVerbEnum verbName) throws JSONException, IllegalStateException, IOException, TestException {

        HttpResponse httpResponse = null;
        String manageToken = AuthUtil.getManageToken();
        List list = AuthUtil.loadAppKeySecret(appId, manageToken);
        String konyToken = null;
        // Authenticated users get a token bound to the provider name and type, and anonymous users
        // get one from the two credentials alone. For any other level the token stays null, and
        // getRequestBody leaves the auth header out only for PUBLIC.
        if (securityLevel.equals(SecurityLevel.AUTHENTICATED_APP_USER.toString())) {
            konyToken = AuthUtil.doGetKonyAuthToken((String) list.get(0), (String) list.get(1), providerName, type);
        } else if (securityLevel.equals(SecurityLevel.ANONYMOUS_APP_USER.toString())) {
            konyToken = AuthUtil.doGetKonyAuthToken((String) list.get(0), (String) list.get(1));
        }

        // Builds the URL from the service doc: the object under typeinSvcDoc, then the string
        // under serviceName, followed by "/" and runtimePath. For example, a base value B and
        // runtimePath "getOrders" give "B/getOrders". A missing section or name throws
        // JSONException.
        if (extractSvcDoc) {
            String svcdoc = AuthUtil.getSvcDoc((String) list.get(0), (String) list.get(1));

            logger.logMessage(LogLevel.INFO, "Service doc:" + svcdoc);

            //Get the service url from svcdoc
            svcUrl = new JSONObject(svcdoc).getJSONObject(typeinSvcDoc).getString(serviceName) + "/" + runtimePath;
        }
        logger.logMessage(LogLevel.INFO, "Hitting ServiceUrl:" + svcUrl);

        // Rejects a URL that starts with the text "null" before any request is sent.
        if (svcUrl.startsWith("null")) {
            throw new TestException("Svc doc has " + typeinSvcDoc + " service host as null");
        }

        HttpRequestBase serviceReq = null;

        serviceReq = getRequestBody(verbName, svcUrl, securityLevel, konyToken, postBody, inputHeaders);

        httpResponse = RequestUtils.getHttpResponse(serviceReq);

        return httpResponse;
    }

    /**
     * Turns a verb, URL, security level, token, body and extra headers into one request object.
     * Only the get, post, put and delete verbs create a request; any other value leaves it null.
     */
    private static HttpRequestBase getRequestBody(ObjectServiceVerbEnum verbName, String svcUrl, String securityLevel, String konyToken, String postBody, Map inputHeaders) throws IOException, TestException {
        HttpRequestBase serviceReq = null;

        switch (verbName) {

            case get:
                serviceReq = new HttpGet(svcUrl);
                break;
            case post:
                serviceReq = new HttpPost(svcUrl);
                break;
            case put:
                serviceReq = new HttpPut(svcUrl);
                break;
            case delete:
                serviceReq = new HttpDelete(svcUrl);
                break;
            default:
                break;
        }


        // Every level except PUBLIC gets the authorization header carrying the token chosen by the
        // caller.
        if (!securityLevel.equals(SecurityLevel.PUBLIC.toString())) {

            serviceReq.addHeader("X-Kony-Authorization", konyToken);
            logger.logMessage(LogLevel.INFO, "X-Kony-Authorization header added");
        }


        // Caller headers are added after the authorization header. Because addHeader appends, a
        // repeated name produces a second header rather than replacing the first. Keys and values
        // are cast to String, so a map with other types throws ClassCastException.
        if (inputHeaders != null) {
            Set keySet = inputHeaders.keySet();
            Iterator it = keySet.iterator();

            while (it.hasNext()) {
                String key = (String) it.next();
                serviceReq.addHeader(key, (String) inputHeaders.get(key));
            }
        }

        // Only POST and PUT can carry a body, and a null body is sent as an empty entity; GET and
        // DELETE ignore postBody.
        if (serviceReq instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequestBase postReq = (HttpEntityEnclosingRequestBase) serviceReq;
            postBody = postBody == null ? "" : postBody;
            postReq.setEntity(new StringEntity(postBody));
            serviceReq = postReq;
        }

        return serviceReq;
    }

    /**
     * Publishes under RequestUtils.appIdInWaas and creates the auth app first.
     */
    public static void publishService(String appId, String svcName) throws Exception {
        publishService(appId, svcName, RequestUtils.appIdInWaas, true);
    }

    /**
     * Publishes services, retrying while another deployment blocks the publish, then polls
     * deployment status, publishes sync and waits for the environment. A final message other than
     * the expected success text throws TestException.
     */
    public static void publishService(String appId, String svcName, String waasAppId, boolean createAuthApp) throws Exception {

        boolean tryAgain = false;
        OperationResult<PublishMetadata> result = null;

        // The auth app must exist before publishing, so it is posted first when requested.
        if (createAuthApp) {
            AuthUtil.postApp(appId, AuthUtil.getManageToken());
        }

        // One context is built here and reused for every publish retry and for the sync publish
        // that follows.
        PublishOperationContext context = new PublishOperationContext(RequestUtils.mockHttpServletRequest,
                EnvConfigMgr.getEnvDetails().getTenant(), waasAppId, appId, EnvConfigMgr.getSessionState().getEnvironmentGuid(), false, false, new JSONObject(PublishUtils.getDefaultProfile(waasAppId)), "Skip");

        // Each pass creates a new publish operation from the same context; the loop repeats only
        // for the 406 case and only while the shared budget stays above 0.
        do {
            ServicePublishOperation publish = new ServicePublishOperation(context);


            try {
                result = publish.execute();

                // A detail message containing "failed with 406" is treated as a blocked publish.
                // The code waits 5 seconds, marks the pass for retry and throws so that control
                // jumps to the catch, which decrements the budget. Starting from 5, five 406
                // replies in a row use up the budget and end the loop with that message still in
                // result.
                if (result.getOperationResultState().getDetailedMessage().contains("failed with 406")) {
                    Thread.sleep(5000);
                    tryAgain = true;
                    throw new Exception("Throwing a dummy exception for retrying during another deployment in progress.." + result.getOperationResultState().getDetailedMessage());
                }

                // Clears the retry flag before polling, so an exception raised while polling ends
                // the loop instead of retrying the publish.
                tryAgain = false;
                logger.logMessage(LogLevel.INFO, "Messae:" + result.getOperationResultState().getDetailedMessage());

                logger.logMessage(LogLevel.INFO, "Tried publishing service:" + svcName);
                boolean publishDone = false;
                int maxPollTime = 5;
                long start = System.currentTimeMillis();
                long end = 0;


                // The loop stops once an earlier pass saw publishDone, or once whole elapsed
                // minutes, taken by integer division, exceed maxPollTime. For example, 5 minutes
                // 59 seconds still divides to 5 and polling continues, while 6 minutes stops it.
                // end is taken before the 5-second sleep.
                do {
                    if (publishDone) {
                        break;
                    }
                    logger.logMessage(LogLevel.INFO, "Polling the service:" + svcName);

                    //poll the service status
                    publishDone = accountsAPIHelper.isServiceDeploymentDone(context.getProjectId(), context.getSessionState(),
                            context.getEnvironmentGuid(),
                            context.getPublishMetadata().getIntegrationOperation().getServiceGuid());
                    logger.logMessage(LogLevel.INFO, "Finished Polling the service:" + svcName + "[status:" + publishDone + "]");

                    end = System.currentTimeMillis();

                    Thread.sleep(5000);
                } while (((end - start) / (60 * 1000)) <= maxPollTime); //poll only for 5 minutes


            } catch (Exception e) {
                // Only the 406 path arrives here with tryAgain true and uses up the shared budget.
                // Any other exception, from publishing or polling, is logged, ends the loop, and
                // leaves the outcome to the message check below.
                if (tryAgain) {
                    retryCountforHitTime--;
                    tryAgain = true;
                } else {
                    logger.logException(LogLevel.INFO, "During publish", e);
                    tryAgain = false;
                }
            }

        } while (tryAgain && retryCountforHitTime > 0);

        // Restores the shared budget for later calls.
        retryCountforHitTime = MAX_RETRY_COUNT;

        // The publish counts as successful only when the detail message equals this text exactly,
        // case included.
        if (!result.getOperationResultState().getDetailedMessage().equals("Services published successfully")) {
            throw new TestException("Failed to publish services, actual response:" + result.getOperationResultState().getDetailedMessage() + ", expected result:Services published successfully");
        }

        logger.logMessage(LogLevel.INFO, "Finished publishing service:" + svcName);

        logger.logMessage(LogLevel.INFO, "Start of Sync Service Publish");

        //publish sync service
        SyncPublishOperation syncPublish = new SyncPublishOperation(context);
        // Sync publish runs once, with no retry, and accepts either of two messages, ignoring
        // case.
        result = syncPublish.execute();
        logger.logMessage(LogLevel.INFO, "Sync publish result message: " + result.getOperationResultState().getDetailedMessage());
        if (!(result.getOperationResultState().getDetailedMessage().equalsIgnoreCase("Sync Service added Successfully")
                || result.getOperationResultState().getDetailedMessage().equalsIgnoreCase("Sync not configured"))) {
            throw new TestException(result.getOperationResultState().getDetailedMessage());
        }

        logger.logMessage(LogLevel.INFO, "Finished publishing Sync service ");
        // The returned flag is ignored, so a failed provisioning check does not fail the publish.
        waitIfRequired();
    }

    /**
     * Unpublishes the named services, retrying every 10 seconds while the backend reports error
     * code 409 and with no limit on those retries. It then polls deployment for the returned guid
     * for at most about six minutes and returns without error even if the deployment never
     * finished.
     */
    public static void deleteService(List<String> svcNames) throws Exception {
        logger.logMessage(LogLevel.INFO, "Started deleting service:" + Arrays.toString(svcNames.toArray()));

        boolean tryAgain = false;
        String service_guid = null;
        do {
            try {
                service_guid = accountsAPIHelper.unpublishServices(svcNames, EnvConfigMgr.getSessionState(), EnvConfigMgr.getSessionState().getEnvironmentGuid(), null, true);
                tryAgain = false;
            } catch (Exception e) {
                if (e instanceof CustomException) {
                    CustomException e1 = (CustomException) e;

                    // Only a CustomException with code 409 leads to a retry; every other exception
                    // is logged and rethrown.
                    if (e1.getErrorCode() == 409) {
                        try {
                            Thread.sleep(10000);
                        } catch (Exception e2) {
                        }

                        tryAgain = true;
                    } else {
                        logger.logMessage(LogLevel.INFO, "Exception while deleting service:" + e.getMessage());
                        throw e;
                    }
                } else {
                    logger.logException(LogLevel.INFO, " Failed to delete services" + Arrays.toString(svcNames.toArray()), e);
                    throw e;
                }
            }
        } while (tryAgain);

        boolean publishDone = false;
        int maxPollTime = 5;
        long start = System.currentTimeMillis();

        // Status is checked before the 5-second sleep, so a finished deployment still waits one
        // sleep before the loop exits. The break happens once more than 5 whole minutes have
        // passed, meaning from 6 minutes on, and it raises nothing.
        while (!publishDone) {
            logger.logMessage(LogLevel.INFO, "Polling the service:" + svcNames);

            //poll the service status
            publishDone = accountsAPIHelper.isServiceDeploymentDone("DummyPublishAppId", EnvConfigMgr.getSessionState(), EnvConfigMgr.getSessionState().getEnvironmentGuid(), service_guid);
            logger.logMessage(LogLevel.INFO, "Finished Polling the service:" + svcNames + "[status:" + publishDone + "]");

            long end = System.currentTimeMillis();

            Thread.sleep(5000);

            if (((end - start) / (60 * 1000)) > maxPollTime) {
                break;
            }//poll only for 5 minutes
        }

        logger.logMessage(LogLevel.INFO, "Finished deleting All services:" + Arrays.toString(svcNames.toArray()));


    }

    /**
     * Wraps the single name in a list so it follows the same retry and polling path.
     */
    public static void deleteService(String svcName) throws Exception {

        List<String> list = new ArrayList<String>();
        list.add(svcName);
        deleteService(list);

    }

    /**
     * Unpublishes a custom app, then polls every 3 seconds with no upper limit until the helper
     * reports the undeployment done. Each poll passes a fresh tag built from the current time in
     * milliseconds.
     */
    public static void deleteCustomApp(String customAppId, String waasAppId) throws JSONException, IllegalStateException, IOException, TestException, Exception {

        accountsAPIHelper.unpublishCustomApplication(EnvConfigMgr.getSessionState(), EnvConfigMgr.getEnvDetails().getEnvironmentGuid(), waasAppId, customAppId);

        boolean publishDone = false;

        while (!publishDone) {
            logger.logMessage(LogLevel.INFO, "Polling the application un deployment status poll:" + customAppId);
            publishDone = accountsAPIHelper.isCustomApplicationDeploymentDone(waasAppId, customAppId, "from-automation-unpublish" + System.currentTimeMillis(), EnvConfigMgr.getSessionState(), EnvConfigMgr.getEnvDetails().getEnvironmentGuid(), true);
            Thread.sleep(3000);
            logger.logMessage(LogLevel.INFO, "Retrying after 3 seconds for custom app:" + customAppId);
        }

    }

    /**
     * The first argument is parsed directly as JSON text, not looked up as a property key; no app
     * id and no file path are passed.
     */
    public static String[] createServiceFromProperty(String property, String type) throws Exception {
        return createServiceFromProperty(property, type, null, null);
    }

    /**
     * Like the two-argument form, the first argument is the JSON text itself.
     */
    public static String[] createServiceFromProperty(String property, String type, String appId) throws Exception {
        return createServiceFromProperty(property, type, appId, null);
    }

    /**
     * Looks up JSON text under the given key in EnvConfigMgr.props, so the property must exist. It
     * renames only the first entry of "services", setting both name and currentName, then creates
     * every entry.
     */
    public static String[] createServiceFromProperty(String serviceName, String type, String property, String appId, String filePath) throws Exception {

        JSONObject services = new JSONObject(EnvConfigMgr.props.getProperty(property));

        services.getJSONArray("services").getJSONObject(0).put("name", serviceName);
        services.getJSONArray("services").getJSONObject(0).put("currentName", serviceName);

        return createServiceFromProperty(services.toString(), type, appId, filePath);

    }

    /**
     * Creates every service in the JSON "services" array and returns their ids in the same order;
     * an empty array gives an empty result. A config whose wsdlType or apiDiscoveryType equals
     * "file" uses the overload that takes filePath.
     */
    public static String[] createServiceFromProperty(String property, String type, String appId, String filePath) throws Exception {
        JSONObject json = new JSONObject(property);

        JSONArray services = json.getJSONArray("services");

        String[] serviceId = new String[services.length()];

        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            String name = service.getString("name");

            JSONObject config = service.getJSONObject("config");

            // Any existing service with the same name is deleted first so the create does not
            // clash with leftovers. Errors, such as no existing service, are ignored.
            try {
                String svcId = getServiceIdByName(name);
                deleteServiceById(svcId);
            } catch (Exception e) {

            }

            if ((config.has("wsdlType") && config.getString("wsdlType").equals("file")) || (config.has("apiDiscoveryType") && config.getString("apiDiscoveryType").equals("file"))) {

                serviceId[i] = IntegrationServiceUtils.createService(service.toString(), "", false, appId, filePath);
            } else {
                serviceId[i] = IntegrationServiceUtils.createService(service.toString(), "", false, appId);
            }
        }

        return serviceId;

    }

    /**
     * Calls the accounts API at environments/{env guid}/services/{name} with a new default client
     * and the management token. The reply must be a JSON object with a string "status" field, or
     * JSONException is thrown.
     */
    public static String getServiceStatus(String serviceName) throws Exception {
        String url = EnvConfigMgr.getSessionState().getServiceConfiguration().getAccountApiBaseUrl() + "environments/" + EnvConfigMgr.getEnvDetails().getEnvironmentGuid() + "/services/" + serviceName;

        HttpGet getReq = new HttpGet(url);
        getReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpResponse httpResponse = httpClient.execute(getReq);

        String response = IOUtils.toString(httpResponse.getEntity().getContent());
        logger.logMessage(LogLevel.INFO, "Response:" + response);

        JSONObject jsonObj = new JSONObject(response);

        String status = jsonObj.getString("status");

        logger.logMessage(LogLevel.INFO, "Status:" + status);

        return status;
    }

    /**
     * Returns false only when the cloud provisioning check fails. Otherwise it sleeps for
     * WAIT_SVC_AVAILABLE seconds when that system property is a positive integer, so 30 gives a
     * 30000 ms sleep, and returns true. A property that does not parse is ignored and nothing
     * waits.
     */
    public static boolean waitIfRequired() {

        if (!checkCloudProvisioned()) {
            return false;
        }

        try {
            if (System.getProperty("WAIT_SVC_AVAILABLE") != null && Integer.parseInt(System.getProperty("WAIT_SVC_AVAILABLE")) > 0) {
                Integer waitSeconds = Integer.parseInt(System.getProperty("WAIT_SVC_AVAILABLE"));
                logger.logMessage(LogLevel.INFO, "Waiting for:" + waitSeconds + " seconds");
                logger.logMessage(LogLevel.INFO, "Waiting for:" + waitSeconds + " seconds");
                Thread.sleep(waitSeconds * 1000);
                logger.logMessage(LogLevel.INFO, "Waited for:" + waitSeconds + " seconds");
                logger.logMessage(LogLevel.INFO, "Waited for:" + waitSeconds + " seconds");
            }
        } catch (Exception e) {

        }

        return true;
    }

    /**
     * On-prem setups pass at once. In the cloud the status is checked up to 30 times, 1 second
     * apart, with the sleep coming before the first check. If the status becomes provisioned on
     * the third check, the log reports 3 seconds. Any exception, including a null status from
     * getServerStatus, ends the checks and returns false.
     */
    private static boolean checkCloudProvisioned() {
        if (EnvConfigMgr.isOnPrem()) {
            return true;
        }

        //wait for 30 seconds for environment to be in provisioned state
        try {
            for (int i = 0; i < 30; i++) {
                Thread.sleep(1000);
                if (getServerStatus().equals("provisioned")) {
                    logger.logMessage(LogLevel.INFO, "server was found in provisioned state after " + (i + 1) + " seconds after publish");
                    logger.logMessage(LogLevel.INFO, "server was found in provisioned state after " + (i + 1) + " seconds after publish");
                    return true;
                }
            }
        } catch (Exception e) {
            logger.logException(LogLevel.FATAL, "failed to get server status", e);
        }

        logger.logMessage(LogLevel.INFO, "server was not found in provisioned state even after 20 seconds");
        return false;
    }

    /**
     * Sends a DELETE to the workspace path /integration/{serviceId}/operations/{opId} with the
     * management token in the Authorization header. The body is logged before the status check,
     * and any status other than 200 throws.
     */
    public static void deleteOperation(String serviceId, String opId) throws Exception {
        String url = EnvConfigMgr.getSessionState().getWorkspaceURL() + "/integration/" + serviceId + "/operations/" + opId;
        HttpDelete getReq = new HttpDelete(url);
        getReq.addHeader("Authorization", AuthUtil.getManageToken());
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpResponse httpResponse = httpClient.execute(getReq);
        String response = IOUtils.toString(httpResponse.getEntity().getContent());


        logger.logMessage(LogLevel.INFO, "Response:" + response);
        logger.logMessage(LogLevel.INFO, "Response for deleteOperation is : " + response + " (Request url is:" + url);
        if (httpResponse.getStatusLine().getStatusCode() != 200) {
            throw new Exception("deletion of opratioa failed(status code is):" + httpResponse.getStatusLine().getStatusCode());

        }

    }

    /**
     * Returns the lowercased status of the first feature whose lowercased name is "server".
     * Features whose name or status is absent or JSON null are skipped, and the result is null
     * when no such feature exists; checkCloudProvisioned compares it with "provisioned".
     */
    public static String getServerStatus() throws Exception {

        JSONObject environment = accountsAPIHelper.getEnvironment(EnvConfigMgr.getSessionState(), EnvConfigMgr.getSessionState().getEnvironmentGuid());
        JSONArray features = environment.getJSONArray("features");
        logger.logMessage(LogLevel.INFO, "features of server: " + features.toString());
        for (int index = 0; index < features.length(); index++) {
            JSONObject feature = features.getJSONObject(index);
            if (feature.isNull("name") || feature.isNull("status")) {
                continue;
            }

            String name = feature.getString("name").toLowerCase();
            String status = feature.getString("status").toLowerCase();

            if (name.equals("server")) {
                return status;
            }
        }
        return null;

    }

    /**
     * Passes true for isInteg.
     */
    public static void deleteServiceById(String serviceId) throws Exception {
        deleteServiceById(serviceId, true);
    }

    /**
     * Sends the workspace URL and a freshly fetched management token with every call.
     */
    public static void deleteServiceById(String serviceId, boolean isInteg) throws Exception {
        IntegrationServiceUtils.deleteServiceById(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl(),
                serviceId, AuthUtil.getManageToken(), isInteg);
    }

    /**
     * Looks the id up in the workspace with a fresh management token; createServiceFromProperty
     * ignores any exception this raises.
     */
    public static String getServiceIdByName(String name) throws Exception {

        return IntegrationServiceUtils.getServiceIdByName(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl(), name, AuthUtil.getManageToken());
    }


    /**
     * Posts the names as a JSON array to the workspace /service/ids endpoint and pairs the
     * returned ids with the names by position. For example, names ["A","B"] and reply ["1","2"]
     * give {A=1, B=2}. A reply longer than the input runs past svcNames, and repeated names keep
     * only the last id.
     */
    public static Map<String, String> getServiceIdsByNames(String[] svcNames) throws Exception {

        JSONArray svcNamesArray = new JSONArray();

        for (String name : svcNames) {

            svcNamesArray.put(name);
        }

        final String url = new StringBuilder().append(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl()).
                append("/").append("service").append("/ids").toString();

        HttpPost request = new HttpPost(url);

        logger.logMessage(LogLevel.INFO, "service url : " + url);


        request.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
        request.addHeader("Content-Type", "application/json");
        request.setEntity(new StringEntity(svcNamesArray.toString()));

        HttpResponse resp = RequestUtils.getHttpResponse(request);

        String respons = IOUtils.toString(resp.getEntity().getContent());

        logger.logMessage(LogLevel.INFO, "service id by name response: " + respons);

        Map<String, String> svcIdByNamesMap = new HashMap<String, String>();

        JSONArray response = new JSONArray(respons);

        for (int i = 0; i < response.length(); i++) {
            // Pairing relies on the reply listing ids in the same order as the names sent.
            svcIdByNamesMap.put(svcNames[i], response.getString(i));
            logger.logMessage(LogLevel.INFO, "service id: " + response.getString(i));
        }
        return svcIdByNamesMap;
    }

    /**
     * The helper takes serviceId before appId, the reverse of this method's parameter order.
     */
    public static void unlinkService(String appId, String serviceId) throws Exception {
        IntegrationServiceUtils.unlinkService(EnvConfigMgr.getEnvDetails().getWorkSpaceUrl(), serviceId, appId, AuthUtil.getManageToken());
    }

    /**
     * Returns the helper's raw string without parsing it.
     */
    public static String getAsscAppsofSvc(String serviceId, boolean isIntegration) throws Exception {

        return IntegrationServiceUtils.getAssociatedAppsOfSvc(serviceId, isIntegration, AuthUtil.getManageToken());
    }

}
