/*
 * Maps one money transaction to and from two content-provider tables, one for single dated entries
 * and one for recurring entries, and the recurrent flag picks which table and which columns apply.
 * Lookups build a ProviderCriteria filter, query through the ContentResolver, read only the first
 * row and always close the cursor. Creates, updates and deletes wrap one operation built from
 * toContentValues in a batch sent to the provider's authority. The oldest and newest lookups query
 * both tables and pick one result by comparing dates. Failures are logged and come back as null,
 * -1 or 0 rather than as exceptions.
 */
package com.zentedex.budgettracker.elements;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.provider.PBContent.Dbrecurrent;
import com.zentedex.budgettracker.provider.PBContent.Dbtransactions;
import com.zentedex.budgettracker.provider.PBContent.Dbtransactions.Columns;
import com.zentedex.budgettracker.provider.util.ProviderCriteria;
import com.zentedex.budgettracker.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * One instance can hold either kind of entry, and mRecurrent decides which of its fields are
 * written or read: mDate belongs to single entries, while mDateStart, mDateEnd, mRepeatType and
 * mManualParentId belong to recurring ones.
 */
public class TransactionElement extends AbstractElement {

	private final static String TAG = "TransactionElement";

	/**
	 * Each constant carries the int code that goes into the TYPE column; the element itself keeps
	 * only that int in mType, so these codes must stay stable for stored rows to keep their
	 * meaning.
	 */
	public static enum ETransactionType {
		EXPENSE (0),
		INCOME (1);
		
		private int type;
		
		ETransactionType(int type) {
			this.type = type;
		}
		
		public int getType() {
			return type;
		}
	};
	
	/**
	 * Each constant pairs the int code stored in the REPEAT_TYPE column with a string resource for
	 * its label. The codes do not follow declaration order (EVERY_2_WEEKS is 6 but sits third), so
	 * the stored code and the list position are separate numbers.
	 */
	public static enum ETransactionRecurrency {
		DAILY (0, R.string.recurrency_daily),
		WEEKLY (1, R.string.recurrency_weekly),
		EVERY_2_WEEKS (6, R.string.recurrency_2_weeks),
		EVERY_3_WEEKS (7, R.string.recurrency_3_weeks),
		MONTHLY (2, R.string.recurrency_monthly),
		EVERY_2_MONTHS (8, R.string.recurrency_every_2_months),
		EVERY_3_MONTHS (3, R.string.recurrency_every_3_months),
		EVERY_4_MONTHS (9, R.string.recurrency_every_4_months),
		EVERY_5_MONTHS (10, R.string.recurrency_every_5_months),
		EVERY_6_MONTHS (4, R.string.recurrency_every_6_months),
		EVERY_12_MONTHS (5, R.string.recurrency_every_12_months);
		
		private int repeatType;
		private int titleResId;
		
		ETransactionRecurrency(int repeatType, int titleResId) {
			this.repeatType = repeatType;
			this.titleResId = titleResId;
		}
		
		public int getRepeatType() {
			return repeatType;
		}

		public int getTitleResId() {
			return titleResId;
		}
		
		/**
		 * Scans values() in declaration order and returns the index of the first constant whose
		 * code matches, or -1 if none does. For example, repeatType 6 matches EVERY_2_WEEKS and
		 * gives 2, and repeatType 3 gives 6. Reordering the constants changes these positions but
		 * not the stored codes.
		 */
		public static int getPosition (int repeatType) {
			int position = -1;
			ETransactionRecurrency[] values = values();
	        for(int i=0; i < values.length; i++) {
				if(values[i].repeatType == repeatType) {
					position = i;
					break;
				}
			}
			return position;
		}
		
		/**
		 * Uses the same scan as getPosition but resolves the matching label through the given
		 * Context; an unknown code leaves the title empty instead of failing.
		 */
		public static String getTitle(Context context, int repeatType) {
			String title = "";
			ETransactionRecurrency[] values = values();
	        for(int i=0; i < values.length; i++) {
				if(values[i].repeatType == repeatType) {
					title = context.getString(values[i].titleResId);
					break;
				}
			}
			return title;
		}
		
	};
	
