/*
 * Builds orchestration service configurations as JSON and drives the create, update, add-operation
 * and lookup calls against the project orchestration API. The payload builders fill a
 * CompositeConfig or LoopConfig and serialize it with GsonHelper; that string is what
 * createOrchestration, addOrchOperation and updateOrchestration send. Every call goes through
 * performPostOperation, performPutOperation or performGetOperation, which either hit the console
 * URL over HTTP when EnvConfigMgr.isViaBrowser() is true or run the relative URL through the
 * shared RequestUtils.mockMvc and mockHttpSession. Those helpers report back through a raw List
 * whose index 0 holds the body string and index 1 the integer status, which callers read by cast.
 */
package com.wellato.test.util;

import com.wellato.creational.factory.ILogger;
import com.wellato.creational.factory.LoggerManager;
import com.wellato.designer.test.util.EnvConfigMgr;
import com.wellato.designer.test.util.TestException;
import com.wellato.enums.LogLevel;
import com.wellato.enums.SecurityLevel;
import com.wellato.mbaas.test.designer.GsonHelper;
import com.wellato.mbaas.test.designer.orchestration.CompositeConfig;
import com.wellato.mbaas.test.designer.orchestration.LoopConfig;
import com.wellato.mbaas.test.designer.orchestration.OrchestrationConfig;
import com.wellato.mbaas.test.helper.CustomTestName;
import com.wellato.mbaas.test.util.AuthUtil;
import com.wellato.mbaas.test.util.RequestUtils;
import com.wellato.mbaas.test.util.ServiceUtils;
import com.wellato.mbaas.test.util.WorkSpaceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompare;
import org.skyscreamer.jsonassert.JSONCompareMode;
import org.skyscreamer.jsonassert.JSONCompareResult;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

public class OrchestrationUtil {

    /**
     * Orchestration type strings used as the type column in generateOrchNames; ORCHESTRATION is
     * the path segment in the lookup URLs.
     */
    public static final String CONCURRENT = "concurrent";
    public static final String SEQUENTIAL = "sequential";
    public static final String LOOPING = "looping";
    public static final String ORCHESTRATION = "orchestration";

    public static ILogger logger = LoggerManager.getLoggerFactory()
            .getLogger(OrchestrationUtil.class.getName());

    /**
     * Returns null when the property is not set, as Properties.getProperty does; the two stock URL
     * getters below behave the same way.
     */
    public static String getYahooOceanURL() {
        return EnvConfigMgr.props.getProperty("YHOO_OCEAN_URL");
    }

    public static String getYahooStockURL2() {
        return EnvConfigMgr.props.getProperty("YHOO_STOCK_URL2");
    }

    public static String getYahooStockURL1() {
        return EnvConfigMgr.props.getProperty("YHOO_STOCK_URL1");
    }

    /**
     * Copies every entry of intSvcIds and orchSvcIds into the config's own id lists, so empty
     * arrays add nothing and a null array throws NullPointerException on length; the JSON is
     * logged and returned unchanged.
     */
    public static String getCompositePayload(String orchName, String orchType,
            ArrayList<String> opNames, String postProcessor, String securityLevel,
            String[] intSvcIds, String[] orchSvcIds) {
        OrchestrationConfig config = new CompositeConfig();
        config.setName(orchName);
        config.setType(orchType);
        config.setOperations(opNames);
        config.setPostprocessor(postProcessor);
        config.setSecurity(securityLevel);
        for (int i = 0; i < intSvcIds.length; i++) {
            config.getIntegrationServiceIds().add(intSvcIds[i]);
        }
        for (int i = 0; i < orchSvcIds.length; i++) {
            config.getOrchestrationServiceIds().add(orchSvcIds[i]);
        }
        String compConfig = GsonHelper.toJson(config);
        logger.logMessage(LogLevel.INFO, compConfig);
        return compConfig;
    }

