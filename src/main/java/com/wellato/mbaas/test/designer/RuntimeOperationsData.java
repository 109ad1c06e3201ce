package com.wellato.mbaas.test.designer;

/**
 * Runtime call data in the test properties; only the type is used here.
 */
public class RuntimeOperationsData {
}