	/**
	 * mId is -1 while the element has no stored row, and toContentValues then leaves the ID column
	 * out. mCategoryId is written to and read from the ACCOUNT_ID column of either table.
	 */
	private long mId, mBudgetId, mCategoryId, mDate, mDateStart, mDateEnd, mManualParentId;
	private int mType, mRepeatType;
	/**
	 * Kept as BigDecimal so equality can ignore scale. It must be non-null before toContentValues
	 * or isContentEqual run, because both call methods on it.
	 */
	private BigDecimal mValue;
	private String mDescription;
	private boolean mRecurrent;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}
	
	public long getBudgetId() {
		return mBudgetId;
	}

	public void setBudgetId(long budgetId) {
		mBudgetId = budgetId;
	}
	
	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}
	
	public long getCategoryId() {
		return mCategoryId;
	}

	public void setCategoryId(long categoryId) {
		mCategoryId = categoryId;
	}
	
	public BigDecimal getValue() {
		return mValue;
	}

	public void setValue(BigDecimal value) {
		mValue = value;
	}
	
	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}
	
	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		mDate = date;
	}
	
	public boolean isRecurrent() {
		return mRecurrent;
	}

	public void setRecurrent(boolean recurrent) {
		mRecurrent = recurrent;
	}
	
	public long getDateStart() {
		return mDateStart;
	}

	public void setDateStart(long dateStart) {
		mDateStart = dateStart;
	}
	
	public long getDateEnd() {
		return mDateEnd;
	}

	public void setDateEnd(long dateEnd) {
		mDateEnd = dateEnd;
	}
	
	public int getRepeatType() {
		return mRepeatType;
	}

	public void setRepeatType(int repeatType) {
		mRepeatType = repeatType;
	}
	
	public long getManualParentId() {
		return mManualParentId;
	}

	public void setManualParentId(long manualParentId) {
		mManualParentId = manualParentId;
	}
	
	@Override
	public ContentValues toContentValues() {
		// Picks the column set of the table this element belongs to; the fields of the other kind
		// are simply not written.
		return mRecurrent ? toContentValuesRecurrent() : toContentValuesNonRecurrent();
	}
	
	/**
	 * Builds values for the single-transaction table, with date as the only time column.
	 */
	private ContentValues toContentValuesNonRecurrent() {
		final ContentValues cv = new ContentValues();
		// If id = -1 don't put it as !autoincrement
		if (mId != -1) {
			cv.put(Columns.ID.getName(), mId);
		}
		cv.put(Columns.BUDGET_ID.getName(), mBudgetId);
		cv.put(Columns.TYPE.getName(), mType);
		cv.put(Columns.ACCOUNT_ID.getName(), mCategoryId);
		// toPlainString avoids exponent notation, so a value like 1E+3 is written as 1000.
		cv.put(Columns.VALUE.getName(), mValue.toPlainString());
		cv.put(Columns.DESCRIPTION.getName(), mDescription);
		cv.put(Columns.DATE.getName(), mDate);
		return cv;
	}
	
	/**
	 * Builds values for the recurring table, with start date, end date, repeat code and manual
	 * parent id in place of a single date.
	 */
	private ContentValues toContentValuesRecurrent() {
		final ContentValues cv = new ContentValues();
		// If id = -1 don't put it as !autoincrement
		if (mId != -1) {
			cv.put(Dbrecurrent.Columns.ID.getName(), mId);
		}
		cv.put(Dbrecurrent.Columns.BUDGET_ID.getName(), mBudgetId);
		cv.put(Dbrecurrent.Columns.TYPE.getName(), mType);
		cv.put(Dbrecurrent.Columns.ACCOUNT_ID.getName(), mCategoryId);
		cv.put(Dbrecurrent.Columns.VALUE.getName(), mValue.toPlainString());
		cv.put(Dbrecurrent.Columns.DESCRIPTION.getName(), mDescription);
		cv.put(Dbrecurrent.Columns.DATE_START.getName(), mDateStart);
		cv.put(Dbrecurrent.Columns.DATE_END.getName(), mDateEnd);
		cv.put(Dbrecurrent.Columns.REPEAT_TYPE.getName(), mRepeatType);
		cv.put(Dbrecurrent.Columns.MANUAL_PARENT_ID.getName(), mManualParentId);
		return cv;
	}
	
	/**
	 * Chooses the table by the recurrent flag, so the same numeric id may name different rows in
	 * the two tables. The result is null when no row matches or the cursor is null.
	 */
	public static TransactionElement getTransaction(Context context, long transactionId, boolean recurrent) {
		Log.d(TAG, "getTransaction() id=" + transactionId + " recurrent=" + (recurrent ? "yes" : "no"));
		return recurrent ? getTransactionRecurrent(context, transactionId) : getTransactionNonRecurrent(context, transactionId);
	}
	
	/**
	 * Reads the first row whose ID equals transactionId and copies its columns into a new element
	 * marked non-recurrent; the id is taken from the argument rather than the row.
	 */
	private static TransactionElement getTransactionNonRecurrent(Context context, long transactionId) {
		Log.d(TAG, "getTransactionNonRecurrent() id=" + transactionId);
		TransactionElement transactionElement = null;
		final ProviderCriteria criteria = new ProviderCriteria();
		criteria.addEq(Columns.ID, transactionId);
		// Passing null as the projection returns every column, and each getColumnIndex lookup
		// below relies on that.
		final Cursor c = context.getContentResolver().query(Dbtransactions.CONTENT_URI, null, criteria.getWhereClause(), criteria.getWhereParams(), null);
		try {
			if (c != null) {
				if (c.moveToNext()) {
					try {
						transactionElement = new TransactionElement();
						transactionElement.setRecurrent(false);
						transactionElement.setId(transactionId);
						transactionElement.setBudgetId(c.getLong(c.getColumnIndex(Dbtransactions.Columns.BUDGET_ID.getName())));
						transactionElement.setType(c.getInt(c.getColumnIndex(Dbtransactions.Columns.TYPE.getName())));
						transactionElement.setCategoryId(c.getLong(c.getColumnIndex(Dbtransactions.Columns.ACCOUNT_ID.getName())));
						// The stored amount is read as a double and passed through String.valueOf
						// before BigDecimal. A stored 12.5 therefore becomes BigDecimal 12.5 from
						// the string "12.5" instead of the long binary expansion that new
						// BigDecimal(double) would give.
						transactionElement.setValue(new BigDecimal(String.valueOf(c.getDouble(c.getColumnIndex(Dbtransactions.Columns.VALUE.getName())))));
						transactionElement.setDescription(c.getString(c.getColumnIndex(Dbtransactions.Columns.DESCRIPTION.getName())));
						transactionElement.setDate(c.getLong(c.getColumnIndex(Dbtransactions.Columns.DATE.getName())));
					} catch(NullPointerException ne) {
						Log.e(TAG, String.valueOf(ne));
						ne.printStackTrace();
					}
				}
			}
		} finally {
			// The cursor is closed on every path, including when a read throws, so repeated
			// lookups do not leak cursors.
			if (c != null) {
				c.close();
			}
		}
		return transactionElement;
	}
	
	/**
	 * The recurring counterpart of getTransactionNonRecurrent, reading the recurring columns from
	 * the recurring table and marking the element recurrent.
	 */
	private static TransactionElement getTransactionRecurrent(Context context, long transactionId) {
		Log.d(TAG, "getTransactionRecurrent() id=" + transactionId);
		TransactionElement transactionElement = null;
		final ProviderCriteria criteria = new ProviderCriteria();
		criteria.addEq(Dbrecurrent.Columns.ID, transactionId);
		final Cursor c = context.getContentResolver().query(Dbrecurrent.CONTENT_URI, null, criteria.getWhereClause(), criteria.getWhereParams(), null);
		try {
			if (c != null) {
				if (c.moveToNext()) {
					try {
						transactionElement = new TransactionElement();
						transactionElement.setRecurrent(true);
						transactionElement.setId(transactionId);
						transactionElement.setBudgetId(c.getLong(c.getColumnIndex(Dbrecurrent.Columns.BUDGET_ID.getName())));
						transactionElement.setType(c.getInt(c.getColumnIndex(Dbrecurrent.Columns.TYPE.getName())));
						transactionElement.setCategoryId(c.getLong(c.getColumnIndex(Dbrecurrent.Columns.ACCOUNT_ID.getName())));
						// Applies the same double-to-string-to-BigDecimal conversion as the
						// single-transaction read.
						transactionElement.setValue(new BigDecimal(String.valueOf(c.getDouble(c.getColumnIndex(Dbrecurrent.Columns.VALUE.getName())))));
						transactionElement.setDescription(c.getString(c.getColumnIndex(Dbrecurrent.Columns.DESCRIPTION.getName())));
						transactionElement.setDateStart(c.getLong(c.getColumnIndex(Dbrecurrent.Columns.DATE_START.getName())));
						transactionElement.setDateEnd(c.getLong(c.getColumnIndex(Dbrecurrent.Columns.DATE_END.getName())));
						transactionElement.setRepeatType(c.getInt(c.getColumnIndex(Dbrecurrent.Columns.REPEAT_TYPE.getName())));
						transactionElement.setManualParentId(c.getLong(c.getColumnIndex(Dbrecurrent.Columns.MANUAL_PARENT_ID.getName())));
					} catch(NullPointerException ne) {
						Log.e(TAG, String.valueOf(ne));
						ne.printStackTrace();
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return transactionElement;
	}
	
	/**
	 * Finds the oldest entry of a budget across both tables by comparing a single entry's date
	 * with a recurring entry's start date. Either side may be null, and the other side then wins;
	 * null comes back only when both tables have nothing for the budget.
	 */
	public static TransactionElement getOldestTransaction(Context context, long budgetId) {
		Log.d(TAG, "getOldestTransaction()");
		final TransactionElement transactionElementNonRecurrent = getOldestTransactionNonRecurrent(context, budgetId);
		final TransactionElement transactionElementRecurrent = getOldestTransactionRecurrent(context, budgetId);
		TransactionElement transactionElement = null;
		if ((transactionElementNonRecurrent == null) && (transactionElementRecurrent == null)) {
			transactionElement = null;
		} else if ((transactionElementNonRecurrent == null) && (transactionElementRecurrent != null)) {
			transactionElement = transactionElementRecurrent;
		} else if ((transactionElementNonRecurrent != null) && (transactionElementRecurrent == null)) {
			transactionElement = transactionElementNonRecurrent;
		} else if ((transactionElementNonRecurrent != null) && (transactionElementRecurrent != null)) {
			// A strictly earlier start date makes the recurring entry older. On a tie, or a later
			// start, the single entry is returned; for example, date 100 against start 50 gives
			// the recurring entry, and 50 against 50 gives the single one.
			if (transactionElementNonRecurrent.getDate() > transactionElementRecurrent.getDateStart()) {
				transactionElement = transactionElementRecurrent;
			} else {
				transactionElement = transactionElementNonRecurrent;
			}
		}
		return transactionElement;
	}
	
	/**
	 * Sorts the budget's rows by date with the ascending flag, takes the first row's id, then
	 * loads the full element through getTransaction, which runs a second query on the same table.
	 */
	public static TransactionElement getOldestTransactionNonRecurrent(Context context, long budgetId) {
		Log.d(TAG, "getOldestTransactionNonRecurrent() budgetId=" + budgetId);
		TransactionElement transactionElement = null;
		final ProviderCriteria criteria = new ProviderCriteria();
		criteria.addEq(Columns.BUDGET_ID, budgetId);
		criteria.addSortOrder(Columns.DATE, true);
		final Cursor c = context.getContentResolver().query(Dbtransactions.CONTENT_URI, null, criteria.getWhereClause(), criteria.getWhereParams(), criteria.getOrderClause());
		try {
			if (c != null) {
				if (c.moveToNext()) {
					try {
						long transactionId = c.getLong(c.getColumnIndex(Dbtransactions.Columns.ID.getName()));
						// This is a nested query, but the outer cursor stays open until the
						// finally block below.
						transactionElement = getTransaction(context, transactionId, false);
					} catch(NullPointerException ne) {
						Log.e(TAG, String.valueOf(ne));
						ne.printStackTrace();
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return transactionElement;
	}
	
	/**
	 * Works like getOldestTransactionNonRecurrent, but on the recurring table ordered by start
	 * date.
	 */
	public static TransactionElement getOldestTransactionRecurrent(Context context, long budgetId) {
		Log.d(TAG, "getOldestTransactionRecurrent() budgetId=" + budgetId);
		TransactionElement transactionElement = null;
		final ProviderCriteria criteria = new ProviderCriteria();
		criteria.addEq(Dbrecurrent.Columns.BUDGET_ID, budgetId);
		criteria.addSortOrder(Dbrecurrent.Columns.DATE_START, true);
		final Cursor c = context.getContentResolver().query(Dbrecurrent.CONTENT_URI, null, criteria.getWhereClause(), criteria.getWhereParams(), criteria.getOrderClause());
		try {
			if (c != null) {
				if (c.moveToNext()) {
					try {
						long transactionId = c.getLong(c.getColumnIndex(Dbrecurrent.Columns.ID.getName()));
						transactionElement = getTransaction(context, transactionId, true);
					} catch(NullPointerException ne) {
						Log.e(TAG, String.valueOf(ne));
						ne.printStackTrace();
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return transactionElement;
	}
	
	/**
	 * Finds the newest entry across both tables by comparing a single entry's date with a
	 * recurring entry's end date. Passing -1 for budgetId or accountId drops that filter in both
	 * sub-queries.
	 */
	public static TransactionElement getNewestTransaction(Context context, long budgetId, long accountId) {
		Log.d(TAG, "getNewestTransaction()");
		final TransactionElement transactionElementNonRecurrent = getNewestTransactionNonRecurrent(context, budgetId, accountId);
		final TransactionElement transactionElementRecurrent = getNewestTransactionRecurrent(context, budgetId, accountId);
		TransactionElement transactionElement = null;
		if ((transactionElementNonRecurrent == null) && (transactionElementRecurrent == null)) {
			transactionElement = null;
		} else if ((transactionElementNonRecurrent == null) && (transactionElementRecurrent != null)) {
			transactionElement = transactionElementRecurrent;
		} else if ((transactionElementNonRecurrent != null) && (transactionElementRecurrent == null)) {
			transactionElement = transactionElementNonRecurrent;
		} else if ((transactionElementNonRecurrent != null) && (transactionElementRecurrent != null)) {
			// A recurring end date strictly later than the single date wins; on a tie the single
			// entry is returned. For example, date 200 against end 300 gives the recurring entry,
			// and 300 against 300 gives the single one.
			if (transactionElementNonRecurrent.getDate() < transactionElementRecurrent.getDateEnd()) {
				transactionElement = transactionElementRecurrent;
			} else {
				transactionElement = transactionElementNonRecurrent;
			}
		}
		return transactionElement;
	}
	
	/**
	 * Sorts with the descending flag so the first row holds the latest date, then reloads that row
	 * by id through getTransaction.
	 */
	public static TransactionElement getNewestTransactionNonRecurrent(Context context, long budgetId, long accountId) {
		Log.d(TAG, "getNewestTransactionNonRecurrent() budgetId=" + budgetId + " categoryId=" + accountId);
		TransactionElement transactionElement = null;
		final ProviderCriteria criteria = new ProviderCriteria();
		// -1 is the marker for "no filter" here. With both filters off, the query spans every
		// budget and account.
		if (budgetId != -1) {
			criteria.addEq(Columns.BUDGET_ID, budgetId);
		}
		if (accountId != -1) {
			criteria.addEq(Columns.ACCOUNT_ID, accountId);
		}
		criteria.addSortOrder(Columns.DATE, false);
		final Cursor c = context.getContentResolver().query(Dbtransactions.CONTENT_URI, null, criteria.getWhereClause(), criteria.getWhereParams(), criteria.getOrderClause());
		try {
			if (c != null) {
				if (c.moveToNext()) {
					try {
						long transactionId = c.getLong(c.getColumnIndex(Dbtransactions.Columns.ID.getName()));
						transactionElement = getTransaction(context, transactionId, false);
					} catch(NullPointerException ne) {
						Log.e(TAG, String.valueOf(ne));
						ne.printStackTrace();
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return transactionElement;
	}
	
	public static TransactionElement getNewestTransactionRecurrent(Context context, long budgetId, long accountId) {
		Log.d(TAG, "getNewestTransactionRecurrent() budgetId=" + budgetId + " categoryId=" + accountId);
		TransactionElement transactionElement = null;
		final ProviderCriteria criteria = new ProviderCriteria();
		if (budgetId != -1) {
			criteria.addEq(Dbrecurrent.Columns.BUDGET_ID, budgetId);
		}
		if (accountId != -1) {
			criteria.addEq(Dbrecurrent.Columns.ACCOUNT_ID, accountId);
		}
		// Recurring entries are ranked by end date, not start date, so the one that runs latest is
		// treated as newest.
		criteria.addSortOrder(Dbrecurrent.Columns.DATE_END, false);
		final Cursor c = context.getContentResolver().query(Dbrecurrent.CONTENT_URI, null, criteria.getWhereClause(), criteria.getWhereParams(), criteria.getOrderClause());
		try {
			if (c != null) {
				if (c.moveToNext()) {
					try {
						long transactionId = c.getLong(c.getColumnIndex(Dbrecurrent.Columns.ID.getName()));
						transactionElement = getTransaction(context, transactionId, true);
					} catch(NullPointerException ne) {
						Log.e(TAG, String.valueOf(ne));
						ne.printStackTrace();
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return transactionElement;
	}
	
	/**
	 * Builds a fresh non-recurrent element from the arguments and inserts it as the single
	 * operation of a batch. Returns the new row id, or -1 if the batch or the id parsing throws.
	 */
	private static long createTransactionNonRecurrent(Context context,  
			long budgetId, 
			int type, 
			long categoryId, 
			BigDecimal value, 
			String description, 
			long date) {
		final TransactionElement transactionElement = new TransactionElement();
		transactionElement.setRecurrent(false);
		// Starting from -1 keeps ID out of the inserted values so the provider assigns it, and
		// leaves -1 as the result if the insert fails.
		transactionElement.setId(-1);
		transactionElement.setBudgetId(budgetId);  
		transactionElement.setType(type);
		transactionElement.setCategoryId(categoryId);
		transactionElement.setValue(value);
		transactionElement.setDescription(description);
		transactionElement.setDate(date);
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation
				.newInsert(Dbtransactions.CONTENT_URI)
				.withValues(transactionElement.toContentValues())
		.build());
		try {
			// The batch goes to the provider registered under this authority string; with one
			// operation in the list, results[0] is the insert's result.
			final ContentProviderResult[] results = context.getContentResolver().applyBatch("com.zentedex.budgettracker.provider.PBProvider", operationList);
			// Takes the second path segment of the returned uri as the new id; a non-numeric
			// segment throws NumberFormatException, which the catch below turns into a -1 result.
			transactionElement.setId(Long.valueOf(results[0].uri.getPathSegments().get(1)));
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
		}
		return transactionElement.getId(); // Returned the inserted transactionId
	}
	
	/**
	 * The recurring counterpart of createTransactionNonRecurrent, inserting into the recurring
	 * table with start, end, repeat code and manual parent id.
	 */
	private static long createTransactionRecurrent(Context context,  
			long budgetId, 
			int type, 
			long categoryId, 
			BigDecimal value, 
			String description, 
			long dateStart,
			long dateEnd,
			int repeatType,
			long manualParentId) {
		final TransactionElement transactionElement = new TransactionElement();
		transactionElement.setRecurrent(true);
		transactionElement.setId(-1);
		transactionElement.setBudgetId(budgetId);  
		transactionElement.setType(type);
		transactionElement.setCategoryId(categoryId);
		transactionElement.setValue(value);
		transactionElement.setDescription(description);
		transactionElement.setDateStart(dateStart);
		transactionElement.setDateEnd(dateEnd);
		transactionElement.setRepeatType(repeatType);
		transactionElement.setManualParentId(manualParentId);
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation
				.newInsert(Dbrecurrent.CONTENT_URI)
				.withValues(transactionElement.toContentValues())
		.build());
		try {
			final ContentProviderResult[] results = context.getContentResolver().applyBatch("com.zentedex.budgettracker.provider.PBProvider", operationList);
			transactionElement.setId(Long.valueOf(results[0].uri.getPathSegments().get(1)));
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
		}
		return transactionElement.getId(); // Returned the inserted transactionId
	}
	
	/**
	 * Chooses the create path by the element's recurrent flag and passes only that kind's fields.
	 * The element's own id is ignored and left unchanged, so callers must use the returned id.
	 */
	public static long createTransaction(Context context, TransactionElement transactionElement) {
		return transactionElement.isRecurrent() ? 
				createTransactionRecurrent(
						context, 
						transactionElement.getBudgetId(), 
						transactionElement.getType(), 
						transactionElement.getCategoryId(), 
						transactionElement.getValue(), 
						transactionElement.getDescription(), 
						transactionElement.getDateStart(), 
						transactionElement.getDateEnd(), 
						transactionElement.getRepeatType(), 
						transactionElement.getManualParentId()
						) :
					createTransactionNonRecurrent(
							context, 
							transactionElement.getBudgetId(), 
							transactionElement.getType(), 
							transactionElement.getCategoryId(), 
							transactionElement.getValue(), 
							transactionElement.getDescription(), 
							transactionElement.getDate()
							);
	}
	
	/**
	 * Updates the row whose ID equals transactionId with every other single-transaction field.
	 * Returns the provider's count of changed rows, which is 0 when no row matches or the batch
	 * throws.
	 */
	private static int updateTransactionNonRecurrent(Context context,  
			long transactionId,  
			long budgetId, 
			int type, 
			long categoryId, 
			BigDecimal value, 
			String description, 
			long date) {
		final TransactionElement transactionElement = new TransactionElement();
		transactionElement.setRecurrent(false);
		// The id is set to -1 only so that toContentValues leaves the ID column out; the target
		// row is chosen solely by the selection below.
		transactionElement.setId(-1);
		transactionElement.setBudgetId(budgetId);  
		transactionElement.setType(type);
		transactionElement.setCategoryId(categoryId);
		transactionElement.setValue(value);
		transactionElement.setDescription(description);
		transactionElement.setDate(date);
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		// The selection binds the id as a string parameter rather than building it into the SQL
		// text.
		operationList.add(ContentProviderOperation
				.newUpdate(Dbtransactions.CONTENT_URI)
				.withSelection(Columns.ID.getName() + "=?", new String[] {String.valueOf(transactionId)})
				.withValues(transactionElement.toContentValues())
		.build());
		int result = 0;
		try {
			final ContentProviderResult[] results = context.getContentResolver().applyBatch("com.zentedex.budgettracker.provider.PBProvider", operationList);
			result = results[0].count; // Returned the number of rows updated to match the operation selection criteria
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The recurring counterpart of updateTransactionNonRecurrent, rewriting start, end, repeat
	 * code and manual parent id along with the shared fields.
	 */
	private static int updateTransactionRecurrent(Context context,  
			long transactionId,  
			long budgetId, 
			int type, 
			long categoryId, 
			BigDecimal value, 
			String description, 
			long dateStart,
			long dateEnd,
			int repeatType,
			long manualParentId) {
		final TransactionElement transactionElement = new TransactionElement();
		transactionElement.setRecurrent(true);
		// As in the single update, -1 keeps ID out of the written values so the selection alone
		// picks the row.
		transactionElement.setId(-1);
		transactionElement.setBudgetId(budgetId);  
		transactionElement.setType(type);
		transactionElement.setCategoryId(categoryId);
		transactionElement.setValue(value);
		transactionElement.setDescription(description);
		transactionElement.setDateStart(dateStart);
		transactionElement.setDateEnd(dateEnd);
		transactionElement.setRepeatType(repeatType);
		transactionElement.setManualParentId(manualParentId);
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation
				.newUpdate(Dbrecurrent.CONTENT_URI)
				.withSelection(Dbrecurrent.Columns.ID.getName() + "=?", new String[] {String.valueOf(transactionId)})
				.withValues(transactionElement.toContentValues())
		.build());
		int result = 0;
		try {
			final ContentProviderResult[] results = context.getContentResolver().applyBatch("com.zentedex.budgettracker.provider.PBProvider", operationList);
			result = results[0].count; // Returned the number of rows updated to match the operation selection criteria
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Chooses the update path by the recurrent flag and uses the element's id as the row to match.
	 * An element with id -1 matches no row and returns 0.
	 */
	public static int updateTransaction(Context context, TransactionElement transactionElement) {
		return transactionElement.isRecurrent() ?
				updateTransactionRecurrent(
						context, 
						transactionElement.getId(), 
						transactionElement.getBudgetId(), 
						transactionElement.getType(), 
						transactionElement.getCategoryId(), 
						transactionElement.getValue(), 
						transactionElement.getDescription(), 
						transactionElement.getDateStart(), 
						transactionElement.getDateEnd(), 
						transactionElement.getRepeatType(),
						transactionElement.getManualParentId()
						) :
			updateTransactionNonRecurrent(
					context, 
					transactionElement.getId(), 
					transactionElement.getBudgetId(), 
					transactionElement.getType(), 
					transactionElement.getCategoryId(), 
					transactionElement.getValue(), 
					transactionElement.getDescription(), 
					transactionElement.getDate()
					);
	}
	
	/**
	 * Deletes by id from the single-transaction table and returns the deleted-row count, or 0 if
	 * nothing matched or the batch threw.
	 */
	private static int deleteTransactionNonRecurrent(Context context, long transactionId) {
		Log.d(TAG, "deleteTransactionNonRecurrent() id=" + transactionId);
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation
				.newDelete(Dbtransactions.CONTENT_URI)
				.withSelection(Columns.ID.getName() + "=?", new String[] {String.valueOf(transactionId)})
		.build());
		int result = 0;
		try {
			final ContentProviderResult[] results = context.getContentResolver().applyBatch("com.zentedex.budgettracker.provider.PBProvider", operationList);
			result = results[0].count; // Returned the number of rows deleted to match the operation selection criteria
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes by id from the recurring table, with the same count and 0-on-failure result as the
	 * single delete.
	 */
	private static int deleteTransactionRecurrent(Context context, long transactionId) {
		Log.d(TAG, "deleteTransactionRecurrent() id=" + transactionId);
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation
				.newDelete(Dbrecurrent.CONTENT_URI)
				.withSelection(Dbrecurrent.Columns.ID.getName() + "=?", new String[] {String.valueOf(transactionId)})
		.build());
		int result = 0;
		try {
			final ContentProviderResult[] results = context.getContentResolver().applyBatch("com.zentedex.budgettracker.provider.PBProvider", operationList);
			result = results[0].count; // Returned the number of rows deleted to match the operation selection criteria
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The recurrent flag is required because ids are looked up per table, and the same id may
	 * exist in both.
	 */
	public static int deleteTransaction(Context context, long transactionId, boolean recurrent) {
		Log.d(TAG, "deleteTransaction() id=" + transactionId + " recurrent=" + (recurrent ? "yes" : "no"));
		return recurrent ? deleteTransactionRecurrent(context, transactionId) : deleteTransactionNonRecurrent(context, transactionId);
	}

	/**
	 * Compares every field except mId, so a stored element and an unsaved copy with the same
	 * content count as equal. Anything that is not a TransactionElement gives false.
	 */
	@Override
	public boolean isContentEqual(AbstractElement element) {  // This compares to any kind of transaction (not recurrent or recurrent)
		Log.d(TAG, String.format("isEqual() %s ?? %s", toString(), element.toString()));
		boolean isEqual = false;
		if (element instanceof TransactionElement) {
			TransactionElement transactionElement = (TransactionElement) element;
			isEqual = true;
			if (mBudgetId != transactionElement.getBudgetId()) isEqual = false;
			if (mType != transactionElement.getType()) isEqual = false;
			if (mCategoryId != transactionElement.getCategoryId()) isEqual = false;
			// compareTo ignores scale, so 1.0 and 1.00 count as equal here, whereas
			// BigDecimal.equals would treat them as different.
			if (mValue.compareTo(transactionElement.getValue()) != 0) isEqual = false;
			if (!mDescription.equals(transactionElement.getDescription())) isEqual = false;
			if (mDate != transactionElement.getDate()) isEqual = false;
			// Recurrent and non-recurrent elements never match each other, and all date fields are
			// compared whichever kind the element is.
			if (mRecurrent != transactionElement.isRecurrent()) isEqual = false;
			if (mDateStart != transactionElement.getDateStart()) isEqual = false;
			if (mDateEnd != transactionElement.getDateEnd()) isEqual = false;
			if (mRepeatType != transactionElement.getRepeatType()) isEqual = false;
			if (mManualParentId != transactionElement.getManualParentId()) isEqual = false;
		}
		return isEqual;
	}
	
}
