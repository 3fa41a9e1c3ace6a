/*
 * Builds complete SQL SELECT statements as strings and passes each one as the selection argument
 * of a ContentResolver query or CursorLoader on its own PBContent URI. These queries produce
 * per-account sums, lists of recurring and combined transactions, and CSV exports. The counting
 * methods turn queries into BigDecimal totals. Plain transactions are summed in SQL. Each
 * recurring entry is expanded in Java by stepping a Calendar by its repeat period and adding its
 * value once per occurrence inside the window. countBudgetBalanceTrend combines these at each
 * point produced by splitTimeInterval, and every long loop polls the shared mShouldInterrupt flag,
 * which the class never clears itself.
 */
package com.zentedex.budgettracker.db;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.elements.TransactionElement.ETransactionRecurrency;
import com.zentedex.budgettracker.elements.TransactionElement.ETransactionType;
import com.zentedex.budgettracker.provider.PBContent;
import com.zentedex.budgettracker.provider.PBContent.Dbtransactions.Columns;
import com.zentedex.budgettracker.util.BudgetCurrency;
import com.zentedex.budgettracker.util.CommonUtils;
import com.zentedex.budgettracker.util.Log;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class used to get statistical data from Budget Tracker.
 * 
 */
public class StatisticalData {
	public static final String TAG = "StatisticalData"; 

	/**
	 * These "all" values are -1, as are TransactionFilter's, which some callers pass instead, so a
	 * change here must be matched there.
	 */
	public final static long ALL_TIME_TIMESTAMP = -1;
	
	/**
	 * Keys of each point map built by countBudgetBalanceTrend: FROM and TILL hold interval bounds
	 * as decimal millisecond strings, VALUE the plain balance and LABEL the currency-formatted
	 * balance.
	 */
	public static final String KEY_TREND_INTERVAL_FROM = "KEY_TREND_INTERVAL_FROM";
	public static final String KEY_TREND_INTERVAL_TILL = "KEY_TREND_INTERVAL_TILL";
	public static final String KEY_TREND_INTERVAL_VALUE = "KEY_TREND_INTERVAL_VALUE";
	public static final String KEY_TREND_INTERVAL_LABEL = "KEY_TREND_INTERVAL_LABEL";

	/**
	 * Sentinel for "no type filter"; only getAllTransactionsForBudget tests it, while the other
	 * query builders simply add no type condition for any value other than income or expense.
	 */
	public final static int ALL_TRANSACTION_TYPES = -1;
	/**
	 * Sentinel compared against the accountFilter arguments, so -1 means rows from every account
	 * are kept.
	 */
	public final static long ALL_CATEGORIES = -1;
	
	/**
	 * Shared by every counting loop and by countBudgetBalanceTrend between its sub-queries; once
	 * true, the next check returns BigDecimal.ZERO or null, and nothing in this class sets it back
	 * to false.
	 */
	private AtomicBoolean mShouldInterrupt = new AtomicBoolean(false);
    
	/*
	 * Controls operations and tells them to interrupt 
	 */
	public void setShouldInterrupt(boolean should) {
		// Setting true stops running computations at their next poll; callers must set it back to
		// false before starting a new computation or it will end at its first check.
		mShouldInterrupt.set(should);
	}

	/**
     * Get the objects values by category with given time constraints. 
     *
     * @return Cursor with data or null if no data is available.
     */
	public Cursor getByCategoryReportForBudget(Context context, long budgetId, int transactionTypeFilter, long dateFromFilter, long dateTillFilter) {
		Log.d(TAG, "getByCategoryReportForBudget() budgetId="+budgetId);

		// Sums transaction values per account of one budget; the LEFT JOIN keeps transactions
		// whose account row is missing, giving them a null account_name.
		String selection = "SELECT transactions."+Columns.ACCOUNT_ID.getName()+" AS account_id, "+"accounts."+PBContent.Dbaccounts.Columns.NAME.getName()+" AS account_name, sum (transactions."+Columns.VALUE.getName()+") AS amount FROM "+
				"transactions "+
				"LEFT JOIN accounts ON transactions."+Columns.ACCOUNT_ID.getName()+"=accounts."+PBContent.Dbaccounts.Columns.ID.getName()+" "+
				"WHERE transactions."+Columns.BUDGET_ID.getName()+""+
				"="+budgetId;

		// Only the exact income or expense type values add a condition; ALL_TRANSACTION_TYPES or
		// any other value leaves both types mixed into the sums.
		if (ETransactionType.EXPENSE.getType() == transactionTypeFilter) {
			selection += " AND transactions."+Columns.TYPE.getName()+"="+ETransactionType.EXPENSE.getType();
		} else if (ETransactionType.INCOME.getType() == transactionTypeFilter) {
			selection += " AND transactions."+Columns.TYPE.getName()+"="+ETransactionType.INCOME.getType();
		}

		// Both date bounds are inclusive, and -1 on either side leaves that end open.
		if (dateFromFilter != ALL_TIME_TIMESTAMP) {
			selection += " AND transactions."+Columns.DATE.getName()+">="+dateFromFilter;
		}
		if (dateTillFilter != ALL_TIME_TIMESTAMP) {
			selection += " AND transactions."+Columns.DATE.getName()+"<="+dateTillFilter;
		}

		// Groups by the account_id alias defined above and puts the largest sum first.
		selection += " GROUP BY account_id ORDER BY amount DESC";
				
		Log.d(TAG, selection);

		// The returned Cursor is owned by the caller, who must close it.
		return context.getContentResolver().query(PBContent.BY_CATEGORY_REPORT_FOR_BUDGET_URI, null, selection, null, null);
	}

