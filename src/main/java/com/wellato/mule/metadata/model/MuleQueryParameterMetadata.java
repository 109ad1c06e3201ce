package com.wellato.mule.metadata.model;

/**
 * A query parameter of a resource; its type is the name of a FieldType constant.
 */
public class MuleQueryParameterMetadata extends MuleHttpHeaderMetadata {

    private String type;

    public MuleQueryParameterMetadata(String name, String description, String defaultValue, String type) {
        super(name, description, defaultValue);
        // Holds a FieldType constant name such as "INT" or "STRING".
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
