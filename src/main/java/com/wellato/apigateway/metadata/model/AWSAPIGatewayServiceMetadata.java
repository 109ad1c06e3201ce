/*
 * Holds one API Gateway method's place in its API (API id, resource id and path, stage), its
 * authorization type, and the descriptions of what it takes and gives. The scalar fields are plain
 * strings that stay null until set. The input and output descriptions are created empty with each
 * instance and have no setters, so fetchDetails and other callers fill them in place through the
 * getters.
 */
package com.wellato.apigateway.metadata.model;

import com.wellato.adapter.metadata.model.Metadata;

/**
 * A method of a resource, named by its HTTP method, with what invoking it takes and gives. The
 * details are filled by fetchDetails.
 */
public class AWSAPIGatewayServiceMetadata extends Metadata {

    private String apiId;
    private String resourceId;
    private String resourcePath;
    private String stageName;
    private String authorizationType;
    /**
     * Never null: both objects exist from construction and can't be replaced, so whatever a caller
     * adds through the getters stays attached to this method.
     */
    private AWSAPIGatewayServiceInputMetadata inputParamMetadata = new AWSAPIGatewayServiceInputMetadata();
    private AWSAPIGatewayServiceOutputMetadata outputParamMetadata = new AWSAPIGatewayServiceOutputMetadata();

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    /** "NONE", "AWS_IAM", or another API Gateway authorization type. */
    public String getAuthorizationType() {
        return authorizationType;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public AWSAPIGatewayServiceInputMetadata getInputParamMetadata() {
        return inputParamMetadata;
    }

    public AWSAPIGatewayServiceOutputMetadata getOutputParamMetadata() {
        return outputParamMetadata;
    }
}