	/**
     * Get all the recurring transactions for the budget.
     * 
     * @return Cursor with data or null if no data is available.
     */
	public Cursor getAllRecurringTransactionsForBudget(Context context, long budgetId, int transactionTypeFilter, long accountFilter, long dateFromFilter, long dateTillFilter) {
		Log.d(TAG, "getAllRecurringTransactionsForBudget() budgetId="+budgetId);

		// The aliases ttype, tvalue, aname, tdate_start, tdate_end, tdesc and trepeat_type are
		// read by name in countRecurringBudgetWithID, so renaming one here breaks that parsing.
		String selection = "SELECT recurrent."+PBContent.Dbrecurrent.Columns.ID.getName()+" AS _id, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.TYPE.getName()+" AS ttype, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.VALUE.getName()+" AS tvalue, "+
				"accounts."+PBContent.Dbaccounts.Columns.NAME.getName()+" AS aname, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.DATE_START.getName()+" AS tdate_start, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.DATE_END.getName()+" AS tdate_end, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.DESCRIPTION.getName()+" AS tdesc, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.REPEAT_TYPE.getName()+" AS trepeat_type " +
				" FROM recurrent " +
				"LEFT JOIN accounts ON recurrent."+PBContent.Dbrecurrent.Columns.ACCOUNT_ID.getName()+"=accounts."+PBContent.Dbaccounts.Columns.ID.getName()+" "+
				"WHERE recurrent."+PBContent.Dbrecurrent.Columns.BUDGET_ID.getName()+"=" + budgetId;

		if (ETransactionType.EXPENSE.getType() == transactionTypeFilter) {
			selection += " AND recurrent."+PBContent.Dbrecurrent.Columns.TYPE.getName()+"="+ETransactionType.EXPENSE.getType();
		} else if (ETransactionType.INCOME.getType() == transactionTypeFilter) {
			selection += " AND recurrent."+PBContent.Dbrecurrent.Columns.TYPE.getName()+"="+ETransactionType.INCOME.getType();
		}

		// ALL_CATEGORIES (-1) here means "any account".
		if (accountFilter != ALL_CATEGORIES) {
			selection += " AND recurrent."+PBContent.Dbrecurrent.Columns.ACCOUNT_ID.getName()+"="+accountFilter;
		}
		// Keeps a recurring entry whenever its [start, end] range overlaps the window, not only
		// when it starts inside it. For example, an entry running Jan 1 to Dec 31 is kept for a
		// Mar 1 to Apr 30 window because its end is at or after Mar 1 and its start at or before
		// Apr 30.
		if (dateFromFilter != ALL_TIME_TIMESTAMP) {
			selection += " AND recurrent."+PBContent.Dbrecurrent.Columns.DATE_END.getName()+">="+dateFromFilter;
		}
		if (dateTillFilter != ALL_TIME_TIMESTAMP) {
			selection += " AND recurrent."+PBContent.Dbrecurrent.Columns.DATE_START.getName()+"<="+dateTillFilter;
		}
		
		// Newest start date first.
		selection += " ORDER BY recurrent."+PBContent.Dbrecurrent.Columns.DATE_START.getName()+" DESC";
		
		Log.d(TAG, selection);

		return context.getContentResolver().query(PBContent.ALL_RECURRING_TRANSACTIONS_FOR_BUDGET_URI, null, selection, null, null);
	}

