/*
 * Bean holding a single requireObject string, read and written through its getter and setter.
 */
package com.wellato.mbaas.test.designer;

public class Metadata {
    private String requireObject;

    public String getRequireObject() {
        return requireObject;
    }

    public void setRequireObject(String requireObject) {
        this.requireObject = requireObject;
    }
}
