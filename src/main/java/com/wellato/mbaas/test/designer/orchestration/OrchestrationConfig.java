/*
 * Declares the shared getter and setter pairs for an orchestration service's settings, so
 * CompositeConfig and LoopConfig can be handled through one type. Most values are strings,
 * including the loop count and the jar, while leafId is an int and operations and the two
 * service-id collections are ArrayLists. The interface sets no defaults and makes no checks, so
 * each implementation picks its own starting values.
 */
package com.wellato.mbaas.test.designer.orchestration;

import java.util.ArrayList;

public interface OrchestrationConfig {

    public String getName();

    public void setName(String name);

    public String getType();

    public void setType(String type);

    public String getPostprocessor();

    public void setPostprocessor(String postprocessor);

    public String getPreprocessor();

    public void setPreprocessor(String preprocessor);

    public String getMaxLoopCount();

    public void setMaxLoopCount(String maxLoopCount);

    public String getInputParamSeperator();

    public void setInputParamSeperator(String inputParamSeperator);

    public String getBreakLoopParamName();

    public void setBreakLoopParamName(String breakLoopParamName);

    public String getBreakLoopParamValue();

    public void setBreakLoopParamValue(String breakLoopParamValue);

    public String getJar();

    public void setJar(String jar);

	public String getSecurity();

	public void setSecurity(String security);

    /**
     * Declared as ArrayList, not List, so implementations and callers must use that concrete type.
     */
    public ArrayList<String> getOperations();

    public void setOperations(ArrayList<String> operations);

    public int getLeafId();

    public void setLeafId(int leafId);

    public String getJarName() ;

    public void setJarName(String jarName) ;

    public String getCurrentName();

    public void setCurrentName(String currentName);

    public ArrayList<String> getIntegrationServiceIds() ;

    public void setIntegrationServiceIds(ArrayList<String>  integrationServiceIds) ;

    public ArrayList<String> getOrchestrationServiceIds();

    public void setOrchestrationServiceIds(ArrayList<String>  orchestrationServiceIds);

    /**
     * The two implementations differ here: LoopConfig returns the stored script, while
     * CompositeConfig always returns null.
     */
    public String getPreprocessorJS();

    public void setPreprocessorJS(String preprocessorJS);

    public String getPostprocessorJS();

    public void setPostprocessorJS(String postprocessorJS);

    public void setPreprocessorCustomType(String preprocessorCustomType);

    public String getPreprocessorCustomType();

}
