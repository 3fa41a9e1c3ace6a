/*
 * Holds one budget row plus static helpers that read, insert, update and delete rows at
 * PBContent.Dbbudgets.CONTENT_URI through the content resolver. Reads build elements column by
 * column from a cursor that is closed in finally. Writes pass toContentValues into a
 * single-operation batch applied to the PBProvider authority, and the first result gives the new
 * id or the affected row count. Exceptions in writes are logged, and the method then returns its
 * default: 0, or -1 for an insert.
 */
package com.zentedex.budgettracker.elements;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zentedex.budgettracker.provider.PBContent;
import com.zentedex.budgettracker.provider.util.ProviderCriteria;
import com.zentedex.budgettracker.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;

public class BudgetElement extends AbstractElement {

	private static final String TAG = "BudgetElement";
	
	/**
	 * -1 marks a budget not yet stored: toContentValues then leaves out the ID column, and
	 * createBudget returns it unchanged if the insert fails.
	 */
	private long mId;
	private String mName;
	private String mDescription;
	/**
	 * Type and both dates are written by toContentValues, but neither reader fills them, so
	 * elements from getBudget or getAllBudgets keep 0 here.
	 */
	private int mType;
	private long mDateStart;
	private long mDateEnd;
	private String mCurrency;
	/**
	 * Must be non-null before toContentValues or isContentEqual, which call toPlainString and
	 * compareTo on it.
	 */
	private BigDecimal mInitialBalance;
	private int mTrailingZeroes;
	
	public long getId() {
		return mId;
	}
	public void setId(long id) {
		this.mId = id;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		this.mDescription = description;
	}
	public int getType() {
		return mType;
	}
	public void setType(int type) {
		this.mType = type;
	}
	public long getDateStart() {
		return mDateStart;
	}
	public void setDateStart(long dateStart) {
		this.mDateStart = dateStart;
	}
	public long getDateEnd() {
		return mDateEnd;
	}
	public void setDateEnd(long dateEnd) {
		this.mDateEnd = dateEnd;
	}
	public String getCurrency() {
		return mCurrency;
	}
	public void setCurrency(String currency) {
		this.mCurrency = currency;
	}
	public BigDecimal getInitialBalance() {
		return mInitialBalance;
	}
	public void setInitialBalance(BigDecimal initialBalance) {
		this.mInitialBalance = initialBalance;
	}
	public int getTrailingZeroes() {
		return mTrailingZeroes;
	}
	public void setTrailingZeroes(int trailingZeroes) {
		this.mTrailingZeroes = trailingZeroes;
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		
		// Leaving ID out for -1 lets the same values serve both insert and update; update picks
		// its row by selection instead.
		if (mId != -1)
			cv.put(PBContent.Dbbudgets.Columns.ID.getName(), mId);
		
		cv.put(PBContent.Dbbudgets.Columns.NAME.getName(), mName);
		cv.put(PBContent.Dbbudgets.Columns.DESCRIPTION.getName(), mDescription);
		cv.put(PBContent.Dbbudgets.Columns.TYPE.getName(), mType);
		cv.put(PBContent.Dbbudgets.Columns.DATE_START.getName(), mDateStart);
		cv.put(PBContent.Dbbudgets.Columns.DATE_END.getName(), mDateEnd);
		cv.put(PBContent.Dbbudgets.Columns.CURRENCY.getName(), mCurrency);
		// toPlainString avoids exponent notation, so a balance of 1E+3 is stored as "1000".
		cv.put(PBContent.Dbbudgets.Columns.INITIAL_BALANCE.getName(), mInitialBalance.toPlainString());
		cv.put(PBContent.Dbbudgets.Columns.TRAILING_ZEROES.getName(), mTrailingZeroes);
		
		return cv;
	}
	
