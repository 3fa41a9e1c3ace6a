/*
 * Stores budgets, categories, transactions and recurring transactions in one SQLite file and
 * serves them by uri. A UriMatcher turns each table uri into an index into TABLES and URIS, and
 * each query-only uri into RAW_QUERY. Writes to a table notify that table's uri and the joined
 * transaction list. The database is opened lazily through a helper that call can replace. Both
 * paths synchronize on the provider, so a reopen never interleaves with getting the database.
 */
package com.zentedex.budgettracker.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import com.zentedex.budgettracker.util.Log;

/**
 * Provider of the four tables. The query-only uris of PBContent run the SQL statement passed as
 * the selection.
 */
public class PBProvider extends ContentProvider {
	private static final String TAG = "PBProvider";

	/**
	 * Must name the same file that DbFileDialog's backups and restores read and replace through
	 * DB_FILE.
	 */
	private static final String DATABASE_NAME = "budgettracker.db";
	private static final int DATABASE_VERSION = 1;

	/** Match codes below this are indexes into TABLES and URIS; the rest are raw SQL queries. */
	private static final int RAW_QUERY = 100;
	/**
	 * TABLES and URIS are parallel: index 0 is budgets, 1 accounts, 2 transactions and 3
	 * recurrent, and the matcher codes are these indexes.
	 */
	private static final String[] TABLES = { PBContent.Dbbudgets.TABLE_NAME, PBContent.Dbaccounts.TABLE_NAME,
			PBContent.Dbtransactions.TABLE_NAME, PBContent.Dbrecurrent.TABLE_NAME };
	private static final Uri[] URIS = { PBContent.Dbbudgets.CONTENT_URI, PBContent.Dbaccounts.CONTENT_URI,
			PBContent.Dbtransactions.CONTENT_URI, PBContent.Dbrecurrent.CONTENT_URI };
	private static final Uri[] RAW_QUERY_URIS = { PBContent.BY_CATEGORY_REPORT_FOR_BUDGET_URI,
			PBContent.ALL_RECURRING_TRANSACTIONS_FOR_BUDGET_URI, PBContent.ALL_TRANSACTIONS_FOR_BUDGET_URI,
			PBContent.CSV_EXPORT_URI, PBContent.RECURRING_CSV_EXPORT_URI, PBContent.COUNT_BUDGET_WITH_ID_URI };

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < URIS.length; i++) {
			// getPath() starts with a slash, which UriMatcher paths leave out, so "/budgets"
			// becomes "budgets".
			sUriMatcher.addURI(PBContent.AUTHORITY, URIS[i].getPath().substring(1), i);
		}
		for (Uri uri : RAW_QUERY_URIS) {
			// Every query-only uri shares RAW_QUERY, as they differ only in the SQL passed with
			// them.
			sUriMatcher.addURI(PBContent.AUTHORITY, uri.getPath().substring(1), RAW_QUERY);
		}
	}

	private DatabaseHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			// Backups copy the database file alone, so no write-ahead log may hold data beside it.
			setWriteAheadLoggingEnabled(false);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Ids are AUTOINCREMENT, so SQLite never hands out a deleted row's id again.
			db.execSQL("CREATE TABLE budgets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
					+ "description TEXT NOT NULL DEFAULT '', type INTEGER NOT NULL DEFAULT 0, "
					+ "date_start INTEGER NOT NULL DEFAULT 0, date_end INTEGER NOT NULL DEFAULT 0, "
					+ "currency TEXT NOT NULL DEFAULT 'default', initial_balance REAL NOT NULL DEFAULT 0, "
					+ "trailing_zeroes INTEGER NOT NULL DEFAULT 1)");
			db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
					+ "type INTEGER NOT NULL, priority INTEGER NOT NULL DEFAULT 0, description TEXT NOT NULL DEFAULT '')");
			db.execSQL("CREATE TABLE transactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, budget_id INTEGER NOT NULL, "
					+ "type INTEGER NOT NULL, account_id INTEGER NOT NULL, value REAL NOT NULL, "
					+ "description TEXT NOT NULL DEFAULT '', date INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE recurrent (_id INTEGER PRIMARY KEY AUTOINCREMENT, budget_id INTEGER NOT NULL, "
					+ "type INTEGER NOT NULL, account_id INTEGER NOT NULL, value REAL NOT NULL, "
					+ "description TEXT NOT NULL DEFAULT '', date_start INTEGER NOT NULL, date_end INTEGER NOT NULL, "
					+ "repeat_type INTEGER NOT NULL, manual_parent_id INTEGER NOT NULL DEFAULT 0)");
			// A budget's or a category's transactions and recurring transactions go with it.
			db.execSQL("CREATE TRIGGER budgets_delete AFTER DELETE ON budgets BEGIN "
					+ "DELETE FROM transactions WHERE budget_id = OLD._id; DELETE FROM recurrent WHERE budget_id = OLD._id; END");
			db.execSQL("CREATE TRIGGER accounts_delete AFTER DELETE ON accounts BEGIN "
					+ "DELETE FROM transactions WHERE account_id = OLD._id; DELETE FROM recurrent WHERE account_id = OLD._id; END");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// Only creates the helper; the file is opened on the first getDatabase call.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	private synchronized SQLiteDatabase getDatabase() {
		// Opens or creates the file on first use, and later calls return the same open database
		// until call closes the helper.
		return mHelper.getWritableDatabase();
	}

	/** Index into TABLES, or RAW_QUERY; throws for any other uri. */
	private static int match(Uri uri) {
		int match = sUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			// An unknown uri stops here, so it never reaches an index into TABLES or URIS.
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return match;
	}

	/** Tells the observers of the table and of the joined transaction list. */
	private void notifyChange(int table) {
		getContext().getContentResolver().notifyChange(URIS[table], null);
		// Of the query-only uris, only this one is notified by writes here.
		getContext().getContentResolver().notifyChange(PBContent.ALL_TRANSACTIONS_FOR_BUDGET_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.d(TAG, "query() " + uri);
		int match = match(uri);
		Cursor c;
		if (match == RAW_QUERY) {
			// selection holds the whole statement and selectionArgs its ? values; projection and
			// sortOrder are unused on this path.
			c = getDatabase().rawQuery(selection, selectionArgs);
		} else {
			c = getDatabase().query(TABLES[match], projection, selection, selectionArgs, null, null, sortOrder);
		}
		// Cursors watch the uri they were queried with, so a table cursor reloads on
		// notifyChange(table) and a raw cursor on a notify of its own uri.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int table = match(uri);
		if (table == RAW_QUERY) {
			throw new IllegalArgumentException("Query-only uri " + uri);
		}
		long id = getDatabase().insert(TABLES[table], null, values);
		// A failed insert returns null and notifies nobody.
		if (id == -1) {
			return null;
		}
		notifyChange(table);
		return ContentUris.withAppendedId(URIS[table], id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int table = match(uri);
		if (table == RAW_QUERY) {
			throw new IllegalArgumentException("Query-only uri " + uri);
		}
		int count = getDatabase().update(TABLES[table], values, selection, selectionArgs);
		// Notifies even when count is 0.
		notifyChange(table);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int table = match(uri);
		if (table == RAW_QUERY) {
			throw new IllegalArgumentException("Query-only uri " + uri);
		}
		// Rows removed by the budgets and accounts triggers are not counted, so deleting a budget
		// with 5 transactions returns 1.
		int count = getDatabase().delete(TABLES[table], selection, selectionArgs);
		notifyChange(table);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * PBContent.METHOD_REOPEN closes the database and opens the file again, so a file copied over
	 * it by a restore is read from then on.
	 */
	@Override
	public synchronized Bundle call(String method, String arg, Bundle extras) {
		if (PBContent.METHOD_REOPEN.equals(method)) {
			// Closing the helper closes its open database. The new helper opens the file lazily on
			// the next getDatabase, which waits on the same lock.
			mHelper.close();
			mHelper = new DatabaseHelper(getContext());
			return null;
		}
		// Other methods go to ContentProvider's default.
		return super.call(method, arg, extras);
	}
}
