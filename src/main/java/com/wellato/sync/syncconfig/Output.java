package com.wellato.sync.syncconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * The params of an operation's Input or Output. In JSON each entry is wrapped in its element name:
 * {"paramOrDataset":[{"Param":{...}}]}.
 */
public class Output {

	@XmlElements(@XmlElement(name = "Param", type = Param.class))
	private List<Object> paramOrDataset = new ArrayList<Object>();
}