    /**
     * Collects the nonblank operation names in argument order, so ("opA", " ") yields [opA], two
     * blanks yield an empty list and two nonblank names yield [opA, opB]; security is fixed to
     * authorized_app_user.
     */
    public static String getCompositePayload(String orchName, String orchType, String opName1,
            String opName2, String postProcessor, String[] intSvcIds, String[] orchSvcIds) {
        ArrayList<String> operations = new ArrayList<>();
        if (StringUtils.isNotBlank(opName1) && StringUtils.isNotBlank(opName2)) {
            operations.add(opName1);
            operations.add(opName2);
        } else if (StringUtils.isNotBlank(opName1)) {
            operations.add(opName1);
        } else if (StringUtils.isNotBlank(opName2)) {
            operations.add(opName2);
        }

        return getCompositePayload(orchName, orchType, operations, postProcessor,
                "authorized_app_user", intSvcIds, orchSvcIds);
    }

    /**
     * Convenience form that fixes security to authorized_app_user and passes null for the last two
     * arguments.
     */
    public static String getLoopingPayLoad(String orchName, String opName, String preProcessor,
            String postProcessor, String inputParamSeperator, String breakLoopParamName,
            String breakLoopParamValue, int maxLoopCount, String[] intSvcIds, String[] orchSvcIds) {
        return getLoopingPayLoad(orchName, opName, preProcessor, postProcessor, inputParamSeperator,
                breakLoopParamName, breakLoopParamValue, maxLoopCount,
                "authorized_app_user", intSvcIds, orchSvcIds, null, null);
    }

    /**
     * Fills a LoopConfig with one operation and the loop controls; maxLoopCount is stored as its
     * decimal string, so 5 becomes "5". The id arrays are copied as in getCompositePayload.
     */
    public static String getLoopingPayLoad(String orchName, String opName, String preProcessor,
            String postProcessor, String inputParamSeperator, String breakLoopParamName,
            String breakLoopParamValue, int maxLoopCount, String securityLevel, String[] intSvcIds,
            String[] orchSvcIds, String currentName, String jarName) {
        OrchestrationConfig config = new LoopConfig();
        config.setName(orchName);
        config.setPostprocessor(postProcessor);
        config.setPreprocessor(preProcessor);
        config.setMaxLoopCount(Integer.toString(maxLoopCount));
        config.setInputParamSeperator(inputParamSeperator);
        config.setBreakLoopParamName(breakLoopParamName);
        config.setBreakLoopParamValue(breakLoopParamValue);
        config.setSecurity(securityLevel);
        config.getOperations().add(opName);

        for (int i = 0; i < intSvcIds.length; i++) {
            config.getIntegrationServiceIds().add(intSvcIds[i]);
        }
        for (int i = 0; i < orchSvcIds.length; i++) {
            config.getOrchestrationServiceIds().add(orchSvcIds[i]);
        }
        String loopConfig = GsonHelper.toJson(config);
        logger.logMessage(LogLevel.INFO, loopConfig);
        return loopConfig;
    }

    /**
     * Replaces any service with the same name, creates the service, resolves its id by name within
     * the app, records the id in RequestUtils.orchMap and then posts the same content again as an
     * operation of that service. The id passed on and returned is null when the lookup finds no
     * match.
     */
    public static String createOrchestration(String appId, String orchestrationName, String content)
            throws Exception {

        // delete existing
        try {
            // Any failure in lookup or delete is swallowed, so a name with no existing service
            // passes straight through to creation.
            String svcId = ServiceUtils.getServiceIdByName(orchestrationName);
            ServiceUtils.deleteServiceById(svcId, false);
        } catch (Exception ignore) {
        }

        String url = "/projects/" + appId + "/orchestration";

        logger.logMessage(LogLevel.INFO, "hitting create orchestration url: " + url);
        JSONObject servContent = new JSONObject();
        servContent.put("name", "XLoopOr");
        // Must start empty: the helper appends the body and then the status, which are read back
        // at indexes 0 and 1.
        List respList = new ArrayList();
        performPostOperation(content, url, respList);

        String response = (String) respList.get(0);
        int status = (Integer) respList.get(1);
        logger.logMessage(LogLevel.INFO, response);
        // Only the status is checked here; the body's success flag is checked when the operation
        // is added.
        if (status != 200) {
            throw new Exception("Failed to create orchestration service" + response);
        }
        String orchSvcId = OrchestrationUtil.getOrchestrationId(appId, orchestrationName);
        RequestUtils.orchMap.add(orchSvcId);
        addOrchOperation(appId, content, orchSvcId);
        return orchSvcId;
    }

