/*
 * Stand-in for the middleware runtime's SOAP connector (com.konylabs.middleware), which no registry
 * serves: posts the operation's request envelope, with its placeholders filled, to the operation's
 * URL with the soapAction and soap-version settings, and reads the outputs from the response as
 * PlainXMLConnector does.
 */
package com.konylabs.middleware.connectors.soappackets;

import com.konylabs.middleware.connectors.xml.PlainXMLConnector;
import com.konylabs.middleware.exceptions.ConnectorException;
import com.konylabs.middleware.registry.vo.Service;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.RequestBuilder;

public class WebserviceSoapConnector extends PlainXMLConnector {

    protected String getMethod(Service service) {
        return "POST";
    }

    protected String getContentType(Service service) {
        return "1.2".equals(service.getConfig().get("soap-version")) ? "application/soap+xml" : "text/xml";
    }

    protected void prepare(RequestBuilder builder, Service service) throws ConnectorException {
        if (service.getRequestTemplate() == null) {
            throw new ConnectorException(ConnectorException.INVALID_SERVICE, service.getConnectorType(),
                    "The operation has no request envelope", null);
        }
        String action = StringUtils.defaultString(service.getConfig().get("soapAction"));
        if ("1.2".equals(service.getConfig().get("soap-version"))) {
            builder.setHeader("Content-Type", "application/soap+xml; charset=UTF-8; action=\"" + action + "\"");
        } else {
            builder.setHeader("SOAPAction", "\"" + action + "\"");
        }
    }
}
