package com.wellato.mbaas.test.designer;

/**
 * A jar listed in an endpoint configuration; only the type is used here.
 */
public class Jars {
}
