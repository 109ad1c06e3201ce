/*
 * Holds the list of Operation objects for a sync config; it starts as an empty ArrayList, which
 * setOperation replaces outright.
 */
package com.wellato.mbaas.designer.test.sync;

import java.util.ArrayList;
import java.util.List;

public class Operations {

	public Operations() {
		Operation = new ArrayList<Operation>();
	}
	
	List<Operation> Operation;

	public List<Operation> getOperation() {
		return Operation;
	}

	public void setOperation(List<Operation> operation) {
		Operation = operation;
	}
	
	
}
