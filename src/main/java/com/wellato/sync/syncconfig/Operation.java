/*
 * Binds one Operation: its name, data source and service ID, with its header, input and output
 * params.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class Operation {

	@XmlElement(name = "Name")
	private String name;
	@XmlElement(name = "DataSource")
	private String dataSource;
	@XmlElement(name = "ServiceID")
	private String serviceID;
	@XmlElement(name = "InputHeader")
	private InputHeader inputHeader = new InputHeader();
	/**
	 * Input reuses the Output type, so input and output share one param-list shape.
	 */
	@XmlElement(name = "Input")
	private Output input = new Output();
	@XmlElement(name = "Output")
	private Output output = new Output();
}
