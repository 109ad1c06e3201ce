/*
 * Describes one field of a back-end object for a data provider. Every property has a setter, but
 * only the name, datatype, createable and updateable have getters. Each flag is false until a
 * provider sets it, so a column that is never marked reads as neither createable nor updateable.
 */
package com.wellato.foundation.common.dataaccess.dto;

/**
 * A field (column) of a back-end object as a data provider describes it.
 */
public class ColumnDto {

    private String name;
    private String sourceFieldName;
    private String description;
    private String datatype;
    /**
     * All the boolean flags default to false, so a provider must set each flag that applies to the
     * column.
     */
    private boolean primaryKey;
    private boolean nameField;
    private boolean metadata;
    private boolean hasIndex;
    private boolean unique;
    private boolean nullable;
    /**
     * Createable and updateable are the only flags readable here; the other flags can be written
     * but have no getter in this class.
     */
    private boolean createable;
    private boolean updateable;
    private String table;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSourceFieldName(String sourceFieldName) {
        this.sourceFieldName = sourceFieldName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setNameField(boolean nameField) {
        this.nameField = nameField;
    }

    public void setMetadata(boolean metadata) {
        this.metadata = metadata;
    }

    public void setHasIndex(boolean hasIndex) {
        this.hasIndex = hasIndex;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isCreateable() {
        return createable;
    }

    public void setCreateable(boolean createable) {
        this.createable = createable;
    }

    public boolean isUpdateable() {
        return updateable;
    }

    public void setUpdateable(boolean updateable) {
        this.updateable = updateable;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
