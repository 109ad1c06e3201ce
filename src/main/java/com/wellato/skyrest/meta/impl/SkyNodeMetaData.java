package com.wellato.skyrest.meta.impl;

import com.wellato.adapter.metadata.model.Metadata;

/**
 * A library or a data object of the gateway, with the path under the instance URL that lists its
 * children.
 */
public class SkyNodeMetaData extends Metadata {

    /**
     * Null until set; nothing in this class gives it a default or checks its form.
     */
    private String childrenPath;

    public String getChildrenPath() {
        return childrenPath;
    }

    public void setChildrenPath(String childrenPath) {
        this.childrenPath = childrenPath;
    }
}
