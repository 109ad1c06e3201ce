package com.wellato.mbaas.test.designer;

/**
 * Relationship properties in the storage-service test properties; only the type is used here.
 */
public class RelationshipProperties {
}
