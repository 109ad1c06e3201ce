/*
 * Extends SoapUI's WsdlContext so that WSDL loading goes through KonyWsdlLoader, carrying the
 * proxy settings and any uploaded bytes. It also lets SoapUIHelper pin the SOAP version for each
 * port or binding before it builds messages.
 */
package com.wellato.mbaas.designer.soapuiutil;

import com.eviware.soapui.impl.wsdl.support.soap.SoapVersion;
import com.eviware.soapui.impl.wsdl.support.wsdl.WsdlContext;
import com.eviware.soapui.impl.wsdl.support.wsdl.WsdlDefinitionLoader;
import com.wellato.mbaas.portal.entity.Proxy;

public class KWsdlContext extends WsdlContext {
    private SoapVersion soapVersion = null;
    private boolean useHttpProxy;
    private Proxy proxy;
    private byte[] content = null;
    
    public KWsdlContext(String wsdlUrl, boolean useHttpProxy, Proxy proxy, byte[] content) {
        super(wsdlUrl);
        this.useHttpProxy = useHttpProxy;
        this.proxy = proxy;
        this.content = content;
    }
    
    @Override
    public SoapVersion getSoapVersion() {
        // With no pinned version, the parent's own version detection applies.
        if (soapVersion == null) {
            return super.getSoapVersion();
        }
        return soapVersion;
    }
    
    public void setSoapVersion(SoapVersion soapVersion) {
        this.soapVersion = soapVersion;
    }
    
    @Override
    protected WsdlDefinitionLoader createDefinitionLoader(String url) {
        // Every loader created here receives the same content array and proxy settings.
        KonyWsdlLoader wsdlLoader = new KonyWsdlLoader(url, useHttpProxy, proxy, content);
        return wsdlLoader;
    }
    
}
