/*
 * Names the two operating-system families, Linux and Windows, as enum constants.
 */
package com.wellato.mbaas.test.proxy;

public enum OSType {
	LINUX, WINDOWS
}
