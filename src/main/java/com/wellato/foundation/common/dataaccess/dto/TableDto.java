/*
 * Describes one back-end object for a data provider: its names, label, description, primary key
 * name, custom flag, create, update and delete flags, columns and child relationships. Every
 * property has a setter, while only the three operation flags and the columns can be read back.
 * The flags default to false and the two lists to null.
 */
package com.wellato.foundation.common.dataaccess.dto;

import java.util.List;

/**
 * A back-end object (table) as a data provider describes it: names, flags, columns and child relationships.
 */
public class TableDto {

    private String name;
    private String sourceEntityName;
    private String description;
    private String label;
    private String primaryKeyName;
    /**
     * Boolean flags start false, so an object reads as not createable, updateable or deleteable
     * until a provider sets these.
     */
    private boolean custom;
    private boolean createable;
    private boolean updateable;
    private boolean deleteable;
    /**
     * Null until setColumns is called; the setter keeps the caller's list itself, so later changes
     * to that list show through getColumns.
     */
    private List<ColumnDto> columns;
    /**
     * Like columns, starts null and holds the list it is given, but this class has no getter for
     * it.
     */
    private List<ChildRelationshipDto> childRelationshipList;

    public void setName(String name) {
        this.name = name;
    }

    public void setSourceEntityName(String sourceEntityName) {
        this.sourceEntityName = sourceEntityName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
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

    public boolean isDeleteable() {
        return deleteable;
    }

    public void setDeleteable(boolean deleteable) {
        this.deleteable = deleteable;
    }

    public List<ColumnDto> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnDto> columns) {
        this.columns = columns;
    }

    public void setChildRelationshipList(List<ChildRelationshipDto> childRelationshipList) {
        this.childRelationshipList = childRelationshipList;
    }
}
