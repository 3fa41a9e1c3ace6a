// Part of the Google Drive stand-in (com.google.android.gms.drive), which no registry serves: the
// id of an entry in the local store.
package com.google.android.gms.drive;

public class DriveId {

	private String mResourceId;

	DriveId(String resourceId) {
		mResourceId = resourceId;
	}

	public String getResourceId() {
		return mResourceId;
	}
}
