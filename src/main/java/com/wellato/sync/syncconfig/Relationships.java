/*
 * Binds a sync object's relationships, keeping OneToMany and ManyToOne entries in two separate
 * lists, each filled from its own repeated element.
 */
package com.wellato.sync.syncconfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Relationships {

	@XmlElement(name = "OneToMany")
	private List<OneToMany> oneToMany = new ArrayList<OneToMany>();
	@XmlElement(name = "ManyToOne")
	private List<ManyToOne> manyToOne = new ArrayList<ManyToOne>();

	public List<OneToMany> getOneToMany() {
		return oneToMany;
	}

	public List<ManyToOne> getManyToOne() {
		return manyToOne;
	}
}