	/**
     * Get all the transactions for the budget with given time constraints. 
     * 
     * @return CursorLoader for the transactions of the budget.
     */
	public CursorLoader getAllTransactionsForBudget(Context context, long budgetId, int transactionTypeFilter, long accountFilter, long dateFromFilter, long dateTillFilter, boolean onlyRecurrent) {
		Log.d(TAG, "getAllTransactionsForBudget() budgetId="+budgetId);

		// First half of a UNION ALL; both halves must yield the same thirteen columns in the same
		// order, so transaction rows fill date_start, date_end, repeat_type and parent_id with
		// integer zeros.
		String selection = "SELECT transactions."+Columns.ID.getName()+" AS _id, "+
				"transactions."+Columns.BUDGET_ID.getName()+" AS budget_id, "+
				"budgets."+PBContent.Dbbudgets.Columns.NAME.getName()+" AS budget_name, "+
				"transactions."+Columns.TYPE.getName()+" AS type, "+
				"transactions."+Columns.ACCOUNT_ID.getName()+" AS account_id, "+
				"accounts."+PBContent.Dbaccounts.Columns.NAME.getName()+" AS account_name, "+
				"transactions."+Columns.VALUE.getName()+" AS value, "+
				"transactions."+Columns.DESCRIPTION.getName()+" AS description, "+
				"transactions."+Columns.DATE.getName()+" AS date, " +
				"CAST(0 AS INTEGER) AS date_start, " +
				"CAST(0 AS INTEGER) AS date_end, " +
				"CAST(0 AS INTEGER) AS repeat_type, " +
				"CAST(0 AS INTEGER) AS parent_id " +
				"FROM transactions "+
				"LEFT JOIN accounts ON transactions."+Columns.ACCOUNT_ID.getName()+"=accounts."+PBContent.Dbaccounts.Columns.ID.getName()+", "+
				"budgets ON transactions."+Columns.BUDGET_ID.getName()+"=budgets."+PBContent.Dbbudgets.Columns.ID.getName()+" "+
				"WHERE ";

		// Restricts only the transactions half to rows with that fixed type value; the recurrent
		// half gets no matching condition.
		if (onlyRecurrent) {
			selection += "transactions."+Columns.TYPE.getName()+"=666 AND ";
		}
		// Unlike the other query builders, any type value other than -1 is inserted verbatim. Each
		// condition ends with " AND " so the budget condition appended afterwards always completes
		// the WHERE clause.
		if (transactionTypeFilter != ALL_TRANSACTION_TYPES) {
			selection += "transactions."+Columns.TYPE.getName()+"="+transactionTypeFilter+" AND ";
		}
		if (accountFilter != ALL_CATEGORIES) {
			selection += "transactions."+Columns.ACCOUNT_ID.getName()+"="+accountFilter+" AND ";
		}
		if (dateFromFilter != ALL_TIME_TIMESTAMP) {
			selection += "transactions."+Columns.DATE.getName()+" >= "+dateFromFilter+" AND ";
		}
		if (dateTillFilter != ALL_TIME_TIMESTAMP) {
			selection += "transactions."+Columns.DATE.getName()+" <= "+dateTillFilter+" AND ";
		}
		// Always appended last, so the WHERE never ends on a dangling AND and is never empty.
		selection += "transactions."+Columns.BUDGET_ID.getName()+"="+budgetId;
		// UNION ALL keeps every row of both halves without removing duplicates.
		selection += " UNION ALL ";
		// Recurrent rows put their start date in the date column and zero in date_start, so the
		// single ORDER BY on date sorts both kinds of row together.
		selection += "SELECT recurrent."+PBContent.Dbrecurrent.Columns.ID.getName()+" AS _id, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.BUDGET_ID.getName()+" AS budget_id, "+
				"budgets."+PBContent.Dbbudgets.Columns.NAME.getName()+" AS budget_name, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.TYPE.getName()+" AS type, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.ACCOUNT_ID.getName()+" AS account_id, "+
				"accounts."+PBContent.Dbaccounts.Columns.NAME.getName()+" AS account_name, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.VALUE.getName()+" AS value, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.DESCRIPTION.getName()+" AS description, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.DATE_START.getName()+" AS date, " +
				"CAST(0 AS INTEGER) AS date_start, " +
				"recurrent."+PBContent.Dbrecurrent.Columns.DATE_END.getName()+" AS date_end, " +
				"recurrent."+PBContent.Dbrecurrent.Columns.REPEAT_TYPE.getName()+" AS repeat_type, " +
				"recurrent."+PBContent.Dbrecurrent.Columns.MANUAL_PARENT_ID.getName()+" AS parent_id " +
				"FROM recurrent "+
				"LEFT JOIN accounts ON recurrent."+PBContent.Dbrecurrent.Columns.ACCOUNT_ID.getName()+"=accounts."+PBContent.Dbaccounts.Columns.ID.getName()+", "+
				"budgets ON recurrent."+PBContent.Dbrecurrent.Columns.BUDGET_ID.getName()+"=budgets."+PBContent.Dbbudgets.Columns.ID.getName()+" "+
				"WHERE ";

		if (transactionTypeFilter != ALL_TRANSACTION_TYPES) {
			selection += "recurrent."+Columns.TYPE.getName()+"="+transactionTypeFilter+" AND ";
		}
		if (accountFilter != ALL_CATEGORIES) {
			selection += "recurrent."+Columns.ACCOUNT_ID.getName()+"="+accountFilter+" AND ";
		}
		// Same overlap rule as getAllRecurringTransactionsForBudget: end on or after the window
		// start, start on or before the window end.
		if (dateFromFilter != ALL_TIME_TIMESTAMP) {
			selection += "recurrent."+PBContent.Dbrecurrent.Columns.DATE_END.getName()+" >= "+dateFromFilter+" AND ";
		}
		if (dateTillFilter != ALL_TIME_TIMESTAMP) {
			selection += "recurrent."+PBContent.Dbrecurrent.Columns.DATE_START.getName()+" <= "+dateTillFilter+" AND ";
		}
		selection += "recurrent."+PBContent.Dbrecurrent.Columns.BUDGET_ID.getName()+"="+budgetId;
		// This ORDER BY applies to the whole union result through the shared date alias.
		selection += " ORDER BY date DESC";
		
		Log.d(TAG, selection);

		// The query is not run here; it runs when the returned loader is started.
		return new CursorLoader(context, PBContent.ALL_TRANSACTIONS_FOR_BUDGET_URI, null, selection, null, null);
	}
	
	/**
     * Get CSV export.
     * 
     * @return Cursor with data or null if no data is available.
     */
	public Cursor getCSVExport(Context context) {
		Log.d(TAG, "getCSVExport()");

		// Exports every transaction of every budget with no filter; the LEFT JOINs keep rows whose
		// account or budget is missing, with null names.
		String selection = "SELECT transactions."+Columns.ID.getName()+" AS _id, "+
				"transactions."+Columns.TYPE.getName()+" AS ttype, "+
				"transactions."+Columns.VALUE.getName()+" AS tvalue, "+
				"accounts."+PBContent.Dbaccounts.Columns.NAME.getName()+" AS aname, "+
				"transactions."+Columns.DATE.getName()+" AS tdate, "+
				"transactions."+Columns.DESCRIPTION.getName()+" AS tdesc, "+
				"budgets."+PBContent.Dbbudgets.Columns.NAME.getName()+" AS bname, "+
				"budgets."+PBContent.Dbbudgets.Columns.CURRENCY.getName()+" AS bcurrency " +
				" FROM transactions " +
				"LEFT JOIN accounts ON transactions."+Columns.ACCOUNT_ID.getName()+"=accounts."+PBContent.Dbaccounts.Columns.ID.getName()+" "+
				"LEFT JOIN budgets ON transactions."+Columns.BUDGET_ID.getName()+"=budgets."+PBContent.Dbbudgets.Columns.ID.getName();
		
		// Grouped by budget name alphabetically, newest transaction first within each budget.
		selection += " ORDER BY budgets."+PBContent.Dbbudgets.Columns.NAME.getName()+" ASC, transactions."+Columns.DATE.getName()+" DESC";
		
		Log.d(TAG, selection);

		return context.getContentResolver().query(PBContent.CSV_EXPORT_URI, null, selection, null, null);
	}
	
