/*
 * Turns API Gateway's management API into a three-level metadata tree: explore with no parent
 * lists the REST APIs, explore with an API parent lists its resources and their methods (filling
 * in its stages too), and fetchDetails fills one method's parameters, headers and structures. Each
 * call opens its own management client from the context's settings and closes it when done, and
 * runtime failures inside that block go to the handler's onError as a DataAdapterException.
 * fetchDetails reads the API id, resource id and HTTP method that the second explore stores on
 * each method node, so the calls run in that order.
 */
package com.wellato.apigateway.metadata;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.JSONMetadataFormatter;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.service.constants.CollectionType;
import com.wellato.adapter.service.meta.GenericMetadata;
import com.wellato.adapter.service.meta.ServiceHeaderMetadata;
import com.wellato.adapter.service.meta.ServiceParamMetadata;
import com.wellato.apigateway.adapter.AWSAPIGatewayDataAdapter;
import com.wellato.apigateway.metadata.model.AWSAPIGatewayServiceMetadata;
import com.wellato.apigateway.metadata.model.AWSAPIMetadata;
import com.wellato.apigateway.metadata.model.AWSAPIResourceMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import software.amazon.awssdk.services.apigateway.ApiGatewayClient;
import software.amazon.awssdk.services.apigateway.model.GetMethodResponse;
import software.amazon.awssdk.services.apigateway.model.MethodResponse;
import software.amazon.awssdk.services.apigateway.model.Resource;
import software.amazon.awssdk.services.apigateway.model.RestApi;
import software.amazon.awssdk.services.apigateway.model.Stage;

/**
 * Explores API Gateway through its management API: the REST APIs; the stages and resources of an
 * API, with each resource's methods; and the details of a method, whose request and response models
 * (JSON schemas) become plain parameters and DATASET or RECORD structures.
 */
public class AWSAPIGatewayMetadataExplorer implements MetadataExplorer {

    /**
     * Registers the method metadata class as a subtype, so the formatter's fromJSON can rebuild it
     * from the wrapper name that toJSON writes.
     */
    private final MetadataFormatter metadataFormatter = new JSONMetadataFormatter(AWSAPIGatewayServiceMetadata.class);

    /**
     * Lists the REST APIs across every page; each entry keeps the API id that later calls need.
     * The handler gets the list only after the whole walk succeeds, and a failure on any page
     * drops what was gathered and goes to onError.
     */
    @Override
    public void explore(Context context, Criteria criteria, AsyncHandler<List<Metadata>> handler) {
        try (ApiGatewayClient client = AWSAPIGatewayDataAdapter.client(context)) {
            List<Metadata> apis = new ArrayList<Metadata>();
            // The empty lambda sets no limit or position, and items() walks every page, issuing as
            // many getRestApis requests as there are pages.
            for (RestApi restApi : client.getRestApisPaginator(r -> { }).items()) {
                AWSAPIMetadata api = new AWSAPIMetadata();
                api.setApiId(restApi.id());
                api.setName(restApi.name());
                api.setDescription(restApi.description());
                apis.add(api);
            }
            handler.onSuccess(apis, context);
        } catch (RuntimeException e) {
            handler.onError(AWSAPIGatewayDataAdapter.error(e), context);
        }
    }

