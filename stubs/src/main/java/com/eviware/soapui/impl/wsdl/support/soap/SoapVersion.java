/*
 * Stand-in for SoapUI's SoapVersion (com.eviware.soapui), which no registry serves: the two SOAP
 * versions with their envelope namespaces.
 */
package com.eviware.soapui.impl.wsdl.support.soap;

public class SoapVersion {

    public static final SoapVersion Soap11 = new SoapVersion("http://schemas.xmlsoap.org/soap/envelope/");
    public static final SoapVersion Soap12 = new SoapVersion("http://www.w3.org/2003/05/soap-envelope");

    private final String envelopeNamespace;

    private SoapVersion(String envelopeNamespace) {
        this.envelopeNamespace = envelopeNamespace;
    }

    public String getEnvelopeNamespace() {
        return envelopeNamespace;
    }
}
