package com.wellato.adapter.service.meta;

import com.wellato.adapter.service.constants.CollectionType;

import java.util.ArrayList;
import java.util.List;

/**
 * A structured service parameter: a record or a list of records, with its plain parameters and its
 * nested structures.
 */
public class GenericMetadata {

    private String name;
    private String description;
    /**
     * Null until set. AWSAPIGatewayMetadataExplorer always sets it on the structures it builds.
     */
    private CollectionType type;
    /**
     * Structures nest to any depth, so a record may hold lists of records, which may hold records
     * in turn.
     */
    private List<GenericMetadata> genericMetadata = new ArrayList<GenericMetadata>();
    private List<ServiceParamMetadata> paramMetadataList = new ArrayList<ServiceParamMetadata>();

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

    public CollectionType getType() {
        return type;
    }

    public void setType(CollectionType type) {
        this.type = type;
    }

    /** The live list of nested structures. */
    public List<GenericMetadata> getGenericMetadata() {
        return genericMetadata;
    }

    /** The live list of plain parameters. */
    public List<ServiceParamMetadata> getParamMetadataList() {
        return paramMetadataList;
    }
}
