package com.wellato.mbaas.test.designer;

import java.util.ArrayList;
import java.util.List;

/**
 * An integration service operation as the console takes it (operation_info): its inputs, outputs and
 * configuration. Field names are the JSON names.
 */
public class Operation {

	private String name;
	private String security;
	/**
	 * Both lists start empty and have no setters, so callers add items through the getters.
	 */
	private List<Input> inputs = new ArrayList<Input>();
	private List<Output> outputs = new ArrayList<Output>();
	private Operationconfig operationconfig;

	/**
	 * No-argument constructor for JSON readers. The other constructor sets only the name.
	 */
	public Operation() {
	}

	public Operation(String name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public List<Input> getInputs() {
		return inputs;
	}

	public List<Output> getOutputs() {
		return outputs;
	}

	public void setOperationconfig(Operationconfig operationconfig) {
		this.operationconfig = operationconfig;
	}
}
