package com.wellato.mbaas.test.designer;

/**
 * Object details in the storage-service test properties; only the type is used here.
 */
public class ObjectDetails {
}
