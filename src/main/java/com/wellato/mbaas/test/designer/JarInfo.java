package com.wellato.mbaas.test.designer;

/**
 * A jar linked to an integration service; only the type is used here.
 */
public class JarInfo {
}
