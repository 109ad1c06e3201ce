/*
 * A stored procedure entry: the schema or catalog it was listed under, and its parameters split
 * into input and output lists, which the explorer clears and refills in place.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.service.meta.ServiceInputMetadata;
import com.wellato.adapter.service.meta.ServiceOutputMetadata;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A stored procedure of a database schema, with its input and output parameters.
 */
@JsonTypeName("storedProcMetadata")
public class RDBMSStoredProcMetaData extends Metadata {

    private String schema;
    /**
     * Both containers are created with the object and have no setters; callers fill the lists they
     * hold.
     */
    private ServiceInputMetadata inputParamMetadata = new ServiceInputMetadata();
    private ServiceOutputMetadata outputParamMetadata = new ServiceOutputMetadata();

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public ServiceInputMetadata getInputParamMetadata() {
        return inputParamMetadata;
    }

    public ServiceOutputMetadata getOutputParamMetadata() {
        return outputParamMetadata;
    }
}
