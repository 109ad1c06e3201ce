/*
 * Turns stored endpoint XML bytes back into an Endpoint through the shared JAXB context; bytes
 * that don't parse raise JAXBException.
 */
package com.wellato.sd.entity;

import java.io.ByteArrayInputStream;

import javax.xml.bind.JAXBException;

/**
 * Reads the XML that EndpointSerializer writes.
 */
public class EndpointDeserializer {

	public static Endpoint deserializeEndpoint(byte[] content) throws JAXBException {
		return (Endpoint) JAXBHelper.getApplicationContext().createUnmarshaller().unmarshal(new ByteArrayInputStream(content));
	}
}
