// Part of the Google Drive stand-in (com.google.android.gms.drive.query), which no registry serves.
// The stand-in does not search by Query, so a query holds nothing.
package com.google.android.gms.drive.query;

public class Query {

	public static class Builder {

		public Builder addFilter(Filter filter) {
			return this;
		}

		public Query build() {
			return new Query();
		}
	}
}
