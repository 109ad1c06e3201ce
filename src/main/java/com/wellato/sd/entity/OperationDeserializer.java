/*
 * Unmarshals a byte array into a Service through the shared operation JAXB context, throwing
 * JAXBException on XML that does not bind.
 */
package com.wellato.sd.entity;

import java.io.ByteArrayInputStream;

import javax.xml.bind.JAXBException;

/**
 * Reads the XML that OperationSerializer writes.
 */
public class OperationDeserializer {

	public static Service deserializeOperation(byte[] content) throws JAXBException {
		return (Service) JAXBHelper.getOperationContext().createUnmarshaller().unmarshal(new ByteArrayInputStream(content));
	}
}