	/**
	 * Returns the first row matching the id, or null when the cursor is null or empty; the id
	 * comes from the argument rather than from the row.
	 */
	public static BudgetElement getBudget(Context context, long budgetId) {
		Log.d(TAG, "getBudget() id=" + budgetId);
		
		Cursor c = null;

		BudgetElement budget = null;

		ProviderCriteria criteria = new ProviderCriteria();
		criteria.addEq(PBContent.Dbbudgets.Columns.ID, budgetId);

		c = context.getContentResolver().query(PBContent.Dbbudgets.CONTENT_URI,
				null, criteria.getWhereClause(), criteria.getWhereParams(),
				null);

		try {
			if (null != c) {

				while (c.moveToNext()) {
					budget = new BudgetElement();
					budget.setId(budgetId);
					budget.setName(c.getString(c
							.getColumnIndex(PBContent.Dbbudgets.Columns.NAME.getName())));
					budget.setDescription(c
							.getString(c
									.getColumnIndex(PBContent.Dbbudgets.Columns.DESCRIPTION.getName())));
					// The balance is read as a double and rebuilt from its string, so a stored
					// 1000 comes back as 1000.0 with scale 1.
					budget.setInitialBalance(new BigDecimal(String.valueOf(c
							.getDouble(c.getColumnIndex(PBContent.Dbbudgets.Columns.INITIAL_BALANCE.getName())))));
					budget.setCurrency(c
							.getString(c
									.getColumnIndex(PBContent.Dbbudgets.Columns.CURRENCY.getName())));
					budget.setTrailingZeroes(c
							.getInt(c
									.getColumnIndex(PBContent.Dbbudgets.Columns.TRAILING_ZEROES.getName())));
						
					
					// Only the first match is used; the loop serves just to advance and test the
					// cursor.
					break;
				}
			}
		} catch (NullPointerException e) {
			// A NullPointerException is logged, and the method returns whatever budget was built
			// before it, possibly null.
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
		} finally {
			// Closing in finally releases the cursor on every exit, including the caught
			// exception.
			if (c != null)
				c.close();
		}
		return budget;
	}

	/**
	 * Reads every budget ordered through the criteria's order clause on NAME; each row is built as
	 * in getBudget, but the id is taken from the cursor.
	 */
	public static BudgetElement[] getAllBudgets(Context context) {
		Log.d(TAG, "getAllBudgets()");

		Cursor c = null;

		ArrayList<BudgetElement> budgetsList = new ArrayList<BudgetElement>();

		ProviderCriteria criteria = new ProviderCriteria();
		criteria.addSortOrder(PBContent.Dbbudgets.Columns.NAME, true);

		c = context.getContentResolver().query(PBContent.Dbbudgets.CONTENT_URI,
				null, null, null, criteria.getOrderClause());

		try {

			if (null != c) {

				while (c.moveToNext()) {
					BudgetElement budget = new BudgetElement();
					budget.setId(c.getLong(c.getColumnIndex(PBContent.Dbbudgets.Columns.ID.getName())));
					budget.setName(c.getString(c
							.getColumnIndex(PBContent.Dbbudgets.Columns.NAME.getName())));
					budget.setDescription(c
							.getString(c
									.getColumnIndex(PBContent.Dbbudgets.Columns.DESCRIPTION.getName())));
					budget.setInitialBalance(new BigDecimal(String
							.valueOf(c.getDouble(c
									.getColumnIndex(PBContent.Dbbudgets.Columns.INITIAL_BALANCE.getName())))));
					budget.setCurrency(c.getString(c
							.getColumnIndex(PBContent.Dbbudgets.Columns.CURRENCY.getName())));
					budget.setTrailingZeroes(c
							.getInt(c
									.getColumnIndex(PBContent.Dbbudgets.Columns.TRAILING_ZEROES.getName())));
										
					budgetsList.add(budget);
				}

			
			}

		} catch (NullPointerException e) {
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		// No rows gives null rather than an empty array, so callers such as isAnyBudgetCreated
		// check for null first.
		return (budgetsList != null && budgetsList.size() >= 1) ? budgetsList
				.toArray(new BudgetElement[budgetsList.size()]) : null;
	}

	/**
	 * Builds a temporary element only to reuse toContentValues; with id -1 the insert carries no
	 * ID column.
	 */
	private static long createBudget(Context context, String name,
			String description, int type, long dateStart, long dateEnd,
			String currency, BigDecimal initialBalance, int trailingZeroes) {
		
		BudgetElement budget = new BudgetElement();
		budget.setId(-1);
		budget.setName(name);
		budget.setDescription(description);
		budget.setType(type);
		budget.setDateStart(dateStart);
		budget.setDateEnd(dateEnd);
		budget.setCurrency(currency);
		budget.setInitialBalance(initialBalance);
		budget.setTrailingZeroes(trailingZeroes);
		
		// Add the insert operation into the list
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation
				.newInsert(PBContent.Dbbudgets.CONTENT_URI)
				.withValues(budget.toContentValues()).build());

		// Apply and execute the batch; the new id is taken from the returned uri
		try {
			// applyBatch is addressed to the provider authority string, not the content URI; the
			// one operation yields one result.
			ContentProviderResult[] cpResults = context
					.getContentResolver()
					.applyBatch(
							"com.zentedex.budgettracker.provider.PBProvider",
							operationList);
			
			// The new id is parsed from the second path segment of the returned URI, so a path
			// whose second segment is 7 yields 7; on any exception the id stays -1.
			budget.setId(Long.valueOf(cpResults[0].uri.getPathSegments().get(1)));
			
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
		}
		return budget.getId();

	}

