/*
 * Reads API Gateway metadata through the inherited blocking adapter calls, and returns it either
 * shaped as JSON or as typed metadata objects. The constructor copies the connection properties
 * and builds one DataAdapterContext from them, and every later call reuses that single context.
 * Listing goes through fetchAPIS, which explores again on each call. fetchAPIMetadata adds a
 * second explore for the chosen API, and the JSON and lookup methods then walk its stage and
 * resource lists. Calls on one instance should not overlap, because each explore replaces the
 * latch and results held by the shared context.
 */
package com.wellato.mbaas.designer.connector;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.apigateway.adapter.AWSAPIGatewayDataAdapter;
import com.wellato.apigateway.metadata.model.AWSAPIGatewayServiceMetadata;
import com.wellato.apigateway.metadata.model.AWSAPIMetadata;
import com.wellato.apigateway.metadata.model.AWSAPIResourceMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AWSAPIConnector extends DataAdapterWrapper {

    public static String AWS_APIS = "awsApis";

    public static String API_RESOURCES = "apiResources";

    public static String API_STAGES = "apiStages";
    // not using this as of now
    public static final String API_INFO = "apiInfo";

    private DataAdapterContext context;

    public AWSAPIConnector(final HashMap<String, String> connectionProperties, final boolean useHttpProxy) throws Exception {
        // Copying into a new map means later changes to the caller's map do not reach this
        // connector or its context.
        this.connectionParams = new HashMap<String, String>();
        this.connectionParams.putAll(connectionProperties);
        this.context = new DataAdapterContext(this.connectionParams);
        // Runs before any adapter call, so the async HTTP client already has the session's proxy,
        // or no proxy, when the first request is made.
        addProxySettings(useHttpProxy);
        this.dataAdapter = new AWSAPIGatewayDataAdapter();
    }

    public JSONObject fetchAWSAPIS() throws DataAdapterException, Exception {
        List<Metadata> apis = fetchAPIS();
        JSONArray awsApiObjects = new JSONArray();
        for (Metadata awsApi : apis) {
            JSONObject awsApiObject = new JSONObject();
            awsApiObject.put(NAME, awsApi.getName());
            // Falls back to the name when the display name is null, empty or whitespace: a display
            // name of "  " with name "orders" gives "orders". A null description leaves the key
            // out, because org.json's put removes a key when given null.
            awsApiObject.put(DISPLAY_NAME, StringUtils.isNotBlank(awsApi.getDisplayName()) ? awsApi.getDisplayName() : awsApi.getName());
            awsApiObject.put(DESCRIPTION, awsApi.getDescription());
            awsApiObjects.put(awsApiObject);
        }
        // Result shape is {"awsApis": [{name, displayName, description}, ...]}; an empty metadata
        // list gives an empty array.
        JSONObject awsApis = new JSONObject();
        awsApis.put(AWS_APIS, awsApiObjects);
        return awsApis;
    }

    public JSONObject fetchAWSAPIInfo(final String awsApiName) throws DataAdapterException, Exception {
        AWSAPIMetadata awsapiMetadata = fetchAPIMetadata(awsApiName);
        // An unknown API name yields an empty object rather than null or an exception.
        if (awsapiMetadata == null) {
            return new JSONObject();
        }
        List<Metadata> stagesMetadata = awsapiMetadata.getStagesMetadataList();
        JSONArray stages = new JSONArray();
        for (Metadata stageMetadata : stagesMetadata) {
            JSONObject stage = new JSONObject();
            stage.put(NAME, stageMetadata.getName());
            stage.put(DISPLAY_NAME, StringUtils.isNotBlank(stageMetadata.getDisplayName()) ? stageMetadata.getDisplayName() : stageMetadata.getName());
            stage.put(DESCRIPTION, stageMetadata.getDescription());
            stages.put(stage);
        }
        List<Metadata> resourcesMetadata = awsapiMetadata.getResourcesMetadataList();
        JSONArray resources = new JSONArray();
        for (Metadata resourceMetadata : resourcesMetadata) {
            // Each resource entry must be an AWSAPIResourceMetadata and each child an
            // AWSAPIGatewayServiceMetadata; any other type raises ClassCastException.
            AWSAPIResourceMetadata awsapiResourceMetadata = (AWSAPIResourceMetadata) resourceMetadata;
            JSONObject resource = new JSONObject();
            resource.put("resourcePath", awsapiResourceMetadata.getResourcePath());
            JSONArray supportedMethods = new JSONArray();
            List<Metadata> childObjectsMetadata = awsapiResourceMetadata.getChildObjects();
            for (Metadata childObjectMetadata : childObjectsMetadata) {
                AWSAPIGatewayServiceMetadata awsapiGatewayServiceMetadata = (AWSAPIGatewayServiceMetadata) childObjectMetadata;
                supportedMethods.put(awsapiGatewayServiceMetadata.getName());
            }
            resource.put(SUPPORTED_METHODS, supportedMethods);
            resources.put(resource);
        }
        // Result shape is {"apiStages": [{name, displayName, description}], "apiResources":
        // [{resourcePath, supportedMethods: [method names]}]}.
        JSONObject apiInfo = new JSONObject();
        apiInfo.put(API_STAGES, stages);
        apiInfo.put(API_RESOURCES, resources);
        return apiInfo;
    }

    public boolean testConnection() throws DataAdapterException, Exception {
        // The inherited testConnection waits on this context's latch without creating one, so a
        // new count-one latch is needed here. A latch already counted down by an earlier call
        // would let that wait return at once.
        context.setCountDownLatch(new CountDownLatch(1));
        return super.testConnection(this.connectionParams, context);
    }

    public AWSAPIResourceMetadata fetchResourceMetaData(final String awsApiName, final String resourcePath) throws DataAdapterException, Exception {
        AWSAPIMetadata awsapiMetadata = fetchAPIMetadata(awsApiName);
        if (awsapiMetadata == null) {
            return null;
        }
        List<Metadata> resourcesMetadata = awsapiMetadata.getResourcesMetadataList();
        for (Metadata resourceMetadata : resourcesMetadata) {
            AWSAPIResourceMetadata awsapiResourceMetadata = (AWSAPIResourceMetadata) resourceMetadata;
            // The path match is exact and case-sensitive. The first matching resource wins, and
            // null is returned when the API or the path is not found.
            if (awsapiResourceMetadata.getResourcePath().equals(resourcePath)) {
                return awsapiResourceMetadata;
            }
        }
        return null;
    }

    public AWSAPIGatewayServiceMetadata fetchServiceMetaData(final List<Metadata> methodMetaDataObjects, final String methodName) throws DataAdapterException,
            Exception {
        for (Metadata methodMetaData : methodMetaDataObjects) {
            if (methodName.equals(methodMetaData.getName())) {
                // fetchDetails stores its result on the shared context, but this method returns
                // the list element itself, cast to AWSAPIGatewayServiceMetadata; methodName must
                // be non-null because it is the receiver of equals.
                fetchDetails(context, methodMetaData);
                return (AWSAPIGatewayServiceMetadata) methodMetaData;
            }
        }
        return null;
    }

    private List<Metadata> fetchAPIS() throws DataAdapterException, Exception {
        // Results are not cached: every call runs a fresh top-level explore and returns the list
        // that the success handler stored on the context.
        explore(context, null);
        return context.getMetadataList();
    }

    private AWSAPIMetadata fetchAPIMetadata(final String awsApiName) throws DataAdapterException, Exception {
        List<Metadata> awsApis = fetchAPIS();
        for (Metadata awsApiMetadata : awsApis) {
            // The name match is exact. The second explore is given the matching element, and that
            // same element is returned cast to AWSAPIMetadata.
            if (awsApiMetadata.getName().equals(awsApiName)) {
                explore(context, null, awsApiMetadata);
                return (AWSAPIMetadata) awsApiMetadata;
            }
        }
        return null;
    }
}
