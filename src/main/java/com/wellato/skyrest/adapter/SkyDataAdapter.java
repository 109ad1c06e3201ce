package com.wellato.skyrest.adapter;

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
import com.wellato.skyrest.meta.impl.SkyMetadataExplorer;
import com.ning.http.client.AsyncHttpClient.BoundRequestBuilder;
import com.ning.http.client.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * An SAP gateway at the instance URL that each call's context carries (INSTANCE_URL). Login sends the
 * credential headers named after the header prefix ("HeaderPrefix") to /Logon and keeps the session
 * key that the gateway answers in its "prefix-Session-Key" header; later requests send that key
 * back. Requests go through the calling thread's asynchronous HTTP client, so they take its proxy
 * settings.
 */
public class SkyDataAdapter implements DataAdapter {

    public static final String INSTANCE_URL = "INSTANCE_URL";
    public static final String HEADER_PREFIX = "HeaderPrefix";
    private static final String SESSION_KEY = "Session-Key";

    private final SkyMetadataExplorer metadataExplorer = new SkyMetadataExplorer();

    /** The instance URL comes with each call's context, so there is nothing to set up. */
    @Override
    public void initialize(ConnectionProperties connectionProperties, Context context, AsyncHandler<DataAdapter> handler) {
        handler.onSuccess(this, context);
    }

    /** The connection works when the gateway answers at all; the credentials are checked by login. */
    @Override
    public void testConnection(AsyncHandler<DataAdapter> handler, Context context) {
        try {
            AsyncClientFactory.getAsyncClient().prepareGet(context.get(INSTANCE_URL) + "/Logon").execute().get();
            handler.onSuccess(this, context);
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            handler.onError(new DataAdapterException("Failed to reach the SAP gateway at " + context.get(INSTANCE_URL)
                    + ": " + e.getMessage()), context);
        }
    }

    /** The credentials are the header prefix and the headers named after it, with their values. */
    @Override
    public void login(Map<String, String> credentials, Context context, AsyncHandler<UserProfile> handler) {
        String prefix = credentials.get(HEADER_PREFIX);
        BoundRequestBuilder request = AsyncClientFactory.getAsyncClient().prepareGet(context.get(INSTANCE_URL) + "/Logon");
        for (Map.Entry<String, String> header : credentials.entrySet()) {
            if (header.getKey().startsWith(prefix + "-") && header.getValue() != null) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        try {
            String sessionKey = send(context, request).getHeader(prefix + "-" + SESSION_KEY);
            if (sessionKey == null) {
                throw new DataAdapterException("The SAP gateway gave no " + prefix + "-" + SESSION_KEY + " header");
            }
            context.putSessionToken(HEADER_PREFIX, prefix);
            context.putSessionToken(SESSION_KEY, sessionKey);
            handler.onSuccess(new UserProfile(), context);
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

    /** The body of a GET of that path under the instance URL, with the session key of the login. */
    public static String get(Context context, String path) throws DataAdapterException {
        try {
            return send(context, AsyncClientFactory.getAsyncClient().prepareGet(context.get(INSTANCE_URL) + path)
                    .setHeader(context.getSessionToken(HEADER_PREFIX) + "-" + SESSION_KEY,
                            String.valueOf(context.getSessionToken(SESSION_KEY)))).getResponseBody();
        } catch (IOException e) {
            throw new DataAdapterException("Failed to read the answer of the SAP gateway: " + e.getMessage());
        }
    }

    /** Sends the request and waits; an answer other than 2xx is an error with its status as the code. */
    private static Response send(Context context, BoundRequestBuilder request) throws DataAdapterException {
        Response response;
        try {
            response = request.execute().get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DataAdapterException("Interrupted while waiting for the SAP gateway");
        } catch (ExecutionException | RuntimeException e) {
            throw new DataAdapterException("Failed to reach the SAP gateway at " + context.get(INSTANCE_URL) + ": " + e.getMessage());
        }
        if (response.getStatusCode() / 100 != 2) {
            String body;
            try {
                body = response.getResponseBody();
            } catch (IOException e) {
                body = "";
            }
            throw new DataAdapterException("The SAP gateway answered " + response.getStatusCode() + " "
                    + response.getStatusText() + ": " + body, String.valueOf(response.getStatusCode()));
        }
        return response;
    }
}
