/*
 * Binds the DataSources element as a list of DataSource entries, one per repeated DataSource
 * child.
 */
package com.wellato.sync.syncconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class DataSources {

	/**
	 * Initialised empty, so a new instance has a list ready to add to.
	 */
	@XmlElement(name = "DataSource")
	private List<DataSource> dataSource = new ArrayList<DataSource>();

	public List<DataSource> getDataSource() {
		return dataSource;
	}
}
