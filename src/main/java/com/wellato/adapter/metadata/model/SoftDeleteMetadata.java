package com.wellato.adapter.metadata.model;

/**
 * The field that marks a record deleted, with its values for a live and a deleted record.
 */
public class SoftDeleteMetadata extends FieldMetadata {

    /**
     * Typed as Object so each value can match the field's own type, such as a boolean or a string.
     * Both stay null until set.
     */
    private Object activeValue;
    private Object inactiveValue;

    public Object getActiveValue() {
        return activeValue;
    }

    public void setActiveValue(Object activeValue) {
        this.activeValue = activeValue;
    }

    public Object getInactiveValue() {
        return inactiveValue;
    }

    public void setInactiveValue(Object inactiveValue) {
        this.inactiveValue = inactiveValue;
    }
}
