package com.wellato.qa.accounts.model;

/**
 * Whether a server box's runtime is installed on one host or across several.
 */
public enum InstallationMode {
	/**
	 * valueOf needs these exact upper-case names, so renaming a constant changes what it accepts.
	 */
	SINGLE_NODE, MULTI_NODE
}
