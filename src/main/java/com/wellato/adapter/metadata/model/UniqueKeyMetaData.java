package com.wellato.adapter.metadata.model;

/**
 * A field whose values are unique among an entity's records.
 */
public class UniqueKeyMetaData {

    /**
     * Holds a single field, so there is no key made of several fields.
     */
    private FieldMetadata uniqueKey;

    public FieldMetadata getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(FieldMetadata uniqueKey) {
        this.uniqueKey = uniqueKey;
    }
}
