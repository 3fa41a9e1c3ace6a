/*
 * Names the provider's authority, the uri of each table and of each query-only view, and the
 * column constants. Their getName gives the SQL column names that PBProvider creates.
 */
package com.zentedex.budgettracker.provider;

import android.net.Uri;

/**
 * Uris and column names of the PBProvider tables.
 */
public class PBContent {

	/**
	 * PBProvider registers every path below under this authority, so a uri built with another
	 * authority gets no match.
	 */
	public static final String AUTHORITY = "com.zentedex.budgettracker.provider.PBProvider";

	private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	/** ContentResolver.call method that makes PBProvider reopen its database file, e.g. after a restore. */
	public static final String METHOD_REOPEN = "reopen";

	// Query-only uris: the whole SQL statement is passed as the selection.
	public static final Uri BY_CATEGORY_REPORT_FOR_BUDGET_URI = Uri.withAppendedPath(BASE_URI, "by_category_report_for_budget");
	public static final Uri ALL_RECURRING_TRANSACTIONS_FOR_BUDGET_URI = Uri.withAppendedPath(BASE_URI, "all_recurring_transactions_for_budget");
	public static final Uri ALL_TRANSACTIONS_FOR_BUDGET_URI = Uri.withAppendedPath(BASE_URI, "all_transactions_for_budget");
	public static final Uri CSV_EXPORT_URI = Uri.withAppendedPath(BASE_URI, "csv_export");
	public static final Uri RECURRING_CSV_EXPORT_URI = Uri.withAppendedPath(BASE_URI, "recurring_csv_export");
	/**
	 * PBProvider maps all six of these to one match code and runs the selection as raw SQL, so
	 * their projection and sort order are ignored.
	 */
	public static final Uri COUNT_BUDGET_WITH_ID_URI = Uri.withAppendedPath(BASE_URI, "count_budget_with_id");

	public static class Dbbudgets {
		public static final String TABLE_NAME = "budgets";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

		public enum Columns implements ColumnMetadata {
			ID, NAME, DESCRIPTION, TYPE, DATE_START, DATE_END, CURRENCY, INITIAL_BALANCE, TRAILING_ZEROES;

			@Override
			public String getName() {
				// nameOf gives "_id" for ID and the lower-cased constant name otherwise, so
				// INITIAL_BALANCE becomes "initial_balance", matching the budgets table's columns.
				return ColumnMetadata.nameOf(this);
			}
		}
	}

	/** Categories. */
	public static class Dbaccounts {
		public static final String TABLE_NAME = "accounts";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

		public enum Columns implements ColumnMetadata {
			ID, NAME, TYPE, PRIORITY, DESCRIPTION;

			@Override
			public String getName() {
				return ColumnMetadata.nameOf(this);
			}
		}
	}

	public static class Dbtransactions {
		public static final String TABLE_NAME = "transactions";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

		public enum Columns implements ColumnMetadata {
			ID, BUDGET_ID, TYPE, ACCOUNT_ID, VALUE,
			DESCRIPTION, DATE;

			@Override
			public String getName() {
				return ColumnMetadata.nameOf(this);
			}
		}
	}

	/** Recurring transactions. Type and account_id share their names with Dbtransactions. */
	public static class Dbrecurrent {
		public static final String TABLE_NAME = "recurrent";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

		public enum Columns implements ColumnMetadata {
			ID, BUDGET_ID, TYPE, ACCOUNT_ID, VALUE,
			DESCRIPTION, DATE_START, DATE_END,
			/**
			 * MANUAL_PARENT_ID defaults to 0 in the schema when an insert leaves it out.
			 */
			REPEAT_TYPE, MANUAL_PARENT_ID;

			@Override
			public String getName() {
				return ColumnMetadata.nameOf(this);
			}
		}
	}
}
