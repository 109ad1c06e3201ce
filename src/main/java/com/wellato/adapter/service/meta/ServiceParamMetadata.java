package com.wellato.adapter.service.meta;

import com.wellato.adapter.metadata.model.FieldType;

/**
 * One input or output parameter of a back-end service, such as a stored procedure.
 */
public class ServiceParamMetadata {

    private String name;
    private String description;
    /**
     * Null until set. The API Gateway explorer gives STRING to request parameters and to schema
     * types it does not map.
     */
    private FieldType type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }
}
