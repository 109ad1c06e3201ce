/*
 * Holds one header's name and description as plain settable values; both start null, and the
 * explorer fills only the name.
 */
package com.wellato.adapter.service.meta;

/**
 * An HTTP header that a service takes.
 */
public class ServiceHeaderMetadata {

    private String name;
    private String description;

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
}
