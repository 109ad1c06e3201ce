/*
 * Test input for a storage service: the objects to configure, their payloads, one relationship
 * configuration, names for a field update and an object rename, and separate runtime operation
 * lists for each stage the field names mention. The constructor gives every list an empty
 * ArrayList, so list getters never return null unless a setter stores null. The single-value
 * fields start as null.
 */
package com.wellato.mbaas.test.designer;

import java.util.ArrayList;
import java.util.List;

public class StorageServiceTestProperties {
   
    /**
     * Null until set; the constructor leaves it out.
     */
    private String storageRenameObject;
    private List<ObjectConfig> storageObjectsConfig;
    private List<ObjectDetails> objectPayloads;
    /**
     * Unlike the lists, this starts as null, so callers must check it before use.
     */
    private RelationshipProperties storageRelationshipConfig;
    private String fieldToBeUpdated;
    private List<RuntimeOperationsData> runtimeOperationsData;
    private List<RuntimeOperationsData> runtimeOperationsDataAfterCreationOfRelationship;
    private List<RuntimeOperationsData> runtimeOperationsDataAfterUpdationOfFields;     
    private List<RuntimeOperationsData> runtimeOperationsDataAfterDeletionOfObject;     
    private List<RuntimeOperationsData> runtimeOperationsDataAfterRenameOfObject; 
    
        
    /**
     * Gson uses a no-argument constructor when one exists, so lists missing from a JSON input keep
     * these empty instances and never end up null. An explicit JSON null still replaces them.
     */
    public StorageServiceTestProperties(){
        this.storageObjectsConfig = new ArrayList<ObjectConfig>();
        this.objectPayloads = new ArrayList<ObjectDetails>();
        this.runtimeOperationsData = new ArrayList<RuntimeOperationsData>();
        this.runtimeOperationsDataAfterCreationOfRelationship = new ArrayList<RuntimeOperationsData>();
        this.runtimeOperationsDataAfterUpdationOfFields = new ArrayList<RuntimeOperationsData>();
        this.runtimeOperationsDataAfterDeletionOfObject = new ArrayList<RuntimeOperationsData>();
        this.runtimeOperationsDataAfterRenameOfObject = new ArrayList<RuntimeOperationsData>();
    }
    
    public String getStorageRenameObject(){
        return storageRenameObject;
    }
    public void setStorageRenameObject(String storageRenameObject){
        this.storageRenameObject = storageRenameObject;
    }
  
    /**
     * Returns the live list rather than a copy, so items a caller adds are stored in this object.
     */
    public List<ObjectConfig> getStorageObjectsConfig(){
        return storageObjectsConfig;
    }
    /**
     * Keeps the passed list itself without copying it, so the caller and this object then share
     * it.
     */
    public void setStorageObjectsConfig(List<ObjectConfig> storageObjectsConfig){
        this.storageObjectsConfig = storageObjectsConfig;
    }
   
    public List<ObjectDetails> getObjectPayloads(){
        return objectPayloads;
    }
    public void setObjectPayloads(List<ObjectDetails> objectPayloads){
        this.objectPayloads = objectPayloads;
    }
   
    public RelationshipProperties getStorageRelationshipConfig(){
        return storageRelationshipConfig;
    }
    public void setStorageRelationshipConfig(RelationshipProperties storageRelationshipConfig){
        this.storageRelationshipConfig = storageRelationshipConfig;
    }
   
    public String getFieldToBeUpdated(){
        return fieldToBeUpdated;
    }
    public void setFieldToBeUpdated(String fieldToBeUpdated){
        this.fieldToBeUpdated = fieldToBeUpdated;
    }    
   
    /**
     * Like the other list getters, this hands out the stored instance, so a test can fill it step
     * by step.
     */
    public List<RuntimeOperationsData> getRuntimeOperationsData(){
        return runtimeOperationsData;
    }
    public void setRuntimeOperationsData(List<RuntimeOperationsData> runtimeOperationsData){
        this.runtimeOperationsData = runtimeOperationsData;
    }    
    
    /**
     * This list and the three after it start empty and are kept apart from runtimeOperationsData,
     * so the entries for each stage never mix.
     */
    public List<RuntimeOperationsData> getRuntimeOperationsDataAfterCreationOfRelationship(){
        return runtimeOperationsDataAfterCreationOfRelationship;
    }
    public void setRuntimeOperationsDataAfterCreationOfRelationship(List<RuntimeOperationsData> runtimeOperationsDataAfterCreationOfRelationship){
        this.runtimeOperationsDataAfterCreationOfRelationship = runtimeOperationsDataAfterCreationOfRelationship;
    } 
   
    public List<RuntimeOperationsData> getRuntimeOperationsDataAfterUpdationOfFields(){
        return runtimeOperationsDataAfterUpdationOfFields;
    }
    public void setRuntimeOperationsDataAfterUpdationOfFields(List<RuntimeOperationsData> runtimeOperationsDataAfterUpdationOfFields){
        this.runtimeOperationsDataAfterUpdationOfFields = runtimeOperationsDataAfterUpdationOfFields;
    }
    
    public List<RuntimeOperationsData> getRuntimeOperationsDataAfterDeletionOfObject(){
        return runtimeOperationsDataAfterDeletionOfObject;
    }
    public void setRuntimeOperationsDataAfterDeletionOfObject(List<RuntimeOperationsData> runtimeOperationsDataAfterDeletionOfObject){
        this.runtimeOperationsDataAfterDeletionOfObject = runtimeOperationsDataAfterDeletionOfObject;
    }  
   
    public List<RuntimeOperationsData> getRuntimeOperationsDataAfterRenameOfObject(){
        return runtimeOperationsDataAfterRenameOfObject;
    }
    /**
     * Replaces the reference outright; passing null makes the getter return null from then on.
     */
    public void setRuntimeOperationsDataAfterRenameOfObject(List<RuntimeOperationsData> runtimeOperationsDataAfterRenameOfObject){
        this.runtimeOperationsDataAfterRenameOfObject = runtimeOperationsDataAfterRenameOfObject;
    }  
}
