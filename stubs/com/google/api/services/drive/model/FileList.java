// Part of the Google Drive stand-in (com.google.api.services.drive.model), which no registry
// serves: the files the REST list found.
package com.google.api.services.drive.model;

import java.util.List;

public class FileList {

	private List<File> mItems;

	public FileList(List<File> items) {
		mItems = items;
	}

	public List<File> getItems() {
		return mItems;
	}
}