	public static long createBudget(Context context, BudgetElement budgetElement){
		return createBudget(context, budgetElement.getName(),
				budgetElement.getDescription(), budgetElement.getType(),
				budgetElement.getDateStart(), budgetElement.getDateEnd(),
				budgetElement.getCurrency(), budgetElement.getInitialBalance(), budgetElement.getTrailingZeroes());
	}
	
	/**
	 * The id only selects the row through ID=?; the element built here keeps -1, so the ID column
	 * itself is not rewritten.
	 */
	private static int updateBudget(Context context, long id, String name,
			String description, int type, long dateStart, long dateEnd,
			String currency, BigDecimal initialBalance, int trailingZeroes) {

		int rowsUpdated = 0;
		
		BudgetElement budget = new BudgetElement();
		budget.setId(-1);
		budget.setName(name);
		budget.setDescription(description);
		budget.setType(type);
		budget.setDateStart(dateStart);
		budget.setDateEnd(dateEnd);
		budget.setCurrency(currency);
		budget.setInitialBalance(initialBalance);
		budget.setTrailingZeroes(trailingZeroes);
		
		// Add the update operation into the list
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation
				.newUpdate(PBContent.Dbbudgets.CONTENT_URI)
				.withSelection(PBContent.Dbbudgets.Columns.ID.getName() + "=?",
						new String[] { String.valueOf(id) })
				.withValues(budget.toContentValues()).build());

		// Apply and execute the batch
		try {
			ContentProviderResult[] cpResults = context
					.getContentResolver()
					.applyBatch(
							"com.zentedex.budgettracker.provider.PBProvider",
							operationList);
		
			// count is the number of rows changed; it stays 0 when no row matches or the batch
			// throws.
			rowsUpdated = cpResults[0].count;
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
		}

		return rowsUpdated;
	}
	
	public static int updateBudget(Context context, BudgetElement budgetElement){		
		return updateBudget(context, budgetElement.getId(),
				budgetElement.getName(), budgetElement.getDescription(),
				budgetElement.getType(), budgetElement.getDateStart(),
				budgetElement.getDateEnd(), budgetElement.getCurrency(),
				budgetElement.getInitialBalance(), budgetElement.getTrailingZeroes());
	}

	/**
	 * Deletes the row with this id and returns the count the provider reports, or 0 on failure.
	 */
	public static int deleteBudget(Context context, long id) {
		Log.d(TAG, "deleteBudget() id=" + id);

		int result = 0;
		// Add the delete operation into the list
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation
				.newDelete(PBContent.Dbbudgets.CONTENT_URI)
				.withSelection(PBContent.Dbbudgets.Columns.ID.getName() + "=?",
						new String[] { String.valueOf(id) }).build());

		try {
			ContentProviderResult[] cpResults = context
					.getContentResolver()
					.applyBatch(
							"com.zentedex.budgettracker.provider.PBProvider",
							operationList);
			
			result = cpResults[0].count;						
			// Observers of the all-transactions-for-budget URI are told to reload, but only after
			// a delete that did not throw.
			context.getContentResolver().notifyChange(
					PBContent.ALL_TRANSACTIONS_FOR_BUDGET_URI, null);

		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Loads and builds every budget just to test for at least one; null from getAllBudgets means
	 * none.
	 */
	public static boolean isAnyBudgetCreated(Context context){
		BudgetElement[] budgets = getAllBudgets(context);
		if (budgets != null && budgets.length > 0){
			return true;
		}else{
			return false;
		}		
	}
	
	@Override
	public boolean isContentEqual(AbstractElement abstractObject){
		
		Log.d(TAG, String.format("isEqual() %s ?? %s",
				this.toString(), abstractObject.toString()));
		
		// An element of any other type is never content-equal to a budget.
		if (abstractObject instanceof BudgetElement) {
			boolean result = true;
			
			BudgetElement compareWith = (BudgetElement) abstractObject;
			
			// Compares every field except the id, so a stored copy and an in-memory copy with the
			// same values count as equal.
			if(!mName.equals(compareWith.getName()))
				result = false;
			
			if(!mDescription.equals(compareWith.getDescription()))
				result = false;
			
			if (mType != compareWith.getType())
				result = false;
			
			if (mDateStart != compareWith.getDateStart())
				result = false;
			
			if (mDateEnd != compareWith.getDateEnd())
				result = false;
				
			if(!mCurrency.equals(compareWith.getCurrency()))
				result = false;
			
			// compareTo ignores scale, so 1000 entered and 1000.0 read back by getBudget count as
			// equal, where equals() would not.
			if(mInitialBalance.compareTo(compareWith.getInitialBalance()) != 0)
				result = false;
			
			if(mTrailingZeroes != compareWith.getTrailingZeroes())
				result = false;
			
			return result;
		}else{
			return false;
		}
	}
}
