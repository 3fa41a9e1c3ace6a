// Part of the Google Drive stand-in (com.google.android.gms.drive.query), which no registry serves.
// The stand-in does not search by Query, so the filters are not kept.
package com.google.android.gms.drive.query;

import java.util.List;

public class Filters {

	public static Filter eq(SearchableField field, Object value) {
		return new Filter();
	}

	public static Filter and(List<Filter> filters) {
		return new Filter();
	}
}
