package com.wellato.mbaas.test.designer;

/**
 * Names of a service's operations in the test properties; only the type is used here.
 */
public class ServiceOperationNames {
}
