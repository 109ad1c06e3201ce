package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.FieldMetadata;

import java.util.List;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A table of a database schema, with its columns as RDBMSFieldMetadata.
 */
@JsonTypeName("tablemetadata")
public class RDBMSTableMetadata extends EntityMetadata {

    /**
     * The catalog or schema name the table was listed under; its columns and keys are looked up
     * with it.
     */
    private String schema;

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /** The columns, typed raw so that callers may read them as List&lt;RDBMSFieldMetadata&gt;. */
    @SuppressWarnings("rawtypes")
    @Override
    public List getFieldMetaData() {
        return super.getFieldMetaData();
    }

    /** The same live list as getFieldMetaData. */
    public List<FieldMetadata> getFieldMetadata() {
        // The explorer clears and refills this list on each fetchDetails.
        return super.getFieldMetaData();
    }
}
