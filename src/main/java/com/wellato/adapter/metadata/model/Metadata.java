package com.wellato.adapter.metadata.model;

import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * One node of an adapter's metadata tree, such as a schema, a table or a column.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
public class Metadata {

    /**
     * Each instance is written as an object with one key, its type name, holding these fields.
     * Reading it back needs that type registered with the mapper.
     */
    private String name;
    private String displayName;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
