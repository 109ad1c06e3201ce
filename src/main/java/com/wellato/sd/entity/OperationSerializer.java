package com.wellato.sd.entity;

import java.io.ByteArrayOutputStream;

import javax.xml.bind.JAXBException;

/**
 * Writes an operation as the XML stored for it in the workspace.
 */
public class OperationSerializer {

	/**
	 * Returns the filled stream, and callers take its bytes. JAXB's default encoding, UTF-8,
	 * applies.
	 */
	public static ByteArrayOutputStream serialize(Service service) throws JAXBException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JAXBHelper.getOperationContext().createMarshaller().marshal(service, out);
		return out;
	}
}
