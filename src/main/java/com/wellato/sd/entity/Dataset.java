/*
 * Collections nest to any depth. Each level's lists start empty, are filled through the getters
 * and have no setters, so only id and source are ever reassigned.
 */
package com.wellato.sd.entity;

import java.util.ArrayList;

/**
 * A collection parameter, holding params, records and nested collections.
 */
public class Dataset {

	private String id;
	private String source;
	private ArrayList<Param> params = new ArrayList<Param>();
	private ArrayList<Dataset> datasets = new ArrayList<Dataset>();
	private ArrayList<Record> records = new ArrayList<Record>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * The getters hand out the lists themselves, so adding to them changes this dataset.
	 */
	public ArrayList<Param> getParams() {
		return params;
	}

	public ArrayList<Dataset> getDatasets() {
		return datasets;
	}

	public ArrayList<Record> getRecords() {
		return records;
	}
}
