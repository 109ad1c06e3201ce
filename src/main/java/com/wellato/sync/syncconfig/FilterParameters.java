/*
 * Groups a sync object's client and server filter parameters, each a FilterParameterList under its
 * own element name. Only setters exist, because JAXB reads the private fields directly through
 * field access.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class FilterParameters {

	@XmlElement(name = "ClientFilterParameters")
	private FilterParameterList clientFilterParameters;
	@XmlElement(name = "ServerFilterParameters")
	private FilterParameterList serverFilterParameters;

	public void setClientFilterParameters(FilterParameterList clientFilterParameters) {
		this.clientFilterParameters = clientFilterParameters;
	}

	public void setServerFilterParameters(FilterParameterList serverFilterParameters) {
		this.serverFilterParameters = serverFilterParameters;
	}
}
