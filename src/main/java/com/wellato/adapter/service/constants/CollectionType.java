package com.wellato.adapter.service.constants;

/**
 * The shape of a structured service parameter: a list of records, or one record.
 */
public enum CollectionType {
    /**
     * DATASET holds any number of records. RECORD holds one.
     */
    DATASET, RECORD
}
