package com.wellato.foundation.common.dataaccess.dto;

/**
 * A relationship from a back-end object to the child objects that refer to it.
 */
public class ChildRelationshipDto {

    /**
     * All three are null until set. The class exposes no getters.
     */
    private String entityName;
    private String referencingField;
    private String relationshipName;

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setReferencingField(String referencingField) {
        this.referencingField = referencingField;
    }

    public void setRelationshipName(String relationshipName) {
        this.relationshipName = relationshipName;
    }
}
