package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.metadata.model.FieldMetadata;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A column of a table, with its java.sql.Types code, its lower-case database type name and whether it
 * is part of the primary key.
 */
@JsonTypeName("fieldmetadata")
public class RDBMSFieldMetadata extends FieldMetadata {

    /**
     * Set from getPrimaryKeys; key columns are marked as not updatable.
     */
    private boolean primaryKey;
    /**
     * A java.sql.Types code such as Types.INTEGER; the field's FieldType is derived from it.
     */
    private int jdbcType;
    /**
     * Stored lower-cased by RDBMSMetadataExplorer, for example "varchar".
     */
    private String jdbcTypeName;

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    public void setJdbcType(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    public String getJdbcTypeName() {
        return jdbcTypeName;
    }

    public void setJdbcTypeName(String jdbcTypeName) {
        this.jdbcTypeName = jdbcTypeName;
    }
}
