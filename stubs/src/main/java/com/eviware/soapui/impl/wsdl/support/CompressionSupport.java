/*
 * Stand-in for SoapUI's CompressionSupport (com.eviware.soapui), which no registry serves: inflates
 * a gzip or deflate response body with the JDK's streams.
 */
package com.eviware.soapui.impl.wsdl.support;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;

public class CompressionSupport {

    public static byte[] decompress(String alg, byte[] content) throws Exception {
        InputStream in;
        if ("gzip".equalsIgnoreCase(alg)) {
            in = new GZIPInputStream(new ByteArrayInputStream(content));
        } else if ("deflate".equalsIgnoreCase(alg)) {
            in = new InflaterInputStream(new ByteArrayInputStream(content));
        } else {
            throw new Exception("Unsupported compression: " + alg);
        }
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
