/*
 * Stand-in for SoapUI's HttpClientSupport (com.eviware.soapui), which no registry serves: only the
 * member the designer's WSDL loader calls.
 */
package com.eviware.soapui.impl.wsdl.support.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpClientSupport {

    /** The response's gzip or deflate Content-Encoding, or null when the body is not compressed. */
    public static String getResponseCompressionType(HttpResponse response) {
        Header header = response.getFirstHeader("Content-Encoding");
        if (header == null) {
            return null;
        }
        String value = header.getValue().trim().toLowerCase();
        return "gzip".equals(value) || "deflate".equals(value) ? value : null;
    }
}
