/*
 * Supplies WSDL bytes to SoapUI. A non-HTTP location is answered with the uploaded content. An
 * HTTP location is fetched with a GET, optionally through a proxy, and the body is buffered and
 * decompressed according to the response. Failures are reported as CustomException with code 0.
 */
package com.wellato.mbaas.designer.soapuiutil;

import com.eviware.soapui.impl.wsdl.support.CompressionSupport;
import com.eviware.soapui.impl.wsdl.support.PathUtils;
import com.eviware.soapui.impl.wsdl.support.http.HttpClientSupport;
import com.eviware.soapui.impl.wsdl.support.wsdl.WsdlLoader;
import com.wellato.mbaas.designer.exception.CustomException;
import com.wellato.mbaas.designer.test.RESTTestService;
import com.wellato.mbaas.portal.entity.Proxy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class KonyWsdlLoader extends WsdlLoader {
    /**
     * One context is reused for every load through this instance, so anything addProxySettings
     * stores in it carries over to later loads.
     */
    private HttpContext httpContext = new BasicHttpContext();
    private boolean useHttpProxy;
    private Proxy proxy;
    private byte[] content;

    public KonyWsdlLoader(String url, boolean useHttpProxy, Proxy proxy, byte[] content) {
        super(url);
        this.useHttpProxy = useHttpProxy;
        this.proxy = proxy;
        this.content = content;
    }

    /**
     * Nothing to release here; each load creates its own client.
     */
    public void close() {
    }

    public InputStream load(String url) throws Exception {
        // Non-HTTP locations are served from the uploaded WSDL content
        if (!PathUtils.isHttpPath(url)) {
            // The same uploaded bytes answer every non-HTTP location this loader is asked for.
            if (content == null) {
                throw new CustomException("Bad user request. Input WSDL content is empty", 0);
            }
            return new ByteArrayInputStream(content);
        }
        
        HttpGet getMethod = new HttpGet(url);
        
        // A new client per call, so connection state is not shared between loads; only httpContext
        // is shared.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (useHttpProxy) {
            RESTTestService.addProxySettings(getMethod, httpContext, proxy);
        }
        HttpResponse httpResponse = httpClient.execute(getMethod, httpContext);

        // Status 407 is the only status checked here, and it gets a proxy-specific message; with
        // any other status, a present body is returned as the WSDL.
        if (httpResponse.getStatusLine().getStatusCode() == 407) {
            throw new CustomException("Proxy Authentication failed. Please recheck the proxy credentials", 0);
        }

        byte[] responseContent = null;
        if (httpResponse != null && httpResponse.getEntity() != null) {
            responseContent = EntityUtils.toByteArray(new BufferedHttpEntity(httpResponse.getEntity()));
        }

        if (responseContent != null) {
            // The compression type comes from the response. For example, a compressed body is
            // decompressed before parsing, and an uncompressed one passes through unchanged.
            String compressionAlg = HttpClientSupport.getResponseCompressionType(httpResponse);
            if (compressionAlg != null) {
                responseContent = CompressionSupport.decompress(compressionAlg, responseContent);
            }

        } else {
            // A response without an entity cannot be parsed as a WSDL.
            throw new CustomException("Failed fetching WSDL: " + url, 0);
        }

        return new ByteArrayInputStream(responseContent);
    }
}
