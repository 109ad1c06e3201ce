/*
 * Holds the settings of a looping orchestration service as a plain mutable bean implementing
 * OrchestrationConfig; each getter returns its field and each setter overwrites it with no
 * validation. Unlike CompositeConfig, it defaults type to looping and keeps the preprocessor
 * script that setPreprocessorJS is given. It adds two loop settings outside the interface: whether
 * the client may supply the loop count, and a client maximum. Callers reach these only by holding
 * a LoopConfig rather than an OrchestrationConfig. The methods carry no @Override, yet they still
 * implement the interface methods that share their signatures.
 */
package com.wellato.mbaas.test.designer.orchestration;

import java.util.ArrayList;

public class LoopConfig implements OrchestrationConfig {

    private String name;
    /**
     * Defaults to looping, so a fresh instance reports itself as a loop without a setType call;
     * setType can still change it.
     */
    private String type="looping";

    private String postprocessor ="";
    private String preprocessor="";
    /**
     * Kept as text and left null until set, while most of the other string settings start as empty
     * strings.
     */
    private String maxLoopCount;
    private String inputParamSeperator="";
    private String breakLoopParamName = "";
    private String breakLoopParamValue = "";
    /**
     * True by default, so a new loop accepts a count from the client until this is turned off.
     */
    private boolean allowLoopCountFromClient = true;
    /**
     * Empty string until set, and stored as text like maxLoopCount.
     */
    private String maxLoopCountFromClient = "";
    private String preprocessorJS="";
    private String postprocessorJS="";
    private String preprocessorCustomType="java";
    private String jar="-1";
	private String security = "authorized_app_user";
    /**
     * The list fields start empty; getters hand back the live list, and setters keep the caller's
     * list rather than copying it.
     */
    private ArrayList<String> operations = new ArrayList<String>();
    private int leafId=0;
    private String jarName;
    private String currentName;
    private ArrayList<String> integrationServiceIds = new ArrayList<String>();
    private ArrayList<String> orchestrationServiceIds = new ArrayList<String>();


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPostprocessor() {
        return postprocessor;
    }

    public void setPostprocessor(String postprocessor) {
        this.postprocessor = postprocessor;
    }

    public String getPreprocessor() {
        return preprocessor;
    }

    public void setPreprocessor(String preprocessor) {
        this.preprocessor = preprocessor;
    }

    public String getMaxLoopCount() {
        return maxLoopCount;
    }

    public void setMaxLoopCount(String maxLoopCount) {
        this.maxLoopCount = maxLoopCount;
    }

    public String getInputParamSeperator() {
        return inputParamSeperator;
    }

    public void setInputParamSeperator(String inputParamSeperator) {
        this.inputParamSeperator = inputParamSeperator;
    }

    public String getBreakLoopParamName() {
        return breakLoopParamName;
    }

    public void setBreakLoopParamName(String breakLoopParamName) {
        this.breakLoopParamName = breakLoopParamName;
    }

    public String getBreakLoopParamValue() {
        return breakLoopParamValue;
    }

    public void setBreakLoopParamValue(String breakLoopParamValue) {
        this.breakLoopParamValue = breakLoopParamValue;
    }

    public String getJar() {
        return jar;
    }

    public void setJar(String jar) {
        this.jar = jar;
    }

	public String getSecurity() {
        return security;
    }

	public void setSecurity(String security) {
        this.security = security;
    }

    public ArrayList<String> getOperations() {
        return operations;
    }

    public void setOperations(ArrayList<String> operations) {
        this.operations = operations;
    }

    public int getLeafId() {
        return leafId;
    }

    public void setLeafId(int leafId) {
        this.leafId = leafId;
    }

    public String getJarName() {
        return jarName;
    }

    public void setJarName(String jarName) {
        this.jarName = jarName;
    }

    public String getCurrentName() {
        return currentName;
    }

    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public ArrayList<String> getIntegrationServiceIds() {
        return integrationServiceIds;
    }

    public void setIntegrationServiceIds(ArrayList<String> integrationServiceIds) {
        this.integrationServiceIds = integrationServiceIds;
    }

    public ArrayList<String> getOrchestrationServiceIds() {
        return orchestrationServiceIds;
    }

    public void setOrchestrationServiceIds(ArrayList<String> orchestrationServiceIds) {
        this.orchestrationServiceIds = orchestrationServiceIds;
    }

    /**
     * Returns what setPreprocessorJS stored, starting as an empty string; CompositeConfig returns
     * null here instead.
     */
    public String getPreprocessorJS() {
        return preprocessorJS;
    }

    public void setPreprocessorJS(String preprocessorJS) {
        this.preprocessorJS = preprocessorJS;
    }
    public String getPostprocessorJS() {
        return postprocessorJS;
    }

    public void setPostprocessorJS(String postprocessorJS) {
        this.postprocessorJS = postprocessorJS;
    }

    public String getPreprocessorCustomType() {
        return preprocessorCustomType;
    }

    public void setPreprocessorCustomType(String preprocessorCustomType) {
        this.preprocessorCustomType = preprocessorCustomType;
    }

    public boolean isAllowLoopCountFromClient() {
        return allowLoopCountFromClient;
    }

    public void setAllowLoopCountFromClient(boolean allowLoopCountFromClient) {
        this.allowLoopCountFromClient = allowLoopCountFromClient;
    }

    public String getMaxLoopCountFromClient() {
        return maxLoopCountFromClient;
    }

    public void setMaxLoopCountFromClient(String maxLoopCountFromClient) {
        this.maxLoopCountFromClient = maxLoopCountFromClient;
    }

}
