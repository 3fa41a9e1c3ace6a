// Part of the Google Drive stand-in (com.google.android.gms.drive.query), which no registry serves.
package com.google.android.gms.drive.query;

public class SearchableField {

	public static final SearchableField TITLE = new SearchableField();

	public static final SearchableField MIME_TYPE = new SearchableField();

	public static final SearchableField TRASHED = new SearchableField();

	private SearchableField() {
	}
}
