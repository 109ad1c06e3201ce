/*
 * Groups an operation's request side: plain params, templates with their params, datasets, records
 * and headers, each a list that starts empty. MiddlewareServiceHelper turns the params and every
 * template's params into runtime inputs and takes the template named "message" as the request
 * template; it does not read datasets, records or headers.
 */
package com.wellato.sd.entity;

import java.util.ArrayList;

public class ServiceInput {

	private boolean passthrough;
	private ArrayList<Param> params = new ArrayList<Param>();
	private ArrayList<TemplateParam> tparams = new ArrayList<TemplateParam>();
	private ArrayList<Dataset> datasets = new ArrayList<Dataset>();
	private ArrayList<Record> records = new ArrayList<Record>();
	private ArrayList<Header> headers = new ArrayList<Header>();

	public boolean isPassthrough() {
		return passthrough;
	}

	public void setPassthrough(boolean passthrough) {
		this.passthrough = passthrough;
	}

	public ArrayList<Param> getParams() {
		return params;
	}

	public void setParams(ArrayList<Param> params) {
		this.params = params;
	}

	public ArrayList<TemplateParam> getTparams() {
		return tparams;
	}

	public void setTparams(ArrayList<TemplateParam> tparams) {
		this.tparams = tparams;
	}

	public ArrayList<Dataset> getDatasets() {
		return datasets;
	}

	public ArrayList<Record> getRecords() {
		return records;
	}

	public ArrayList<Header> getHeaders() {
		return headers;
	}

	public void setHeaders(ArrayList<Header> headers) {
		this.headers = headers;
	}
}