    /**
     * In browser mode the relative URL is prefixed with the console URL and sent with a manage
     * token and the content as a StringEntity; otherwise MockMvc posts the relative URL in the
     * shared session, accepting JSON. Either way two entries are appended to respList, which is
     * also returned.
     */
    private static List performPostOperation(String content, String url, List respList)
            throws IOException, TestException, UnsupportedEncodingException, ClientProtocolException,
            Exception {
        if (EnvConfigMgr.isViaBrowser()) {
            url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + url;
            @SuppressWarnings({ "deprecation" })
            HttpPost postReq = new HttpPost(url);
            postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
            postReq.setEntity(new StringEntity(content));
            HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
            respList.add(IOUtils.toString(httpResponse.getEntity().getContent()));
            respList.add(httpResponse.getStatusLine().getStatusCode());

        } else {
            ResultActions result = RequestUtils.mockMvc.perform(
                    MockMvcRequestBuilders.post(url).session(RequestUtils.mockHttpSession)
                            .content(content).accept(MediaType.APPLICATION_JSON));
            respList.add(result.andReturn().getResponse().getContentAsString());
            respList.add(result.andReturn().getResponse().getStatus());
        }
        return respList;
    }

    /**
     * Same dispatch as performPostOperation without a body; only the browser path logs the
     * response, and results come back solely through respList.
     */
    private static void performGetOperation(String url, List respList)
            throws IOException, TestException, UnsupportedEncodingException, ClientProtocolException,
            Exception {
        if (EnvConfigMgr.isViaBrowser()) {
            url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + url;
            HttpGet postReq = new HttpGet(url);
            postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
            HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
            String response = IOUtils.toString(httpResponse.getEntity().getContent());
            logger.logMessage(LogLevel.INFO, "Response of url:" + url + ",is:" + response);
            respList.add(response);
            respList.add(httpResponse.getStatusLine().getStatusCode());

        } else {
            ResultActions result = RequestUtils.mockMvc.perform(
                    MockMvcRequestBuilders.get(url).session(RequestUtils.mockHttpSession)
                            .accept(MediaType.APPLICATION_JSON));

            respList.add(result.andReturn().getResponse().getContentAsString());
            respList.add(result.andReturn().getResponse().getStatus());
        }
    }

    /**
     * PUT counterpart of performPostOperation with the same two-entry contract on respList.
     */
    private static List performPutOperation(String content, String url, List respList)
            throws IOException, TestException, UnsupportedEncodingException, ClientProtocolException,
            Exception {
        if (EnvConfigMgr.isViaBrowser()) {
            url = EnvConfigMgr.getEnvDetails().getConsoleUrl() + url;
            @SuppressWarnings({ "deprecation" })
            HttpPut postReq = new HttpPut(url);
            postReq.addHeader("X-Kony-Authorization", AuthUtil.getManageToken());
            postReq.setEntity(new StringEntity(content));
            HttpResponse httpResponse = RequestUtils.getHttpResponse(postReq);
            respList.add(IOUtils.toString(httpResponse.getEntity().getContent()));
            respList.add(httpResponse.getStatusLine().getStatusCode());
        } else {
            ResultActions result = RequestUtils.mockMvc.perform(
                    MockMvcRequestBuilders.put(url).session(RequestUtils.mockHttpSession)
                            .content(content).accept(MediaType.APPLICATION_JSON));
            respList.add(result.andReturn().getResponse().getContentAsString());
            respList.add(result.andReturn().getResponse().getStatus());
        }

        return respList;
    }

    /**
     * Posts the config to the service's operations path and needs both status 200 and
     * operationResultState.success true; a 200 whose success flag is false still throws, and a
     * body lacking operationResultState throws a JSONException.
     */
    public static void addOrchOperation(String appId, String content, String orchSvcId)
            throws Exception, UnsupportedEncodingException {
        String url = "/projects/" + appId + "/orchestration/" + orchSvcId + "" + "/operations";
        logger.logMessage(LogLevel.INFO, "hitting create orchestration operation url: " + url);

        List respList = new ArrayList();
        performPostOperation(content, url, respList);

        String response = (String) respList.get(0);
        int status = (Integer) respList.get(1);
        logger.logMessage(LogLevel.INFO, "response of add operation to orchestration is: " + response);

        if (status != 200) {
            throw new TestException("Failed to add opertion to orchestration service" +response+
                   ", content used is:"+content);
        }
        JSONObject resp = new JSONObject(response);
        JSONObject resultState = resp.getJSONObject("operationResultState");
        if (!resultState.getBoolean("success")) {
            throw new TestException("Failed to add operation to orchestration service:"+response+
                ", content used is:"+content);
        }
    }

