/*
 * Holds a passthrough flag and a list of header params; ServiceInput keeps a list of these, and
 * JAXB binds both fields directly under the package's field access.
 */
package com.wellato.sd.entity;

import java.util.ArrayList;

/**
 * The HTTP headers of an operation's request.
 */
public class Header {

	private boolean passthrough;
	private ArrayList<Param> param = new ArrayList<Param>();

	public boolean isPassthrough() {
		return passthrough;
	}

	public void setPassthrough(boolean passthrough) {
		this.passthrough = passthrough;
	}

	public ArrayList<Param> getParam() {
		return param;
	}

	public void setParam(ArrayList<Param> param) {
		this.param = param;
	}
}
