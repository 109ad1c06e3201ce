package com.wellato.adapter.metadata.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An entity, such as a table, with its fields.
 */
public class EntityMetadata extends Metadata {

    /**
     * Written and read under this JSON name, so renaming the field leaves the format unchanged.
     */
    @JsonProperty("fieldmetadatalist")
    private List<FieldMetadata> fieldMetaData = new ArrayList<FieldMetadata>();

    /** The live list of fields: changes to it change the entity. */
    public List<FieldMetadata> getFieldMetaData() {
        return fieldMetaData;
    }
}