	/**
     * Get recurrent CSV export.
     * 
     * @return Cursor with data or null if no data is available.
     */
	public Cursor getRecurringCSVExport(Context context) {
		Log.d(TAG, "getRecurringCSVExport()");

		// Same layout as the transaction export, with start, end and repeat type in place of a
		// single date.
		String selection = "SELECT recurrent."+PBContent.Dbrecurrent.Columns.ID.getName()+" AS _id, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.TYPE.getName()+" AS ttype, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.VALUE.getName()+" AS tvalue, "+
				"accounts."+PBContent.Dbaccounts.Columns.NAME.getName()+" AS aname, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.DATE_START.getName()+" AS tdate_start, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.DATE_END.getName()+" AS tdate_end, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.DESCRIPTION.getName()+" AS tdesc, "+
				"recurrent."+PBContent.Dbrecurrent.Columns.REPEAT_TYPE.getName()+" AS trepeat_type, "+
				"budgets."+PBContent.Dbbudgets.Columns.NAME.getName()+" AS bname, "+
				"budgets."+PBContent.Dbbudgets.Columns.CURRENCY.getName()+" AS bcurrency " +
				" FROM recurrent " +
				"LEFT JOIN accounts ON recurrent."+PBContent.Dbrecurrent.Columns.ACCOUNT_ID.getName()+"=accounts."+PBContent.Dbaccounts.Columns.ID.getName()+" "+
				"LEFT JOIN budgets ON recurrent."+PBContent.Dbrecurrent.Columns.BUDGET_ID.getName()+"=budgets."+PBContent.Dbbudgets.Columns.ID.getName();
		
		// Budget name ascending, then latest start date first.
		selection += " ORDER BY budgets."+PBContent.Dbbudgets.Columns.NAME.getName()+" ASC, recurrent."+PBContent.Dbrecurrent.Columns.DATE_START.getName()+" DESC";
		
		Log.d(TAG, selection);

		return context.getContentResolver().query(PBContent.RECURRING_CSV_EXPORT_URI, null, selection, null, null);
	}

