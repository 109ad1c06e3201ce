/*
 * Stand-in for the middleware runtime's result param (com.konylabs.middleware), which no registry
 * serves: a named string value.
 */
package com.konylabs.middleware.dataobject;

public class Param {

    private String name;
    private String value;

    public Param() {
    }

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
