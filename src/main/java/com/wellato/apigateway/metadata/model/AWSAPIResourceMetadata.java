package com.wellato.apigateway.metadata.model;

import com.wellato.adapter.metadata.model.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource of a REST API: its path, and its methods as AWSAPIGatewayServiceMetadata named by HTTP
 * method.
 */
public class AWSAPIResourceMetadata extends Metadata {

    private String resourcePath;
    /**
     * This one list backs both getMethodMetadataList and getChildObjects, so an addition through
     * either one shows through both.
     */
    private List<Metadata> methodMetadataList = new ArrayList<Metadata>();

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public List<Metadata> getMethodMetadataList() {
        return methodMetadataList;
    }

    /** The methods: the same live list as getMethodMetadataList. */
    public List<Metadata> getChildObjects() {
        return methodMetadataList;
    }
}
