/*
 * Holds one untyped list of parameters or datasets, initialized to an empty ArrayList; Operation
 * uses this type for both its input and its output.
 */
package com.wellato.mbaas.designer.test.sync;

import java.util.ArrayList;
import java.util.List;

public class Output {

	public List getParamOrDataset() {
		return paramOrDataset;
	}

	public void setParamOrDataset(List paramOrDataset) {
		this.paramOrDataset = paramOrDataset;
	}

	List paramOrDataset;
	
	public Output() {
		paramOrDataset = new ArrayList();
	}
}
