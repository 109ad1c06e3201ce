/*
 * Carries the name, description and default value of a header, taken from a RAML declaration and
 * set only by the constructor; MuleQueryParameterMetadata adds a type to the same three values.
 */
package com.wellato.mule.metadata.model;

/**
 * An HTTP header that a method of a resource takes.
 */
public class MuleHttpHeaderMetadata {

    private String name;
    private String description;
    private String defaultValue;

    public MuleHttpHeaderMetadata(String name, String description, String defaultValue) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