    /** Fills the API's stages and resources in place, and hands on its resources. */
    @Override
    public void explore(Context context, Criteria criteria, Metadata parent, AsyncHandler<List<Metadata>> handler) {
        // The parent must be an AWSAPIMetadata; any other type fails this cast before the try, so
        // the exception reaches the caller rather than the handler.
        AWSAPIMetadata api = (AWSAPIMetadata) parent;
        try (ApiGatewayClient client = AWSAPIGatewayDataAdapter.client(context)) {
            // Clearing first makes a repeated explore replace, not append to, the stages of an
            // earlier call; the resource list below is cleared for the same reason.
            api.getStagesMetadataList().clear();
            for (Stage stage : client.getStages(r -> r.restApiId(api.getApiId())).item()) {
                Metadata stageMetadata = new Metadata();
                stageMetadata.setName(stage.stageName());
                stageMetadata.setDescription(stage.description());
                api.getStagesMetadataList().add(stageMetadata);
            }
            api.getResourcesMetadataList().clear();
            for (Resource resource : client.getResourcesPaginator(r -> r.restApiId(api.getApiId())).items()) {
                AWSAPIResourceMetadata resourceMetadata = new AWSAPIResourceMetadata();
                // The resource is named by its id, and its path, such as /orders/{id}, is kept
                // separately.
                resourceMetadata.setName(resource.id());
                resourceMetadata.setResourcePath(resource.path());
                // Each HTTP method key, such as GET or POST, becomes one method node carrying the
                // API id, resource id and path that fetchDetails needs; a resource with no methods
                // gets an empty method list.
                for (String httpMethod : resource.resourceMethods().keySet()) {
                    AWSAPIGatewayServiceMetadata method = new AWSAPIGatewayServiceMetadata();
                    method.setName(httpMethod);
                    method.setApiId(api.getApiId());
                    method.setResourceId(resource.id());
                    method.setResourcePath(resource.path());
                    resourceMetadata.getMethodMetadataList().add(method);
                }
                api.getResourcesMetadataList().add(resourceMetadata);
            }
            // Only the resources are handed on; the stages stay on the API node itself.
            handler.onSuccess(api.getResourcesMetadataList(), context);
        } catch (RuntimeException e) {
            handler.onError(AWSAPIGatewayDataAdapter.error(e), context);
        }
    }

    /**
     * Fills a method's authorization type, its parameters and headers, and the structures of its
     * request model and of the model of its first 2xx response.
     */
    @Override
    public void fetchDetails(Context context, Metadata metadata, AsyncHandler<Metadata> handler) {
        // The metadata must be a method node from the second explore; another type fails this cast
        // outside the try and throws to the caller.
        AWSAPIGatewayServiceMetadata service = (AWSAPIGatewayServiceMetadata) metadata;
        try (ApiGatewayClient client = AWSAPIGatewayDataAdapter.client(context)) {
            GetMethodResponse method = client.getMethod(r -> r.restApiId(service.getApiId())
                    .resourceId(service.getResourceId()).httpMethod(service.getName()));
            service.setAuthorizationType(method.authorizationType());
            // Clearing the input lists and headers first lets fetchDetails run again on the same
            // node without doubling its entries.
            service.getInputParamMetadata().getParamMetadataList().clear();
            service.getInputParamMetadata().getGenericMetadata().clear();
            service.getInputParamMetadata().getServiceInputHeaders().getServiceHeaders().clear();
            // Keys read method.request.{path|querystring|header}.<name>.
            for (String key : method.requestParameters().keySet()) {
                // The limit of 4 keeps a name that holds dots whole: method.request.header.X.Trace
                // splits into method, request, header and X.Trace. A key with fewer than four
                // parts throws an index error, which the catch turns into onError.
                String[] parts = key.split("\\.", 4);
                if ("header".equals(parts[2])) {
                    ServiceHeaderMetadata header = new ServiceHeaderMetadata();
                    header.setName(parts[3]);
                    service.getInputParamMetadata().getServiceInputHeaders().getServiceHeaders().add(header);
                } else {
                    // Path and query-string parameters become STRING parameters whose description
                    // is their location, path or querystring, since the key carries no type.
                    service.getInputParamMetadata().getParamMetadataList().add(param(parts[3], parts[2], FieldType.STRING));
                }
            }
            // With no request models the input gets only the parameters found above.
            String requestModel = jsonModel(method.requestModels());
            if (requestModel != null) {
                addSchema(requestModel, schema(client, service, requestModel),
                        service.getInputParamMetadata().getParamMetadataList(), service.getInputParamMetadata().getGenericMetadata());
            }
            service.getOutputParamMetadata().getParamMetadataList().clear();
            service.getOutputParamMetadata().getGenericMetadata().clear();
            // Responses are taken in the map's order, and the loop stops at the first status
            // starting with 2 that has a model; with 200 having none and 201 having one, 201's
            // model is used. Models of other statuses are never read.
            for (Map.Entry<String, MethodResponse> response : method.methodResponses().entrySet()) {
                String responseModel = jsonModel(response.getValue().responseModels());
                if (response.getKey().startsWith("2") && responseModel != null) {
                    addSchema(responseModel, schema(client, service, responseModel),
                            service.getOutputParamMetadata().getParamMetadataList(), service.getOutputParamMetadata().getGenericMetadata());
                    break;
                }
            }
            handler.onSuccess(service, context);
        } catch (RuntimeException e) {
            handler.onError(AWSAPIGatewayDataAdapter.error(e), context);
        }
    }

