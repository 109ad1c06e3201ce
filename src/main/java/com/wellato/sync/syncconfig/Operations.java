/*
 * Binds an Operations element as a list of repeated Operation children.
 */
package com.wellato.sync.syncconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Operations {

	@XmlElement(name = "Operation")
	private List<Operation> operation = new ArrayList<Operation>();
}