    /**
     * Sends the config as a PUT to the service path and checks only the status code, not a success
     * flag in the body.
     */
    public static void updateOrchestration(String appId, String orchSvcId, String content)
            throws Exception {
        String url = "/projects/" + appId + "/orchestration/" + orchSvcId + "";

        logger.logMessage(LogLevel.INFO, "hitting update orchestration url: " + url);

        List respList = new ArrayList();
        performPutOperation(content, url, respList);

        String response = (String) respList.get(0);
        int status = (Integer) respList.get(1);
        logger.logMessage(LogLevel.INFO, response);
        if (status != 200) {
            throw new Exception("Failed to update orchestration service" + response);
        }
    }

    public static String getAssociatedAppsOfOrchSvc(String orchSvcId) throws Exception {
        return ServiceUtils.getAsscAppsofSvc(orchSvcId, false);
    }

    /**
     * Passing nulls selects the all-services listing URL and returns its whole response body
     * rather than an id.
     */
    public static String getOrchestrationServicesfromAPIMgmtTab() throws Exception {
        return OrchestrationUtil.getOrchestrationId(null, null);

    }

    /**
     * Yields six rows, one per security level and type pair, at index 3*i+j, so rows 0 to 2 use
     * PUBLIC and rows 3 to 5 use ANONYMOUS_APP_USER. Each row holds the service name, the type,
     * the security level and a CustomTestName.
     */
    public static Object[][] generateOrchNames(String servNamePostfix) {
        String securityLevels[] = new String[2];
        securityLevels[0] = SecurityLevel.PUBLIC.toString();
        securityLevels[1] = SecurityLevel.ANONYMOUS_APP_USER.toString();
        String orchTypes[] = new String[3];
        orchTypes[0] = OrchestrationUtil.CONCURRENT;
        orchTypes[1] = OrchestrationUtil.SEQUENTIAL;
        orchTypes[2] = OrchestrationUtil.LOOPING;
        Object orchServiceNames[][] = new Object[6][4];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                int index = 3 * i + j;
                int len;
                // The name joins the level string and type, drops underscores and keeps at most 17
                // characters before the postfix; a 20-character join keeps its first 17, while a
                // shorter one is kept whole.
                String orchName = (securityLevels[i] + orchTypes[j]).replaceAll("_", "");
                len = orchName.length();
                orchServiceNames[index][0] = orchName.substring(0, Math.min(17, len))
                        + servNamePostfix;
                orchServiceNames[index][1] = orchTypes[j];
                orchServiceNames[index][2] = securityLevels[i];
                orchServiceNames[index][3] = new CustomTestName(orchTypes[j] + securityLevels[i],
                        "Create orch service with" + orchTypes[j] + securityLevels[i]);
            }
        }
        return orchServiceNames;
    }

    /**
     * @param appid pass null to get all orchestrations across apps
     * @param orchestrationName if none null then the service id for the orch is returned otherwise
     * the entire payload is returned
     */
    public static String getOrchestrationId(String appid, String orchestrationName)
            throws Exception {
        // A blank appid selects the all-services listing under project null; otherwise the app's
        // orchestration list is read. The response status is not checked before parsing.
        String url = (StringUtils.isBlank(appid)) ? "/projects/null/" + ORCHESTRATION
                + "/services?service_type=/all" : "/projects/" + appid + "/" + ORCHESTRATION;

        List respList = new ArrayList();
        performGetOperation(url, respList);

        String response = (String) respList.get(0);
        JSONObject content = new JSONObject(response);
        // payload is itself a JSON string, parsed again as an array; the first entry whose name
        // equals orchestrationName exactly supplies the id, and no match returns null.
        if (StringUtils.isNotBlank(orchestrationName)) {
            JSONArray orchList = new JSONArray(content.getString("payload"));
            for (int i = 0; i < orchList.length(); i++) {
                if (orchList.getJSONObject(i).get("name").equals(orchestrationName)) {
                    return orchList.getJSONObject(i).getString("id");
                }
            }
            return null;
        }
        return response;

    }

    /**
     * Fetches the stored operation, whose payload is a JSON string parsed again here, and compares
     * it with expOrch after removing each ignoreFields entry from both sides. expOrch is changed
     * in place, so the caller's object loses the ignored fields and its operations array.
     */
    public static void verifyOrchOperation(JSONObject expOrch, String orchServiceId, String opId,
            List<String> ignoreFields) throws Exception {
        JSONObject opObjectFromWaas = OrchestrationUtil.fetchOperation(orchServiceId, opId);

        opObjectFromWaas = new JSONObject(opObjectFromWaas.getString("payload"));
        for (String field : ignoreFields) {
            if (opObjectFromWaas.has(field)) {
                opObjectFromWaas.remove(field);
            }
            if (expOrch.has(field)) {
                expOrch.remove(field);
            }
        }
        // Both objects must hold an operations array or getJSONArray throws; the arrays are taken
        // out before removal so they can be compared separately below.
        JSONArray opArrayFromWaas = opObjectFromWaas.getJSONArray("operations");
        JSONArray opArrayFromexpOrch = expOrch.getJSONArray("operations");
        opObjectFromWaas.remove("operations");
        expOrch.remove("operations");

        // The configuration is compared leniently with the server's copy as the expected side: each
        // field the server returns must match, while the expected config may hold more. The
        // operations are split out and compared strictly, so order and extra fields count there.
        JSONCompareResult compareJSONResult = JSONCompare.compareJSON(opObjectFromWaas, expOrch,
                JSONCompareMode.LENIENT);
        if (compareJSONResult.failed()) {
            throw new TestException("mismatch in config. Expected:" + expOrch + ",actual:"
                    + opObjectFromWaas + ", result:" + compareJSONResult.getMessage());
        }
        compareJSONResult = JSONCompare.compareJSON(opArrayFromWaas, opArrayFromexpOrch,
                JSONCompareMode.STRICT);
        if (compareJSONResult.failed()) {
            throw new TestException("mismatch in operations. Expected:" + opArrayFromexpOrch
                    + ",actual:" + opArrayFromWaas + ", result:" + compareJSONResult.getMessage());
        }
    }

    /**
     * Reads the service and scans payload.operation_list for a case-insensitive name match,
     * returning its integer id as text, so id 12 becomes "12"; no match returns null.
     */
    public static String getOperationIdByName(String orchSvcId, String opName) throws Exception {
        List respList = new ArrayList();
        performGetOperation("/projects/null/orchestration/" + orchSvcId, respList);
        JSONObject service = new JSONObject((String) respList.get(0));
        JSONObject payload = new JSONObject(service.getString("payload"));
        JSONArray operations = payload.getJSONArray("operation_list");
        for (int i = 0; i < operations.length(); i++) {
            if (operations.getJSONObject(i).getString("name").equalsIgnoreCase(opName)) {
                return operations.getJSONObject(i).getInt("id") + "";
            }
        }
        return null;
    }

    /**
     * Returns the whole response object for the operation's content URL; verifyOrchOperation reads
     * the operation itself from its payload string.
     */
    public static JSONObject fetchOperation(String serviceId, String opId) throws Exception {
        ArrayList list = new ArrayList();
        performGetOperation("/projects/null/orchestration/" + serviceId + "/operations/" + opId
                + "/content", list);
        logger.logMessage(LogLevel.INFO, "Response for fetchOperation is : " + list.get(0));
        JSONObject responseObject = new JSONObject((String) list.get(0));
        return responseObject;
    }

    /**
     * Instance method, unlike the rest; a null id skips the delete and any exception is logged at
     * ERROR rather than thrown.
     */
    public void deleteProjectsInWaaS(String mbaasProjectId) {
        try {
            if (mbaasProjectId != null) {
                WorkSpaceUtils.deleteApp(mbaasProjectId);
            }
        } catch (Exception e) {
            logger.logException(LogLevel.ERROR, "duing the Deletion of orchestration in WaaS", e);
        }
    }
}
