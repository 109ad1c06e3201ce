/*
 * Holds the organization, API and version ids the explorer needs to build the path of this
 * version's RAML file, with the name and description from the versions listing.
 */
package com.wellato.mule.metadata.model;

import com.wellato.adapter.metadata.model.Metadata;

/**
 * A version of an Anypoint API, whose RAML definition gives the resources.
 */
public class MuleAnypointVersionEntityGroupMetadata extends Metadata {

    private String organizationId;
    private String apiId;
    /**
     * The listing's id in string form, put between "versions/" and "/files/root".
     */
    private String versionId;

    public MuleAnypointVersionEntityGroupMetadata(String organizationId, String apiId, String versionId, String name,
            String description) {
        this.organizationId = organizationId;
        this.apiId = apiId;
        this.versionId = versionId;
        setName(name);
        setDescription(description);
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getApiId() {
        return apiId;
    }

    public String getVersionId() {
        return versionId;
    }
}
