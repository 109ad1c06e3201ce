package com.wellato.adapter.async;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;

/**
 * The asynchronous HTTP client that the adapters share; destroy releases its connections and threads.
 */
public class AsyncClient extends AsyncHttpClient {

    public AsyncClient(AsyncHttpClientConfig config) {
        super(config);
    }

    /**
     * Every adapter shares this client. After it closes, AsyncClientFactory builds a new one.
     */
    public void destroy() {
        close();
    }
}
