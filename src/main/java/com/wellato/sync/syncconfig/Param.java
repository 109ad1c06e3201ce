/*
 * Binds one Param: its name, where its value comes from, and the SourceValue that names that
 * value.
 */
package com.wellato.sync.syncconfig;

import javax.xml.bind.annotation.XmlElement;

public class Param {

	@XmlElement(name = "Name")
	private String name;
	/**
	 * Source holds a ParamSourceType constant, and SourceValue is read according to it.
	 */
	@XmlElement(name = "Source")
	private ParamSourceType source;
	@XmlElement(name = "SourceValue")
	private String sourceValue;

	public void setName(String name) {
		this.name = name;
	}

	public void setSource(ParamSourceType source) {
		this.source = source;
	}

	public void setSourceValue(String sourceValue) {
		this.sourceValue = sourceValue;
	}
}
