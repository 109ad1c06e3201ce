/*
 * Stand-in for SoapUI's WsdlDefinitionLoader (com.eviware.soapui), which no registry serves: what
 * WsdlContext reads a WSDL document and its imports through.
 */
package com.eviware.soapui.impl.wsdl.support.wsdl;

import java.io.InputStream;

public abstract class WsdlDefinitionLoader {

    public abstract InputStream load(String url) throws Exception;

    public void close() {
    }
}
