// Part of the Google Drive stand-in (com.google.api.services.drive.model), which no registry
// serves: a file found by the REST list.
package com.google.api.services.drive.model;

public class File {

	private String mId;

	public File(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
}
