package com.wellato.mule.metadata.model;

import com.wellato.adapter.metadata.model.Metadata;

/**
 * An API of an Anypoint organization: the group whose versions hold the resources.
 */
public class MuleAnypointApiEntityGroupMetadata extends Metadata {

    private String organizationId;
    private String apiId;

    /**
     * The ids are kept to build repository paths for the API's versions. The name is what is
     * shown.
     */
    public MuleAnypointApiEntityGroupMetadata(String organizationId, String apiId, String name) {
        this.organizationId = organizationId;
        this.apiId = apiId;
        setName(name);
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getApiId() {
        return apiId;
    }
}
