/*
 * Stand-in for SoapUI's WsdlLoader (com.eviware.soapui), which no registry serves: a definition
 * loader made for one WSDL location.
 */
package com.eviware.soapui.impl.wsdl.support.wsdl;

public abstract class WsdlLoader extends WsdlDefinitionLoader {

    protected final String url;

    public WsdlLoader(String url) {
        this.url = url;
    }
}
