/*
 * Holds two change-tracking column flags, one for a last-update timestamp and one for a
 * soft-delete flag; both start true and change only through their setters.
 */
package com.wellato.mbaas.designer.test.sync;

public class ChangeTrackingColumnsSupported {

	boolean LastUpdateTimeStamp = true;
	boolean SoftDeleteFlag = true;
	
	public boolean isLastUpdateTimeStamp() {
		return LastUpdateTimeStamp;
	}
	public void setLastUpdateTimeStamp(boolean lastUpdateTimeStamp) {
		LastUpdateTimeStamp = lastUpdateTimeStamp;
	}
	public boolean isSoftDeleteFlag() {
		return SoftDeleteFlag;
	}
	public void setSoftDeleteFlag(boolean softDeleteFlag) {
		SoftDeleteFlag = softDeleteFlag;
	}
	
	
	
}
