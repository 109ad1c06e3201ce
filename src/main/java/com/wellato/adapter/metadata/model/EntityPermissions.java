/*
 * Holds five independent flags for creating, reading, updating, partly updating and deleting an
 * entity's records; each starts false until its setter runs, so a new instance permits nothing.
 */
package com.wellato.adapter.metadata.model;

/**
 * What may be done with an entity's records.
 */
public class EntityPermissions {

    private boolean creatable;
    private boolean readable;
    private boolean updatable;
    /**
     * Kept apart from updatable: the code sets and reads each flag on its own, with no rule that
     * ties partial updates to full ones.
     */
    private boolean partialUpdatable;
    private boolean deletable;

    public boolean isCreatable() {
        return creatable;
    }

    public void setCreatable(boolean creatable) {
        this.creatable = creatable;
    }

    public boolean isReadable() {
        return readable;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    public boolean isPartialUpdatable() {
        return partialUpdatable;
    }

    public void setPartialUpdatable(boolean partialUpdatable) {
        this.partialUpdatable = partialUpdatable;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
}
