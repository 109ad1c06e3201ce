package com.wellato.adapter.metadata.model;

/**
 * The type of a field or parameter; the names are written to and read from metadata JSON.
 */
public enum FieldType {
    /**
     * Renaming a constant breaks reading metadata JSON that was written with the old name.
     */
    STRING, INT, DOUBLE, BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP, BINARY
}
