/*
 * Holds a test name and description that are fixed at construction, with getters and no setters.
 */
package com.wellato.mbaas.test.helper;

public class CustomTestName {

    private String testName = null;
    private String testDescription = null;

    public CustomTestName(String name, String description) {
        testName = name;
        testDescription = description;
    }

    public String getTestName() {
        return testName;
    }

    public String getTestDescription() {
        return testDescription;
    }
}
