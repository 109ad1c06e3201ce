/*
 * Binds an operation's InputHeader as a list of repeated Param elements.
 */
package com.wellato.sync.syncconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class InputHeader {

	@XmlElement(name = "Param")
	private List<Param> param = new ArrayList<Param>();
}
