package com.wellato.mule.adapter;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.async.AsyncClientFactory;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.UserProfile;
import com.wellato.mule.metadata.MuleAnypointMetadataExplorer;
import com.ning.http.client.AsyncHttpClient.BoundRequestBuilder;
import com.ning.http.client.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * MuleSoft APIs, read from a RAML source (connection setting metadata_source 3) or from the Anypoint
 * platform, signed in with metadata_user and metadata_password. The platform's address is the system
 * property mule.anypoint.url. Requests go through the calling thread's asynchronous HTTP client, so
 * they take its proxy settings.
 */
public class MuleDataAdapter implements DataAdapter {

    public static final String ANYPOINT_URL = "mule.anypoint.url";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String ORGANIZATION_ID = "organization_id";
    private static final String RAML_SOURCE_TYPE = "3";

    private final MuleAnypointMetadataExplorer metadataExplorer = new MuleAnypointMetadataExplorer();

    @Override
    public void initialize(ConnectionProperties connectionProperties, Context context, AsyncHandler<DataAdapter> handler) {
        handler.onSuccess(this, context);
    }

    /** The connection is checked by signing in (login); there is nothing more to test. */
    @Override
    public void testConnection(AsyncHandler<DataAdapter> handler, Context context) {
        handler.onSuccess(this, context);
    }

    /** Signs in to Anypoint and keeps the access token and the user's organization on the context. */
    @Override
    public void login(Map<String, String> credentials, Context context, AsyncHandler<UserProfile> handler) {
        if (RAML_SOURCE_TYPE.equals(credentials.get("metadata_source"))) {
            handler.onSuccess(new UserProfile(), context);
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("username", credentials.get("metadata_user"));
            body.put("password", credentials.get("metadata_password"));
            Response response = send(AsyncClientFactory.getAsyncClient().preparePost(anypointUrl() + "/accounts/login")
                    .setHeader("Content-Type", "application/json").setBody(body.toString()));
            context.putSessionToken(ACCESS_TOKEN, new JSONObject(response.getResponseBody()).getString(ACCESS_TOKEN));
            JSONObject me = new JSONObject(get(context, "/accounts/api/me"));
            context.putSessionToken(ORGANIZATION_ID, String.valueOf(me.getJSONObject("user").getJSONObject("organization").get("id")));
            handler.onSuccess(new UserProfile(), context);
        } catch (IOException e) {
            handler.onError(new DataAdapterException("Failed to read the Anypoint sign-in answer: " + e.getMessage()), context);
        } catch (DataAdapterException e) {
            handler.onError(e, context);
        }
    }

    @Override
    public MetadataExplorer getMetaDataExplorer() {
        return metadataExplorer;
    }

    @Override
    public Entity createEntity(EntityMetadata entityMetadata) {
        return new Entity();
    }

    /** The body of a GET of that path of the platform, with the context's access token. */
    public static String get(Context context, String path) throws DataAdapterException {
        try {
            return send(AsyncClientFactory.getAsyncClient().prepareGet(anypointUrl() + path)
                    .setHeader("Authorization", "Bearer " + context.getSessionToken(ACCESS_TOKEN))).getResponseBody();
        } catch (IOException e) {
            throw new DataAdapterException("Failed to read the answer of Anypoint: " + e.getMessage());
        }
    }

    /** Sends the request and waits for the answer; an answer other than 2xx is an error with its status as the code. */
    private static Response send(BoundRequestBuilder request) throws DataAdapterException {
        Response response;
        try {
            response = request.execute().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DataAdapterException("Interrupted while waiting for Anypoint");
        } catch (ExecutionException | RuntimeException e) {
            throw new DataAdapterException("Failed to reach Anypoint: " + e.getMessage());
        }
        if (response.getStatusCode() / 100 != 2) {
            String body;
            try {
                body = response.getResponseBody();
            } catch (IOException e) {
                body = "";
            }
            throw new DataAdapterException("Anypoint answered " + response.getStatusCode() + " " + response.getStatusText()
                    + ": " + body, String.valueOf(response.getStatusCode()));
        }
        return response;
    }

    private static String anypointUrl() throws DataAdapterException {
        String url = System.getProperty(ANYPOINT_URL);
        if (StringUtils.isBlank(url)) {
            throw new DataAdapterException("The Anypoint platform's address is not set (system property " + ANYPOINT_URL + ")");
        }
        return StringUtils.removeEnd(url, "/");
    }
}
