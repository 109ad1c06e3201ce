package com.wellato.apigateway.adapter;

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
import com.wellato.apigateway.metadata.AWSAPIGatewayMetadataExplorer;
import com.ning.http.client.ProxyServer;
import com.ning.http.client.uri.Uri;

import java.net.URI;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.apigateway.ApiGatewayClient;

/**
 * Amazon API Gateway, reached through the AWS SDK's management client at the address
 * AWSAPIGatewayURL, in the region AWSAPIGatewayRegion, signed with AWSAPIGatewayAccessKeyId and
 * AWSAPIGatewaySecretKey. Each call reads these settings from its context, and uses the proxy of the
 * calling thread's asynchronous HTTP client's settings.
 */
public class AWSAPIGatewayDataAdapter implements DataAdapter {

    public static final String URL = "AWSAPIGatewayURL";
    public static final String REGION = "AWSAPIGatewayRegion";
    public static final String ACCESS_KEY_ID = "AWSAPIGatewayAccessKeyId";
    public static final String SECRET_KEY = "AWSAPIGatewaySecretKey";

    private final AWSAPIGatewayMetadataExplorer metadataExplorer = new AWSAPIGatewayMetadataExplorer();

    /** The settings come with each call, so there is nothing to set up. */
    @Override
    public void initialize(ConnectionProperties connectionProperties, Context context, AsyncHandler<DataAdapter> handler) {
        handler.onSuccess(this, context);
    }

    /** Lists one REST API, which checks the address, the region and the keys. */
    @Override
    public void testConnection(AsyncHandler<DataAdapter> handler, Context context) {
        try (ApiGatewayClient client = client(context)) {
            client.getRestApis(r -> r.limit(1));
        } catch (RuntimeException e) {
            handler.onError(error(e), context);
            return;
        }
        handler.onSuccess(this, context);
    }

    /** Every request is signed with the keys, so signing in is testing the connection. */
    @Override
    public void login(Map<String, String> credentials, Context context, AsyncHandler<UserProfile> handler) {
        testConnection(new AsyncHandler<DataAdapter>() {

            @Override
            public void onSuccess(DataAdapter dataAdapter, Context context) {
                handler.onSuccess(new UserProfile(), context);
            }

            @Override
            public void onError(DataAdapterException exception, Context context) {
                handler.onError(exception, context);
            }
        }, context);
    }

    @Override
    public MetadataExplorer getMetaDataExplorer() {
        return metadataExplorer;
    }

    @Override
    public Entity createEntity(EntityMetadata entityMetadata) {
        return new Entity();
    }

    /** A management client for the context's settings; the caller closes it. */
    public static ApiGatewayClient client(Context context) {
        String url = (String) context.get(URL);
        ApacheHttpClient.Builder httpClient = ApacheHttpClient.builder();
        ProxyServer proxy = AsyncClientFactory.getAsyncClient().getConfig().getProxyServerSelector().select(Uri.create(url));
        if (proxy != null) {
            httpClient.proxyConfiguration(ProxyConfiguration.builder()
                    .endpoint(URI.create("http://" + proxy.getHost() + ":" + proxy.getPort()))
                    .username(proxy.getPrincipal()).password(proxy.getPassword()).ntlmDomain(proxy.getNtlmDomain()).build());
        }
        return ApiGatewayClient.builder().endpointOverride(URI.create(url)).region(Region.of((String) context.get(REGION)))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                        (String) context.get(ACCESS_KEY_ID), (String) context.get(SECRET_KEY))))
                .httpClientBuilder(httpClient).build();
    }

    /** The failure as a DataAdapterException, with API Gateway's HTTP status as the code where it answered. */
    public static DataAdapterException error(RuntimeException e) {
        if (e instanceof AwsServiceException) {
            return new DataAdapterException(e.getMessage(), String.valueOf(((AwsServiceException) e).statusCode()));
        }
        return new DataAdapterException("Failed to reach API Gateway: " + e.getMessage());
    }
}
