package com.wellato.adapter.async;

import com.ning.http.client.AsyncHttpClientConfig;

/**
 * Holds the process-wide asynchronous HTTP client. After destroy, the next getAsyncClient builds a
 * new client from the configuration set last.
 */
public class AsyncClientFactory {

    /**
     * The library defaults until setHttpClientConfig is called.
     */
    private static AsyncHttpClientConfig httpClientConfig = new AsyncHttpClientConfig.Builder().build();

    private static AsyncClient asyncClient;

    public static synchronized AsyncClient getAsyncClient() {
        // A closed client is replaced, so destroy never ends the client for good.
        if (asyncClient == null || asyncClient.isClosed()) {
            asyncClient = new AsyncClient(httpClientConfig);
        }
        return asyncClient;
    }

    /**
     * Applies only to the next client built. A live client keeps its configuration.
     */
    public static synchronized void setHttpClientConfig(AsyncHttpClientConfig config) {
        httpClientConfig = config;
    }
}
