/*
 * Describes a link between two entities: both entity ends, the field pairs that join them, how
 * many records each side joins, and whether deletes cascade. Each field has a plain getter and,
 * except the field-pair list, a setter; that list starts empty and is changed through the list its
 * getter returns.
 */
package com.wellato.adapter.metadata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A relationship from the current entity to a related one, through pairs of fields.
 */
public class RelationshipMetadata {

    private EntityMetadata currentEntityMetaData;
    private EntityMetadata relatedEntityMetaData;
    private List<RelatedFieldMetadata> relatedFieldMetadata = new ArrayList<RelatedFieldMetadata>();
    /**
     * Null until set, so there is no default cardinality.
     */
    private RelationType relationType;
    /**
     * Starts false, so a relationship cascades deletes only after setCascadeDelete(true).
     */
    private boolean cascadeDelete;

    public EntityMetadata getCurrentEntityMetaData() {
        return currentEntityMetaData;
    }

    public void setCurrentEntityMetaData(EntityMetadata currentEntityMetaData) {
        this.currentEntityMetaData = currentEntityMetaData;
    }

    public EntityMetadata getRelatedEntityMetaData() {
        return relatedEntityMetaData;
    }

    public void setRelatedEntityMetaData(EntityMetadata relatedEntityMetaData) {
        this.relatedEntityMetaData = relatedEntityMetaData;
    }

    /** The live list of joined field pairs. */
    public List<RelatedFieldMetadata> getRelatedFieldMetadata() {
        return relatedFieldMetadata;
    }

    public RelationType getRelationType() {
        return relationType;
    }

    public void setRelationType(RelationType relationType) {
        this.relationType = relationType;
    }

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }

    public void setCascadeDelete(boolean cascadeDelete) {
        this.cascadeDelete = cascadeDelete;
    }
}
