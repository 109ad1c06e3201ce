/*
 * Binds the update timestamp attribute: its global name, date format and start date, all as
 * strings.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class UpdateTimeStampAttribute {

	@XmlElement(name = "GlobalName")
	private String globalName;
	@XmlElement(name = "DateFormat")
	private String dateFormat;
	@XmlElement(name = "StartDate")
	private String startDate;
}
