/*
 * Describes one operation of a sync config: its name, data source, service id, input, output and
 * input header. Input and output share the Output type, so each is a list of parameters or
 * datasets.
 */
package com.wellato.mbaas.designer.test.sync;

public class Operation {

	String Name;
	String DataSource;
	String ServiceID;
	Output Output;
	Output Input;
	InputHeader InputHeader;
	
	/**
	 * New operations start with service id "None" and empty input, output and header objects; name
	 * and data source stay null until set.
	 */
	public Operation() {
		ServiceID = "None";
		Output = new Output();
		Input = new Output();
		InputHeader = new InputHeader();
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getDataSource() {
		return DataSource;
	}

	public void setDataSource(String dataSource) {
		DataSource = dataSource;
	}

	public String getServiceID() {
		return ServiceID;
	}

	public void setServiceID(String serviceID) {
		ServiceID = serviceID;
	}

	public Output getOutput() {
		return Output;
	}

	public void setOutput(Output output) {
		Output = output;
	}

	public Output getInput() {
		return Input;
	}

	public void setInput(Output input) {
		Input = input;
	}

	public InputHeader getInputHeader() {
		return InputHeader;
	}

	public void setInputHeader(InputHeader inputHeader) {
		InputHeader = inputHeader;
	}
	
	
}
