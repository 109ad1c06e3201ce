package com.wellato.adapter.async;

import com.ning.http.client.AsyncHttpClientConfig;

/**
 * Holds the asynchronous HTTP client of each calling thread, so a request's proxy settings and its
 * destroy touch no other user's requests. After destroy, the thread's next getAsyncClient builds a
 * new client from the configuration that the thread set last.
 */
public class AsyncClientFactory {

    private static final ThreadLocal<AsyncHttpClientConfig> httpClientConfig = ThreadLocal.withInitial(() -> new AsyncHttpClientConfig.Builder().build());

    private static final ThreadLocal<AsyncClient> asyncClient = new ThreadLocal<AsyncClient>();

    public static AsyncClient getAsyncClient() {
        if (asyncClient.get() == null || asyncClient.get().isClosed()) {
            asyncClient.set(new AsyncClient(httpClientConfig.get()));
        }
        return asyncClient.get();
    }

    public static void setHttpClientConfig(AsyncHttpClientConfig config) {
        httpClientConfig.set(config);
    }
}
