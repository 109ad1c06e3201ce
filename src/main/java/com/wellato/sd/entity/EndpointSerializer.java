package com.wellato.sd.entity;

import java.io.ByteArrayOutputStream;

import javax.xml.bind.JAXBException;

/**
 * Writes an endpoint as the XML stored for a service's endpoint.
 */
public class EndpointSerializer {

	public static ByteArrayOutputStream serialize(Endpoint endpoint) throws JAXBException {
		// Returns the stream, not its bytes; call toByteArray() before passing the result to
		// EndpointDeserializer.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JAXBHelper.getApplicationContext().createMarshaller().marshal(endpoint, out);
		return out;
	}
}