    @Override
    public MetadataFormatter getMetadataFormatter() {
        return metadataFormatter;
    }

    /** The model for application/json, or else the first model, or null. */
    private static String jsonModel(Map<String, String> models) {
        // For {text/plain: A, application/json: B} this gives B, for {text/plain: A} it gives A,
        // and for an empty map null, which the callers read as no model.
        return models.containsKey("application/json") ? models.get("application/json")
                : models.isEmpty() ? null : models.values().iterator().next();
    }

    /**
     * A model with no schema is read as an empty object and adds nothing; a schema that is not
     * valid JSON throws JSONException, a RuntimeException, so it ends in onError.
     */
    private static JSONObject schema(ApiGatewayClient client, AWSAPIGatewayServiceMetadata service, String model) {
        String schema = client.getModel(r -> r.restApiId(service.getApiId()).modelName(model)).schema();
        return new JSONObject(schema == null ? "{}" : schema);
    }

    /** A top-level array is one DATASET named after the model; an object gives its properties. */
    private static void addSchema(String name, JSONObject schema, List<ServiceParamMetadata> params, List<GenericMetadata> structures) {
        // optString gives an empty string when type is missing, so an untyped schema is read as an
        // object and its properties are used.
        if ("array".equals(schema.optString("type"))) {
            // The items schema gives the DATASET's contents; with no items optJSONObject returns
            // null and the DATASET stays empty.
            structures.add(structure(name, schema.optString("description", null), CollectionType.DATASET, schema.optJSONObject("items")));
        } else {
            addProperties(schema, params, structures);
        }
    }

    private static void addProperties(JSONObject schema, List<ServiceParamMetadata> params, List<GenericMetadata> structures) {
        // A null schema, as from an array with no items, or a schema with no properties object,
        // adds nothing.
        JSONObject properties = schema == null ? null : schema.optJSONObject("properties");
        if (properties == null) {
            return;
        }
        for (String name : properties.keySet()) {
            // getJSONObject throws when a property's value is not an object, and that
            // JSONException ends in onError.
            JSONObject property = properties.getJSONObject(name);
            String type = property.optString("type");
            String description = property.optString("description", null);
            // Arrays nest as DATASETs over their items and objects as RECORDs over their own
            // properties, recursing through structure:
            // {"lines":{"type":"array","items":{"properties":{"qty":{"type":"integer"}}}}} gives a
            // DATASET lines holding the INT parameter qty.
            if ("array".equals(type)) {
                structures.add(structure(name, description, CollectionType.DATASET, property.optJSONObject("items")));
            } else if ("object".equals(type)) {
                structures.add(structure(name, description, CollectionType.RECORD, property));
            } else {
                // integer maps to INT, number to DOUBLE, boolean to BOOLEAN, and anything else,
                // including string or a missing type, to STRING.
                params.add(param(name, description, "integer".equals(type) ? FieldType.INT : "number".equals(type)
                        ? FieldType.DOUBLE : "boolean".equals(type) ? FieldType.BOOLEAN : FieldType.STRING));
            }
        }
    }

    /**
     * Fills the new structure from its schema through addProperties, so the nesting goes as deep
     * as the schema does.
     */
    private static GenericMetadata structure(String name, String description, CollectionType type, JSONObject schema) {
        GenericMetadata structure = new GenericMetadata();
        structure.setName(name);
        structure.setDescription(description);
        structure.setType(type);
        addProperties(schema, structure.getParamMetadataList(), structure.getGenericMetadata());
        return structure;
    }

    /**
     * Serves both request parameters, whose description is their location, and schema properties,
     * whose description is the schema's own or null.
     */
    private static ServiceParamMetadata param(String name, String description, FieldType type) {
        ServiceParamMetadata param = new ServiceParamMetadata();
        param.setName(name);
        param.setDescription(description);
        param.setType(type);
        return param;
    }
}
