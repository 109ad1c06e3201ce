package com.wellato.apigateway.metadata.model;

import com.wellato.adapter.metadata.model.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A REST API of API Gateway. Exploring it fills its stages and its resources in place.
 */
public class AWSAPIMetadata extends Metadata {

    private String apiId;
    /**
     * Both lists start empty and have no setters. Exploring adds to them in place, so they are
     * never null.
     */
    private List<Metadata> stagesMetadataList = new ArrayList<Metadata>();
    private List<Metadata> resourcesMetadataList = new ArrayList<Metadata>();

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public List<Metadata> getStagesMetadataList() {
        return stagesMetadataList;
    }

    /** The live list of AWSAPIResourceMetadata. */
    public List<Metadata> getResourcesMetadataList() {
        return resourcesMetadataList;
    }
}
