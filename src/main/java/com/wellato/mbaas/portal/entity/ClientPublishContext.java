package com.wellato.mbaas.portal.entity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Maintains the context for publishing client assets across platforms.
 */
public class ClientPublishContext {

    private String            emmAppId;
    private Map<String, ClientAssetInfo>  clientAssetMap;
    private String[]          platformNames;
    private String[]          platformIds;
    private int               numberOfPlatforms;
    private int               currentPlatformIndex;
    private Boolean            previewMode = Boolean.FALSE;
    /**
     * Package-visible; set through the four-argument constructor or the setters and null
     * otherwise.
     */
    List<ClientTargetInfo>  targetUsers ;
    List<ClientTargetInfo>  targetGroups;
 
    /**
     * Constructor.
     *
     * @param clientAssetMap a map of target platforms (android, ios etc) to their asset info
     */
    public ClientPublishContext(Map<String, ClientAssetInfo> clientAssetMap) {
        // Platform names are sorted so iteration order is alphabetical and repeatable, whatever
        // the map's order.
        this.clientAssetMap     = clientAssetMap;
        this.platformNames      = clientAssetMap.keySet().toArray(new String[0]);
        Arrays.sort(this.platformNames);
        this.numberOfPlatforms  = clientAssetMap.size();
        // One id slot per platform, in the same sorted order as platformNames.
        this.platformIds        = new String[this.numberOfPlatforms];
        this.currentPlatformIndex = 0;
        this.emmAppId = null;
    }
    
    /**
     * Constructor.
     *
     * @param clientAssetMap a map of target platforms (android, ios etc) to their asset info
     */
    public ClientPublishContext(Map<String, ClientAssetInfo> clientAssetMap, Boolean previewMode, List<ClientTargetInfo> targetUsers, 	List<ClientTargetInfo> targetGroups) {
        this(clientAssetMap);
        // A null previewMode passed here replaces the default FALSE.
        this.previewMode    = previewMode;
        this.targetGroups  	= targetGroups;
        this.targetUsers 	= targetUsers;
    }
    
    /**
     * Unlike getCurrentPlatformName, does no bounds check; after next() moves past the last
     * platform this throws ArrayIndexOutOfBoundsException.
     */
    public ClientAssetInfo getCurrentClientAssetInfo() {
        String platformKey = this.platformNames[this.currentPlatformIndex];
        return this.clientAssetMap.get(platformKey);
    }

    public int getCurrentPlatformIndex() {
        return currentPlatformIndex;
    }
    
    public String getCurrentPlatformName() {
        // Returns null once the index has moved past the last platform, as next() allows.
        if(this.currentPlatformIndex > (this.numberOfPlatforms -1)) {
            return null;
        }
        return this.platformNames[currentPlatformIndex];
    }

    /**
     * With an empty map this compares against -1 and is never true.
     */
    public boolean isLastPlatformToBeProcessed() {
        return (currentPlatformIndex == numberOfPlatforms - 1);
    }
    
    public boolean isCurrentPlatformToBeDeleted() {
        String currentPlatformName = this.getCurrentPlatformName();
        if(currentPlatformName==null) {
            return false;
        }
        // Assumes every listed platform has a non-null entry in the map.
        return this.clientAssetMap.get(currentPlatformName).isDelete();
    }
    
    public boolean isNextPlatformToBeDeleted() {
        String nextPlatformName = this.getNextPlatformName();
        if(nextPlatformName==null) {
            return false;
        }
        return this.clientAssetMap.get(nextPlatformName).isDelete();
    }
    
    public String getNextPlatformName() {
        int nextPlatformIndex = this.currentPlatformIndex + 1;
        if(nextPlatformIndex > (this.numberOfPlatforms -1)) {
            return null;
        }
        return this.platformNames[nextPlatformIndex];
    }
    
    /**
     * Method to return the next valid platform name after wrappping around.
     * We look for a platform which is not due to be deleted.
     * If no valid platform name is found before the last one, the last platform is returned.
     * @return the next platform name
     */
    public String getNextWrappedPlatformName() {
        int nextPlatformIndex = 0;
        // At or past the last platform, wraps to index 0; the current position stays, since the
        // step after the last platform's wrap is the end.
        if(this.currentPlatformIndex >= this.numberOfPlatforms -1) {
            nextPlatformIndex = 0;
        }
        else {
            nextPlatformIndex = this.currentPlatformIndex + 1;
        }
        
        // Skips platforms marked for delete but never moves past the last index; with three
        // platforms it stops at index 2 even if that one is also to be deleted.
        while(nextPlatformIndex <= (this.numberOfPlatforms -1 -1) 
                && this.platformNames[nextPlatformIndex]!=null 
                && this.clientAssetMap.get(platformNames[nextPlatformIndex]).isDelete()) {
            nextPlatformIndex++;
        }
        // With an empty map, index 0 does not exist and this throws.
        return this.platformNames[nextPlatformIndex];
    }

    public String getCurrentPlatformId() {
        return this.platformIds[this.currentPlatformIndex];
    }
    
    /**
     * Stores the id in the slot of the current platform; fails once the index is past the last
     * platform.
     */
    public void setCurrentPlatformId(String platformId) {
        this.platformIds[this.currentPlatformIndex] = platformId;
    }

    public String getEmmAppId() {
        return emmAppId;
    }

    public void setEmmAppId(String emmAppId) {
        this.emmAppId = emmAppId;
    }

    public int getNumberOfPlatforms() {
        return this.numberOfPlatforms;
    }
    
    public void next() {
        // Lets the index reach numberOfPlatforms, one past the end, which the name getters report
        // as null; it never goes further.
        if (this.currentPlatformIndex < this.platformNames.length) {
            this.currentPlatformIndex++;
        }
    }

    public void reset() {
        this.currentPlatformIndex = 0;
    }

	public Boolean isPreviewMode() {
		return previewMode;
	}

	public void setPreviewMode(Boolean previewMode) {
		this.previewMode = previewMode;
	}

	public List<ClientTargetInfo> getTargetUsers() {
		return targetUsers;
	}

	public void setTargetUsers(List<ClientTargetInfo> targetUsers) {
		this.targetUsers = targetUsers;
	}

	
	public List<ClientTargetInfo> getTargetGroups() {
		return targetGroups;
	}

	public void setTargetGroups(List<ClientTargetInfo> targetGroups) {
		this.targetGroups = targetGroups;
	}
	

}
