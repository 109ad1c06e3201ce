/*
 * Holds the settings of a composite orchestration service as a plain mutable bean behind
 * OrchestrationConfig, so callers can read and write it through the interface alone. Every getter
 * returns its stored field as is, and every setter overwrites that field with no checks, so there
 * is no required call order. The one exception is the preprocessor script: getPreprocessorJS
 * always returns null and setPreprocessorJS stores nothing. String fields with an initializer
 * start with that default, while name, type, maxLoopCount, jarName and currentName start as null.
 */
package com.wellato.mbaas.test.designer.orchestration;

import java.util.ArrayList;

public class CompositeConfig implements OrchestrationConfig{

    private String name;
    /**
     * There is no default here, unlike LoopConfig, which starts with looping, so this stays null
     * until setType is called.
     */
    private String type;
    private String postprocessor ="";
    private String preprocessor = "";
    private String maxLoopCount;
    private String inputParamSeperator="";
    private String breakLoopParamName = "";
    private String breakLoopParamValue = "";
    private String postprocessorJS="";
    /**
     * Starts as java, so a config that is never given a custom type reports java.
     */
    private String  preprocessorCustomType = "java";
    /**
     * Starts as the string -1 until setJar stores another value; it is held as text, not as a
     * number.
     */
    private String jar = "-1";
	private String security = "authorized_app_user";
    /**
     * The three list fields start as empty lists, so their getters return null only if a setter
     * was passed null.
     */
    private ArrayList<String> operations = new ArrayList<String>();
    /**
     * Stays 0 until setLeafId is called.
     */
    private int leafId = 0;
    private String jarName;
    private String currentName;
    private ArrayList<String> integrationServiceIds = new ArrayList<String>();
    private ArrayList<String> orchestrationServiceIds = new ArrayList<String>();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getPostprocessor() {
        return postprocessor;
    }

    @Override
    public void setPostprocessor(String postprocessor) {
        this.postprocessor = postprocessor;
    }

    @Override
    public String getJar() {
        return jar;
    }

    @Override
    public void setJar(String jar) {
        this.jar = jar;
    }

	@Override
    public String getSecurity() {
        return security;
    }

	@Override
    public void setSecurity(String security) {
        this.security = security;
    }

    @Override
    public ArrayList<String> getOperations() {
        // Returns the live list, not a copy, so adding to the result changes this config.
        return operations;
    }

    @Override
    public void setOperations(ArrayList<String> operations) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.operations = operations;
    }

    @Override
    public String getPreprocessor() {
        return preprocessor;
    }

    @Override
    public void setPreprocessor(String preprocessor) {
        this.preprocessor = preprocessor;
    }

    @Override
    public String getMaxLoopCount() {
        return maxLoopCount;
    }

    @Override
    public void setMaxLoopCount(String maxLoopCount) {
        this.maxLoopCount = maxLoopCount;
    }

    @Override
    public String getInputParamSeperator() {
        return inputParamSeperator;
    }

    @Override
    public void setInputParamSeperator(String inputParamSeperator) {
        this.inputParamSeperator = inputParamSeperator;
    }

    @Override
    public String getBreakLoopParamName() {
        return breakLoopParamName;
    }

    @Override
    public void setBreakLoopParamName(String breakLoopParamName) {
        this.breakLoopParamName = breakLoopParamName;
    }

    @Override
    public String getBreakLoopParamValue() {
        return breakLoopParamValue;
    }

    @Override
    public void setBreakLoopParamValue(String breakLoopParamValue) {
        this.breakLoopParamValue = breakLoopParamValue;
    }

    @Override
    public String getPostprocessorJS() {
        return postprocessorJS;
    }

    @Override
    public void setPostprocessorJS(String postprocessorJS) {
        this.postprocessorJS = postprocessorJS;
    }

    /**
     * Returns null whatever was passed to setPreprocessorJS.
     */
    @Override
    public String getPreprocessorJS() {
        return null;
    }

    @Override
    public void setPreprocessorJS(String preprocessorJS) {
        //This is for orchestration, for composite, this not used
    }

    @Override
    public String getPreprocessorCustomType() {
        return preprocessorCustomType;
    }

    @Override
    public void setPreprocessorCustomType(String preprocessorCustomType) {
        this.preprocessorCustomType = preprocessorCustomType;
    }

    @Override
    public int getLeafId() {
        return leafId;
    }

    @Override
    public void setLeafId(int leafId) {
        this.leafId = leafId;
    }

    @Override
    public String getJarName() {
        return jarName;
    }

    @Override
    public void setJarName(String jarName) {
        this.jarName = jarName;
    }

    @Override
    public String getCurrentName() {
        return currentName;
    }

    @Override
    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    @Override
    public ArrayList<String> getIntegrationServiceIds() {
        return integrationServiceIds;
    }

    @Override
    public void setIntegrationServiceIds(ArrayList<String> integrationServiceIds) {
        this.integrationServiceIds = integrationServiceIds;
    }

    @Override
    public ArrayList<String> getOrchestrationServiceIds() {
        return orchestrationServiceIds;
    }

    @Override
    public void setOrchestrationServiceIds(ArrayList<String> orchestrationServiceIds) {
        this.orchestrationServiceIds = orchestrationServiceIds;
    }

}