	/**
     * Count the balance of the recurrent transaction with given id. 
     * Count in given time span.
     * 
     * @return Balance of the recurrent transaction with given id.
     */
	public BigDecimal countRecurringTransactionWithId(Context context, long transactionId, long timeFrom, long timeTill) {
	    Log.d(TAG, "countRecurringTransactionWithId() id="+transactionId);
	    
	    // A missing transaction leaves value at zero, so zero is returned.
	    TransactionElement transac = TransactionElement.getTransaction(context, transactionId, true);
		BigDecimal value = BigDecimal.ZERO;
		
		if (transac != null) {
			long repeatDateStartStamp = transac.getDateStart();
			long repeatDateEndStamp = transac.getDateEnd();
			
			//Used to gather all the statistics in give time span: end date
			long tmpEndDateStamp = repeatDateEndStamp;
			// Clamps the last counted date to the window end; -1 leaves the entry's own end date.
			if (timeTill != ALL_TIME_TIMESTAMP && tmpEndDateStamp > timeTill) {
				tmpEndDateStamp = timeTill;
			}

			//Used to gather all the statistics in give time span: beginning date
			long tmpStartDateStamp = repeatDateStartStamp;
			// Steps the start forward by whole repeat periods until it reaches timeFrom, so
			// counting begins at the first occurrence inside the window. Monthly from Jan 15 with
			// timeFrom Mar 1 steps Feb 15, then Mar 15, and stops there.
			if (timeFrom != ALL_TIME_TIMESTAMP) {
				Calendar cal = Calendar.getInstance();
				
				do {
					if (tmpStartDateStamp >= timeFrom) {
						break;
					}
					if (ETransactionRecurrency.DAILY.getRepeatType() == transac.getRepeatType()) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						// Occurrences are spaced by calendar units, not fixed millisecond counts,
						// so month lengths and daylight-saving shifts are honoured.
						cal.add(Calendar.DAY_OF_MONTH, 1);
						
					} else if (ETransactionRecurrency.WEEKLY.getRepeatType() == transac.getRepeatType()) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						// Calendar.add on WEEK_OF_MONTH moves the date by whole weeks, seven days
						// each, crossing month ends as needed.
						cal.add(Calendar.WEEK_OF_MONTH, 1);
						
					} else if (ETransactionRecurrency.MONTHLY.getRepeatType() == transac.getRepeatType()) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 1);
						
					} else if (ETransactionRecurrency.EVERY_3_MONTHS.getRepeatType() == transac.getRepeatType()) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 3);
						
					} else if (ETransactionRecurrency.EVERY_6_MONTHS.getRepeatType() == transac.getRepeatType()) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 6);
						
					} else if (ETransactionRecurrency.EVERY_12_MONTHS.getRepeatType() == transac.getRepeatType()) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 12);
						
					} else if (ETransactionRecurrency.EVERY_2_WEEKS.getRepeatType() == transac.getRepeatType()) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.WEEK_OF_MONTH, 2);
						
					} else if (ETransactionRecurrency.EVERY_3_WEEKS.getRepeatType() == transac.getRepeatType()) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.WEEK_OF_MONTH, 3);
						
					} else if (ETransactionRecurrency.EVERY_2_MONTHS.getRepeatType() == transac.getRepeatType()) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 2);
	
					} else if (ETransactionRecurrency.EVERY_4_MONTHS.getRepeatType() == transac.getRepeatType()) {
	
						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 4);
	
					} else if (ETransactionRecurrency.EVERY_5_MONTHS.getRepeatType() == transac.getRepeatType()) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 5);

					}
						
					// Takes the advanced date for the next comparison against timeFrom.
					tmpStartDateStamp = cal.getTimeInMillis();
					
					// Interrupt returns zero, which the caller cannot tell apart from a real zero
					// total.
					if (mShouldInterrupt.get() == true) {
						value = BigDecimal.ZERO;
			    		
			    		return value;
					}

				} while (true);
			}

			//count all the values for the recurring transaction
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(tmpStartDateStamp);
			DateFormat dat = DateFormat.getDateInstance(DateFormat.FULL);
			dat.setCalendar(cal);

			String timeStringStart = dat.format(cal.getTime());

			cal = Calendar.getInstance();
			cal.setTimeInMillis(tmpEndDateStamp);
			dat = DateFormat.getDateInstance(DateFormat.FULL);
			dat.setCalendar(cal);

			String timeStringEnd = dat.format(cal.getTime());

			int type = transac.getRepeatType();
			BigDecimal val = transac.getValue();

			Log.d(TAG, "type: "+type+", value: "+val+", new start date: "+timeStringStart+", new end date: "+timeStringEnd);


			// Only income and expense entries are counted; any other type returns zero.
			if (ETransactionType.INCOME.getType() == transac.getType() || ETransactionType.EXPENSE.getType() == transac.getType()) {

				// Each pass adds one occurrence at the current date and then advances, stopping
				// once the date passes the end, so an occurrence exactly on the end date counts.
				// Monthly from Mar 15 to May 15 counts Mar 15, Apr 15 and May 15, giving three
				// times the value.
				do {
					if (tmpStartDateStamp > tmpEndDateStamp) {
						Log.d(TAG, "recurring value: "+ value);
						break;
					}
										
					if (ETransactionRecurrency.DAILY.getRepeatType() == type) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.DAY_OF_MONTH, 1);
						
					} else if (ETransactionRecurrency.WEEKLY.getRepeatType() == type) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.WEEK_OF_MONTH, 1);
						
					} else if (ETransactionRecurrency.MONTHLY.getRepeatType() == type) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 1);
						
					} else if (ETransactionRecurrency.EVERY_3_MONTHS.getRepeatType() == type) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 3);
						
					} else if (ETransactionRecurrency.EVERY_6_MONTHS.getRepeatType() == type) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 6);
						
					} else if (ETransactionRecurrency.EVERY_12_MONTHS.getRepeatType() == type) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 12);
						
					} else if (ETransactionRecurrency.EVERY_2_WEEKS.getRepeatType() == type) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.WEEK_OF_MONTH, 2);
						
					} else if (ETransactionRecurrency.EVERY_3_WEEKS.getRepeatType() == type) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.WEEK_OF_MONTH, 3);
						
					} else if (ETransactionRecurrency.EVERY_2_MONTHS.getRepeatType() == type) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 2);

					} else if (ETransactionRecurrency.EVERY_4_MONTHS.getRepeatType() == type) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 4);

					} else if (ETransactionRecurrency.EVERY_5_MONTHS.getRepeatType() == type) {

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpStartDateStamp);
						cal.add(Calendar.MONTH, 5);

					}
						
					tmpStartDateStamp = cal.getTimeInMillis();
					
					// Added after advancing, but the amount belongs to the occurrence the loop
					// started this pass with.
					value = value.add(val);
					
					dat = DateFormat.getDateInstance(DateFormat.FULL);
					dat.setCalendar(cal);

					timeStringEnd = dat.format(cal.getTime());
					
					if (mShouldInterrupt.get() == true) {
						value = BigDecimal.ZERO;
			    		
			    		return value;
					}

		    	} while (true);
		    }
			
		}
	    return value;
	}
	
	/**
     * Count all balance for given budget id. 
     * 
     * @return Balance of all transactions for budget with given id.
     */
	public BigDecimal countBudgetWithID(Context context, long id, int transactionTypeFilter, long dateFromFilter, long dateTillFilter) {
	    Log.d(TAG, "countBudgetWithID() id="+id);
	    // Stays zero when the cursor is null or has no row.
	    BigDecimal value = BigDecimal.ZERO;

		// There is no all-types case here: the type value is always compared directly, so callers
		// pass a concrete income or expense type.
		String selection = "SELECT sum("+Columns.VALUE.getName()+") FROM transactions " +
				"WHERE "+Columns.BUDGET_ID.getName()+"="+id+" "
				+ "AND "+Columns.TYPE.getName()+"="+transactionTypeFilter;

		// Inclusive bounds; countBudgetBalanceTrend passes -1 as the start to get a running total
		// up to a date.
		if (dateFromFilter != ALL_TIME_TIMESTAMP) {
			selection += " AND " + Columns.DATE.getName()+">="+dateFromFilter;
		}
		if (dateTillFilter != ALL_TIME_TIMESTAMP) {
			selection += " AND " + Columns.DATE.getName()+"<="+dateTillFilter;
		}
		
		Log.d(TAG, selection);

		Cursor cc = context.getContentResolver().query(PBContent.COUNT_BUDGET_WITH_ID_URI, null, selection, null, null);

		if (cc != null) { 
			try {
				if (cc.moveToFirst()) {
					Log.d(TAG, "result (string): "+cc.getString(0));
					Log.d(TAG, "result (double): "+cc.getDouble(0));

					Double sum = cc.getDouble(0);
					if (sum != null) {
						// Going through String.valueOf keeps the short decimal form of the double,
						// so 12.1 becomes exactly 12.1 rather than the long binary expansion that
						// new BigDecimal(12.1) would give.
						value = new BigDecimal(String.valueOf(sum));
					}
				}
			} finally {
				// Closed in finally so the cursor is released even if reading it throws.
				cc.close();
			}
		}

		return value;
	}
	
	/**
     * Count all balance of recurrent transactions for given budget id. 
     * 
     * @return Balance of all recurrent transactions for budget with given id.
     */
	public BigDecimal countRecurringBudgetWithID(Context context, long id, int transactionTypeFilter, long dateFromFilter, long dateTillFilter) {
	    Log.d(TAG, "countRecurringBudgetWithID() id="+id);
		
		// Reuses the recurring query with all accounts, so only entries overlapping the window
		// and, for income or expense filters, of that type are returned.
		Cursor cc = getAllRecurringTransactionsForBudget(context, id, transactionTypeFilter, ALL_CATEGORIES, dateFromFilter, dateTillFilter);

		BigDecimal value = BigDecimal.ZERO;
		if (cc != null) { 
			try {
				if (cc.moveToFirst()) {
					do {
				    	// Columns are read as strings and parsed; a null repeat type, start or end
				    	// makes the parse throw NumberFormatException.
				    	int repeatType = Integer.valueOf(cc.getString( cc.getColumnIndex("trepeat_type") ));
				    	String repeatDateStart = cc.getString( cc.getColumnIndex("tdate_start") );
				    	String repeatDateEnd = cc.getString( cc.getColumnIndex("tdate_end") );
				    	BigDecimal repeatValue = BigDecimal.ZERO;
				    	// A null value counts as zero, so such an entry adds nothing however often
				    	// it repeats.
				    	if (cc.getString(cc.getColumnIndex("tvalue")) != null) {
				    		repeatValue = new BigDecimal(String.valueOf(cc.getDouble( cc.getColumnIndex("tvalue") )));
				    	}
				    	
				    	long repeatDateStartStamp = Long.valueOf(repeatDateStart);
				    	long repeatDateEndStamp = Long.valueOf(repeatDateEnd);
				    	
				    	//Used to gather all the statistics in give time span: end date
				    	long tmpEndDateStamp = repeatDateEndStamp;
				    	// Same end clamp as countRecurringTransactionWithId, applied per row.
				    	if (dateTillFilter != ALL_TIME_TIMESTAMP && tmpEndDateStamp > dateTillFilter) {
				    		tmpEndDateStamp = dateTillFilter;
				    	}
						
				    	//Used to gather all the statistics in give time span: beginning date
		    			long tmpStartDateStamp = repeatDateStartStamp;
		    			// Skips whole periods before dateFromFilter so only occurrences inside the
		    			// window are summed.
		    			if (dateFromFilter != ALL_TIME_TIMESTAMP) {
		    				Calendar cal = Calendar.getInstance();
		    				
		    				do {
		    					if (tmpStartDateStamp >= dateFromFilter) {
		    						break;
		    					}
		    					if (ETransactionRecurrency.DAILY.getRepeatType() == repeatType) {

		    						cal = Calendar.getInstance();
		    						cal.setTimeInMillis(tmpStartDateStamp);
		    						cal.add(Calendar.DAY_OF_MONTH, 1);
		    						
		    					} else if (ETransactionRecurrency.WEEKLY.getRepeatType() == repeatType) {

		    						cal = Calendar.getInstance();
		    						cal.setTimeInMillis(tmpStartDateStamp);
		    						cal.add(Calendar.WEEK_OF_MONTH, 1);
		    						
		    					} else if (ETransactionRecurrency.MONTHLY.getRepeatType() == repeatType) {

		    						cal = Calendar.getInstance();
		    						cal.setTimeInMillis(tmpStartDateStamp);
		    						cal.add(Calendar.MONTH, 1);
		    						
		    					} else if (ETransactionRecurrency.EVERY_3_MONTHS.getRepeatType() == repeatType) {

		    						cal = Calendar.getInstance();
		    						cal.setTimeInMillis(tmpStartDateStamp);
		    						cal.add(Calendar.MONTH, 3);
		    						
		    					} else if (ETransactionRecurrency.EVERY_6_MONTHS.getRepeatType() == repeatType) {

		    						cal = Calendar.getInstance();
		    						cal.setTimeInMillis(tmpStartDateStamp);
		    						cal.add(Calendar.MONTH, 6);
		    						
		    					} else if (ETransactionRecurrency.EVERY_12_MONTHS.getRepeatType() == repeatType) {

		    						cal = Calendar.getInstance();
		    						cal.setTimeInMillis(tmpStartDateStamp);
		    						cal.add(Calendar.MONTH, 12);
		    						
		    					} else if (ETransactionRecurrency.EVERY_2_WEEKS.getRepeatType() == repeatType) {

		    						cal = Calendar.getInstance();
		    						cal.setTimeInMillis(tmpStartDateStamp);
		    						cal.add(Calendar.WEEK_OF_MONTH, 2);
		    						
		    					} else if (ETransactionRecurrency.EVERY_3_WEEKS.getRepeatType() == repeatType) {

		    						cal = Calendar.getInstance();
		    						cal.setTimeInMillis(tmpStartDateStamp);
		    						cal.add(Calendar.WEEK_OF_MONTH, 3);
		    						
		    					} else if (ETransactionRecurrency.EVERY_2_MONTHS.getRepeatType() == repeatType) {

		    						cal = Calendar.getInstance();
		    						cal.setTimeInMillis(tmpStartDateStamp);
		    						cal.add(Calendar.MONTH, 2);

		    					} else if (ETransactionRecurrency.EVERY_4_MONTHS.getRepeatType() == repeatType) {

		    						cal = Calendar.getInstance();
		    						cal.setTimeInMillis(tmpStartDateStamp);
		    						cal.add(Calendar.MONTH, 4);

		    					} else if (ETransactionRecurrency.EVERY_5_MONTHS.getRepeatType() == repeatType) {

		    						cal = Calendar.getInstance();
		    						cal.setTimeInMillis(tmpStartDateStamp);
		    						cal.add(Calendar.MONTH, 5);

		    					}
		    						
		    					tmpStartDateStamp = cal.getTimeInMillis();
		    					
		    					// Returning from inside try still closes the cursor through the
		    					// finally block.
		    					if (mShouldInterrupt.get() == true) {
		    						value = BigDecimal.ZERO;
		    			    		
		    						return value;
		    					}

		    		    	} while (true);
		    			}
				    	
				    	//count all the values for the recurring transaction
			    		Calendar cal = Calendar.getInstance();
			    		cal.setTimeInMillis(tmpStartDateStamp);
						DateFormat dat = DateFormat.getDateInstance(DateFormat.FULL);
						dat.setCalendar(cal);

						String timeStringStart = dat.format(cal.getTime());

						cal = Calendar.getInstance();
						cal.setTimeInMillis(tmpEndDateStamp);
						dat = DateFormat.getDateInstance(DateFormat.FULL);
						dat.setCalendar(cal);

						String timeStringEnd = dat.format(cal.getTime());
						Log.d(TAG, "type: "+repeatType+", value: "+repeatValue+", new start date: "+timeStringStart+", new end date: "+timeStringEnd);
						
				    	// Tests the filter argument rather than the row's type; the query already
				    	// limited rows to that type. Any other filter value sums nothing.
				    	if (ETransactionType.INCOME.getType() == transactionTypeFilter || ETransactionType.EXPENSE.getType() == transactionTypeFilter) {
				    		
				    		// Counts occurrences from the adjusted start up to and including the
				    		// clamped end. For example, weekly from Jun 1 to Jun 22 counts Jun 1,
				    		// 8, 15 and 22.
				    		do {
				    			if (tmpStartDateStamp > tmpEndDateStamp) {
				    				break;
				    			}
			    				
					    		if (ETransactionRecurrency.DAILY.getRepeatType() == repeatType) {

				    				cal = Calendar.getInstance();
				    				cal.setTimeInMillis(tmpStartDateStamp);
				    				cal.add(Calendar.DAY_OF_MONTH, 1);
				    				
				    			} else if (ETransactionRecurrency.WEEKLY.getRepeatType() == repeatType) {

				    				cal = Calendar.getInstance();
				    				cal.setTimeInMillis(tmpStartDateStamp);
				    				cal.add(Calendar.WEEK_OF_MONTH, 1);
				    				
				    			} else if (ETransactionRecurrency.MONTHLY.getRepeatType() == repeatType) {

				    				cal = Calendar.getInstance();
				    				cal.setTimeInMillis(tmpStartDateStamp);
				    				cal.add(Calendar.MONTH, 1);
				    				
				    			} else if (ETransactionRecurrency.EVERY_3_MONTHS.getRepeatType() == repeatType) {

				    				cal = Calendar.getInstance();
				    				cal.setTimeInMillis(tmpStartDateStamp);
				    				cal.add(Calendar.MONTH, 3);
				    				
				    			} else if (ETransactionRecurrency.EVERY_6_MONTHS.getRepeatType() == repeatType) {

				    				cal = Calendar.getInstance();
				    				cal.setTimeInMillis(tmpStartDateStamp);
				    				cal.add(Calendar.MONTH, 6);
				    				
				    			} else if (ETransactionRecurrency.EVERY_12_MONTHS.getRepeatType() == repeatType) {

				    				cal = Calendar.getInstance();
				    				cal.setTimeInMillis(tmpStartDateStamp);
				    				cal.add(Calendar.MONTH, 12);
				    				
				    			} else if (ETransactionRecurrency.EVERY_2_WEEKS.getRepeatType() == repeatType) {

				    				cal = Calendar.getInstance();
				    				cal.setTimeInMillis(tmpStartDateStamp);
				    				cal.add(Calendar.WEEK_OF_MONTH, 2);
				    				
				    			} else if (ETransactionRecurrency.EVERY_3_WEEKS.getRepeatType() == repeatType) {

				    				cal = Calendar.getInstance();
				    				cal.setTimeInMillis(tmpStartDateStamp);
				    				cal.add(Calendar.WEEK_OF_MONTH, 3);
				    				
				    			} else if (ETransactionRecurrency.EVERY_2_MONTHS.getRepeatType() == repeatType) {

				    				cal = Calendar.getInstance();
				    				cal.setTimeInMillis(tmpStartDateStamp);
				    				cal.add(Calendar.MONTH, 2);

				    			} else if (ETransactionRecurrency.EVERY_4_MONTHS.getRepeatType() == repeatType) {

				    				cal = Calendar.getInstance();
				    				cal.setTimeInMillis(tmpStartDateStamp);
				    				cal.add(Calendar.MONTH, 4);

				    			} else if (ETransactionRecurrency.EVERY_5_MONTHS.getRepeatType() == repeatType) {

				    				cal = Calendar.getInstance();
				    				cal.setTimeInMillis(tmpStartDateStamp);
				    				cal.add(Calendar.MONTH, 5);

				    			}
					    		
				    			tmpStartDateStamp = cal.getTimeInMillis();

				    			// One repeatValue per occurrence, accumulated across every row of
				    			// the cursor.
				    			value = value.add(repeatValue);
				    			
				    			dat = DateFormat.getDateInstance(DateFormat.FULL);
				    			dat.setCalendar(cal);

				    			timeStringEnd = dat.format(cal.getTime());
				    			
				    			if (mShouldInterrupt.get() == true) {
				    				value = BigDecimal.ZERO;
				    	    		
				    				return value;
				    			}
							} while (true);
				    	}
					} while (cc.moveToNext());
				}
			} finally {
				cc.close();
			}
		}

		return value;
	}
	
	/**
     * Count all budget balance trend for given budget id with given time constraints. .
     * 
     * @return Balance trend of all transactions for given budget.
     */
	public ArrayList<HashMap<String, String>> countBudgetBalanceTrend(Context context, long budgetId, int numberOfValues, long timeFrom, long timeTill) {
		Log.d(TAG, "countBudgetBalanceTrend() budgetId=="+budgetId);
		// Stays null unless both an oldest and a newest transaction exist, so null means either no
		// data or an interrupt.
		ArrayList<HashMap<String, String>> data = null;
		
		//get time span basing on oldest and newest transaction in the budget (from timeFrom to timeTill)
		
		//get oldest transaction from budget
		TransactionElement oldestTransac = TransactionElement.getOldestTransaction(context, budgetId);
		if (oldestTransac != null) {
			long oldestTransactionTimestamp;
			// A recurring oldest entry contributes its start date.
			if (oldestTransac.isRecurrent()) {
				oldestTransactionTimestamp = oldestTransac.getDateStart();
			} else {
				oldestTransactionTimestamp = oldestTransac.getDate();
			}
			Log.d(TAG, "oldest transaction oldestTransactionTimestamp="+ CommonUtils.formatDate(context, oldestTransactionTimestamp));
			
			//get newest transaction from budget
			TransactionElement newestTransac = TransactionElement.getNewestTransaction(context, budgetId, ALL_CATEGORIES);
			if (newestTransac != null) {
				long newestTransactionTimestamp;
				if (newestTransac.isRecurrent()) {
					// A recurring newest entry contributes its end date, so the span covers all of
					// its occurrences.
					newestTransactionTimestamp = newestTransac.getDateEnd();
				} else {
					newestTransactionTimestamp = newestTransac.getDate();
				}
				Log.d(TAG, "newest transaction newestTransactionTimestamp="+ CommonUtils.formatDate(context, newestTransactionTimestamp));
				
				BudgetElement budget = BudgetElement.getBudget(context, budgetId);
				
				// Only each interval's till bound is used for the balance; from is just stored in
				// the map.
				ArrayList<ArrayList<Long>> fromTo = splitTimeInterval(context, timeFrom, timeTill, numberOfValues, oldestTransactionTimestamp, newestTransactionTimestamp);
				
				data = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < fromTo.size(); i++) {
					ArrayList<Long> interval = fromTo.get(i); 
					long from = interval.get(0);
					long till = interval.get(1);
					
					// Every point is a running balance from all time up to till, not the change
					// within the interval.
					BigDecimal budgetBalanceInInterval = countBudgetWithID(context, budgetId, ETransactionType.INCOME.getType(), ALL_TIME_TIMESTAMP, till);
					if (mShouldInterrupt.get() == true) {
						return null;
					}
					budgetBalanceInInterval = budgetBalanceInInterval.subtract( 
							countBudgetWithID(context, budgetId, ETransactionType.EXPENSE.getType(), ALL_TIME_TIMESTAMP, till));
					if (mShouldInterrupt.get() == true) {
						return null;
					}
					BigDecimal recurringBudgetBalanceInInterval = countRecurringBudgetWithID(context, budgetId, ETransactionType.INCOME.getType(), ALL_TIME_TIMESTAMP, till); 
					if (mShouldInterrupt.get() == true) {
						return null;
					}
					recurringBudgetBalanceInInterval = recurringBudgetBalanceInInterval.subtract(
							countRecurringBudgetWithID(context, budgetId, ETransactionType.EXPENSE.getType(), ALL_TIME_TIMESTAMP, till));
					
					
					// Example: income 500, expense 200, recurring income 3 x 100 and recurring
					// expense 0 up to till, with initial balance 1000, give 300 + 300 + 1000 =
					// 1600.
					BigDecimal currentBalanceInInterval = budgetBalanceInInterval.add(recurringBudgetBalanceInInterval);
					currentBalanceInInterval = currentBalanceInInterval.add(budget.getInitialBalance());
					// Returning null discards every point already built.
					if (mShouldInterrupt.get() == true) {
						return null;
					}
					
					//fill the map
					HashMap<String, String> point = new HashMap<String, String>();
					point.put(KEY_TREND_INTERVAL_FROM, String.valueOf(from));
					point.put(KEY_TREND_INTERVAL_TILL, String.valueOf(till));
					// toPlainString avoids exponent notation, so large or small balances stay
					// parseable as plain decimals.
					point.put(KEY_TREND_INTERVAL_VALUE, currentBalanceInInterval.toPlainString());
					point.put(KEY_TREND_INTERVAL_LABEL, BudgetCurrency.getFormattedCurrencyValue(currentBalanceInInterval, budget.getCurrency(), budget.getTrailingZeroes()));
					
					data.add(point);
				}
			}
		}
		
		return data;
	}
	
	/**
     * Split time span (timeFrom, timeTill) to number of intervals defined in numberOfValues. 
     * 
     * @return List of time intervals, values as from and till values for each interval.
     */
	private ArrayList<ArrayList<Long>> splitTimeInterval(Context context, long timeFrom, long timeTill, int numberOfValues, long oldestTransactionTimestamp, long newestTransactionTimestamp) {
		// Returns numberOfValues intervals: a leading [-1, start] interval, then numberOfValues-1
		// consecutive slices from start to end.
		Log.d(TAG, "splitTimeInterval() numberOfValues="+numberOfValues );
		ArrayList<ArrayList<Long>> values = new ArrayList<ArrayList<Long>>();
		ArrayList<Long> interval = new ArrayList<Long>();
		
		long processedTimeStamp = 0;
		// Both branches open with -1; only the start point differs, taken from timeFrom or, when
		// open, the oldest transaction.
		if (timeFrom == ALL_TIME_TIMESTAMP) {
			//add values: -1, timeStart
			interval.add(ALL_TIME_TIMESTAMP);
			processedTimeStamp = oldestTransactionTimestamp;
			interval.add(processedTimeStamp);
		} else {
			interval.add(ALL_TIME_TIMESTAMP);
			processedTimeStamp = timeFrom;
			interval.add(processedTimeStamp);
		}
		values.add(interval);
		
		long endTimeStamp = 0;
		// An open end falls back to the newest transaction's timestamp.
		if (timeTill == ALL_TIME_TIMESTAMP) {
			endTimeStamp = newestTransactionTimestamp;
		} else {
			endTimeStamp = timeTill;
		}

		//get diff
		long timestampLength = endTimeStamp - processedTimeStamp;
		Log.d(TAG, "timestampLength="+timestampLength);
		// numberOfValues must be at least 2; with 1 this integer division by zero throws
		// ArithmeticException. Example: start 0, end 1000, numberOfValues 4 gives a step of 333.
		long timestampDiff = timestampLength / (numberOfValues-1);
		Log.d(TAG, "timestampDiff="+timestampDiff);
		Log.d(TAG, "timestampDiff * numberOfValues = "+(timestampDiff * (numberOfValues-1)) );

		for (int i = 0; i < numberOfValues-1; i++) {
			interval = new ArrayList<Long>();
			interval.add(processedTimeStamp);
			Log.d(TAG, "i="+i+": from="+CommonUtils.formatDate(context, processedTimeStamp));
			// The last slice ends exactly at endTimeStamp to absorb the division remainder.
			// Continuing the example, the result is [-1,0], [0,333], [333,666], [666,1000].
			if (i == numberOfValues-2) {
				processedTimeStamp = endTimeStamp;
			} else {
				processedTimeStamp += timestampDiff;
			}
			interval.add(processedTimeStamp);
			Log.d(TAG, "i="+i+": till="+CommonUtils.formatDate(context, processedTimeStamp));
			
			values.add(interval);
		}
		
		return values;
	}
}
