package com.wellato.mbaas.test.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP DELETE that carries a request body.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

    /**
     * URI.create throws IllegalArgumentException on a malformed URL.
     */
    public HttpDeleteWithBody(String url) {
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        // Keeps the entity support of the base class while sending a DELETE.
        return "DELETE";
    }
}
