/*
 * Stand-in for SoapUI's WsdlContext (com.eviware.soapui), which no registry serves: reads a WSDL
 * definition with wsdl4j, fetching the document and each import through the definition loader.
 */
package com.eviware.soapui.impl.wsdl.support.wsdl;

import com.eviware.soapui.impl.wsdl.support.soap.SoapVersion;

import java.net.URI;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;

import org.xml.sax.InputSource;

public abstract class WsdlContext {

    private final String url;
    private Definition definition;

    public WsdlContext(String url) {
        this.url = url;
    }

    public SoapVersion getSoapVersion() {
        // Always SOAP 1.1 in this stub, so a SOAP 1.2 binding still gets the 1.1 envelope; SoapUI
        // takes the version from the interface the context belongs to.
        return SoapVersion.Soap11;
    }

    protected abstract WsdlDefinitionLoader createDefinitionLoader(String url);

    public synchronized Definition getDefinition() throws Exception {
        if (definition == null) {
            WsdlDefinitionLoader loader = createDefinitionLoader(url);
            try {
                WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
                reader.setFeature("javax.wsdl.verbose", false);
                definition = reader.readWSDL(new Locator(loader, url));
            } catch (Exception e) {
                // a loader failure reaches the caller as the loader raised it
                for (Throwable t = e; t != null; t = t.getCause()) {
                    if (t instanceof LoadFailure) {
                        throw (Exception) t.getCause();
                    }
                }
                throw e;
            } finally {
                loader.close();
            }
        }
        return definition;
    }

    private static class LoadFailure extends RuntimeException {
        LoadFailure(Exception cause) {
            super(cause);
        }
    }

    private static class Locator implements WSDLLocator {
        private final WsdlDefinitionLoader loader;
        private final String baseUri;
        private String latestImportUri;

        Locator(WsdlDefinitionLoader loader, String baseUri) {
            this.loader = loader;
            this.baseUri = baseUri;
        }

        private InputSource open(String location) {
            try {
                InputSource source = new InputSource(loader.load(location));
                source.setSystemId(location);
                return source;
            } catch (Exception e) {
                throw new LoadFailure(e);
            }
        }

        public InputSource getBaseInputSource() {
            return open(baseUri);
        }

        public InputSource getImportInputSource(String parentLocation, String importLocation) {
            try {
                latestImportUri = parentLocation == null ? importLocation
                        : new URI(parentLocation).resolve(importLocation).toString();
            } catch (Exception e) {
                latestImportUri = importLocation;
            }
            return open(latestImportUri);
        }

        public String getBaseURI() {
            return baseUri;
        }

        public String getLatestImportURI() {
            return latestImportUri;
        }

        public void close() {
        }
    }
}
