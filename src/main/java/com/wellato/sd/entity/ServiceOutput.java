/*
 * Response side of an operation: params, datasets and records, each starting empty with no setter,
 * so callers add to them in place. MiddlewareServiceHelper maps all three recursively to runtime
 * outputs.
 */
package com.wellato.sd.entity;

import java.util.ArrayList;

public class ServiceOutput {

	private boolean passthrough;
	private ArrayList<Param> params = new ArrayList<Param>();
	private ArrayList<Dataset> datasets = new ArrayList<Dataset>();
	private ArrayList<Record> records = new ArrayList<Record>();

	public boolean isPassthrough() {
		return passthrough;
	}

	public void setPassthrough(boolean passthrough) {
		this.passthrough = passthrough;
	}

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
