/*
 * Tests AWSAPIConnector against a local APIGatewayStandIn server that serves the one API in PETS
 * and checks each request's signature against the given key pair. One test walks from listing the
 * APIs down to one method's parsed metadata. The other expects a 403 error when the secret key
 * does not match. The settings helper builds the connector's connection map from that server's
 * URL.
 */
package com.wellato.mbaas.designer.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.service.constants.CollectionType;
import com.wellato.adapter.service.meta.GenericMetadata;
import com.wellato.apigateway.metadata.model.AWSAPIGatewayServiceMetadata;
import com.wellato.apigateway.metadata.model.AWSAPIResourceMetadata;
import com.wellato.standin.APIGatewayStandIn;
import com.wellato.standin.StandInServer;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AWSAPIConnectorTest {

    /**
     * Written with single quotes, which org.json accepts, while the model schema inside is itself
     * a JSON string with escaped double quotes. GET has a querystring parameter, a header
     * parameter and a 200 response using PetList, which is an array of items with an integer id
     * and an owner object.
     */
    private static final String PETS = "[{'id': 'a1', 'name': 'Pets', 'stages': [{'stageName': 'prod'}],"
            + " 'resources': [{'id': 'r1', 'path': '/pets', 'resourceMethods': {'POST': {}, 'GET': {'authorizationType': 'AWS_IAM',"
            + "  'requestParameters': {'method.request.querystring.page': false, 'method.request.header.X-Trace': false},"
            + "  'methodResponses': {'200': {'responseModels': {'application/json': 'PetList'}}}}}}],"
            + " 'models': [{'name': 'PetList', 'schema': '{\"type\": \"array\", \"items\": {\"properties\": {\"id\": {\"type\": \"integer\"},"
            + "  \"owner\": {\"type\": \"object\", \"properties\": {\"name\": {\"type\": \"string\"}}}}}}'}]}]";

    @Test
    public void readsAPIsStagesResourcesAndMethodDetails() throws Exception {
        // try-with-resources stops the gateway server after the test, even when an assertion
        // fails.
        try (StandInServer gateway = new APIGatewayStandIn("AKID", "SECRET", new JSONArray(PETS)).start()) {
            AWSAPIConnector connector = new AWSAPIConnector(settings(gateway, "SECRET"), false);

            assertTrue(connector.testConnection());
            assertEquals("Pets", connector.fetchAWSAPIS().getJSONArray(AWSAPIConnector.AWS_APIS).getJSONObject(0).getString("name"));
            JSONObject info = connector.fetchAWSAPIInfo("Pets");
            assertEquals("prod", info.getJSONArray(AWSAPIConnector.API_STAGES).getJSONObject(0).getString("name"));
            JSONObject resource = info.getJSONArray(AWSAPIConnector.API_RESOURCES).getJSONObject(0);
            assertEquals("/pets", resource.getString("resourcePath"));
            // The order of supportedMethods is not checked, only that both GET and POST are
            // present.
            assertTrue(resource.getJSONArray("supportedMethods").toList().containsAll(Arrays.asList("GET", "POST")));

            AWSAPIResourceMetadata pets = connector.fetchResourceMetaData("Pets", "/pets");
            AWSAPIGatewayServiceMetadata get = connector.fetchServiceMetaData(pets.getMethodMetadataList(), "GET");
            assertEquals("AWS_IAM", get.getAuthorizationType());
            // Request parameter keys are split by their prefix: method.request.querystring.page
            // becomes the input param page, and method.request.header.X-Trace becomes the header
            // X-Trace.
            assertEquals("page", get.getInputParamMetadata().getParamMetadataList().get(0).getName());
            assertEquals("X-Trace", get.getInputParamMetadata().getServiceInputHeaders().getServiceHeaders().get(0).getName());
            GenericMetadata petList = get.getOutputParamMetadata().getGenericMetadata().get(0);
            // The PetList response model becomes a dataset, its integer id becomes an INT param,
            // and the nested owner object becomes a record with its own name param.
            assertEquals("PetList " + CollectionType.DATASET, petList.getName() + " " + petList.getType());
            assertEquals(FieldType.INT, petList.getParamMetadataList().get(0).getType());
            assertEquals("owner " + CollectionType.RECORD + " name", petList.getGenericMetadata().get(0).getName() + " "
                    + petList.getGenericMetadata().get(0).getType() + " " + petList.getGenericMetadata().get(0).getParamMetadataList().get(0).getName());
        }
    }

    @Test
    public void reportsAWrongSecretKey() throws Exception {
        try (StandInServer gateway = new APIGatewayStandIn("AKID", "SECRET", new JSONArray(PETS)).start()) {
            // Uses the same access key the server expects but a different secret, so the signature
            // check fails.
            new AWSAPIConnector(settings(gateway, "WRONG"), false).testConnection();
            fail();
        } catch (DataAdapterException e) {
            assertEquals("403", e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().startsWith("The request signature we calculated does not match"));
        }
    }

    private static HashMap<String, String> settings(StandInServer gateway, String secretKey) {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("AWSAPIGatewayURL", gateway.getUrl());
        settings.put("AWSAPIGatewayRegion", "us-east-1");
        settings.put("AWSAPIGatewayAccessKeyId", "AKID");
        settings.put("AWSAPIGatewaySecretKey", secretKey);
        return settings;
    }
}
