package com.wellato.mbaas.test.designer;

/**
* Properties class Represents the custom data adapter info elements in the Test
* configuration File
* 
* 
*/
public class CustomDataAdapterInfoTestProperties {
    
    /**
     * All four values are plain strings with no path resolution; null until set by the
     * configuration loader.
     */
    private String adapterName;
    private String adapterPath;
    private String adapterMetaFile;
    private String adapterMetaFilePath;

    

    
    

    /**
    * @return the adapterName
    */
    public String getAdapterName() {
        // Plain accessor; returns whatever was last set, including null.
        return adapterName;
    }
    /**
    * @param adapterName the adapterName to set
    */
    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }
    /**
    * @return the adapterPath
    */
    public String getAdapterPath() {
        return adapterPath;
    }
    /**
    * @param adapterPath the adapterPath to set
    */
    public void setAdapterPath(String adapterPath) {
        this.adapterPath = adapterPath;
    }
    /**
    * @return the adapterMetaFile
    */
    public String getAdapterMetaFile() {
        return adapterMetaFile;
    }
    /**
    * @param adapterMetaFile the adapterMetaFile to set
    */
    public void setAdapterMetaFile(String adapterMetaFile) {
        this.adapterMetaFile = adapterMetaFile;
    }
    /**
    * @return the adapterMetaFilePath
    */
    public String getAdapterMetaFilePath() {
        return adapterMetaFilePath;
    }
    /**
    * @param adapterMetaFilePath the adapterMetaFilePath to set
    */
    public void setAdapterMetaFilePath(String adapterMetaFilePath) {
        this.adapterMetaFilePath = adapterMetaFilePath;
    }

}
