package com.wellato.adapter.metadata.model;

/**
 * A pair of fields that a relationship joins: one of the current entity, one of the related entity.
 */
public class RelatedFieldMetadata {

    /**
     * The first field belongs to the relationship's current entity, the second to its related
     * entity. Both stay null until set.
     */
    private FieldMetadata currentFieldMetadata;
    private FieldMetadata relatedFieldMetadata;

    public FieldMetadata getCurrentFieldMetadata() {
        return currentFieldMetadata;
    }

    public void setCurrentFieldMetadata(FieldMetadata currentFieldMetadata) {
        this.currentFieldMetadata = currentFieldMetadata;
    }

    public FieldMetadata getRelatedFieldMetadata() {
        return relatedFieldMetadata;
    }

    public void setRelatedFieldMetadata(FieldMetadata relatedFieldMetadata) {
        this.relatedFieldMetadata = relatedFieldMetadata;
    }
}
