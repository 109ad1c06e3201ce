/*
 * Callers build this through its setters and through the getters of its lists and map, and Jackson
 * writes it to JSON. Jackson reads every private field, with or without a getter, because field
 * visibility is ANY. The collections start empty and have no setters, so callers fill them in
 * place through the getters.
 */
package com.wellato.sd.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * How a verb of an object service runs: the back-end operation (opcode, backendMeta), its
 * endpoint, and its headers, inputs, outputs and OData options.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class OperationConfig {

	private String name;
	private String opcode;
	private String referencingEndpoint;
	private String security;
	private String entityMetadata;
	/**
	 * Starts empty; back-end settings are added through getBackendMeta, as there is no setter.
	 */
	private Map<String, String> backendMeta = new HashMap<String, String>();
	private List<HttpHeader> headers = new ArrayList<HttpHeader>();
	private List<Input> inputs = new ArrayList<Input>();
	private List<Output> outputs = new ArrayList<Output>();
	/**
	 * Holds OData entries; with field visibility ANY, Jackson writes it under the JSON key odata,
	 * taken from the field name.
	 */
	private ArrayList<OData> odata = new ArrayList<OData>();

	public void setName(String name) {
		this.name = name;
	}

	public void setOpcode(String opcode) {
		this.opcode = opcode;
	}

	public void setReferencingEndpoint(String referencingEndpoint) {
		this.referencingEndpoint = referencingEndpoint;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public void setEntityMetadata(String entityMetadata) {
		this.entityMetadata = entityMetadata;
	}

	public Map<String, String> getBackendMeta() {
		return backendMeta;
	}

	public List<HttpHeader> getHeaders() {
		return headers;
	}

	public List<Input> getInputs() {
		return inputs;
	}

	public List<Output> getOutputs() {
		return outputs;
	}

	public ArrayList<OData> getOdata() {
		return odata;
	}
}
