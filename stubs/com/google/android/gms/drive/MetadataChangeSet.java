// Part of the Google Drive stand-in (com.google.android.gms.drive), which no registry serves: the
// title given to a new file or folder.
package com.google.android.gms.drive;

public class MetadataChangeSet {

	public static class Builder {

		private String mTitle;

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(mTitle);
		}
	}

	private String mTitle;

	private MetadataChangeSet(String title) {
		mTitle = title;
	}

	String getTitle() {
		return mTitle;
	}
}
