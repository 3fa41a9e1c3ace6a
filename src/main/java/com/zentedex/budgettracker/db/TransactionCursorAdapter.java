/*
 * Binds each row of a transaction cursor into a list item and picks one of two layouts per row.
 * Rows whose date_end is positive show a repeat-type title with start and end dates in place of
 * the single date. The amount is formatted with the currency and trailing-zeroes settings from
 * default shared preferences, and the category type picks expense or income colours. Two
 * position-keyed maps sit beside the binding: a selection map that only callers write, and a
 * recurrence map that bindView fills, so isRecurrent(int) only knows rows bound since the last
 * clearSelection.
 */
package com.zentedex.budgettracker.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.fragments.util.ColorProvider;
import com.zentedex.budgettracker.util.BudgetCurrency;
import com.zentedex.budgettracker.util.CommonUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

public class TransactionCursorAdapter extends CursorAdapter {
	
	private static final String TAG = "TransactionCursorAdapter";

	/**
	 * Obtained once in the constructor from the layout inflater service and reused by newView for
	 * every row.
	 */
	private LayoutInflater mInflater;
	
	/**
	 * Selection state keyed by list position; only the public selection methods write it, and
	 * binding never touches it.
	 */
	private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
	/**
	 * Recurrence flag per list position, rewritten on every bindView and read back through
	 * isRecurrent(int).
	 */
	private HashMap<Integer, Boolean> mSelectionRecurrent = new HashMap<Integer, Boolean>();
		
	public TransactionCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * A row counts as recurrent only when date_end is greater than zero; a stored 0 or a negative
	 * value takes the one-off layout.
	 */
	private boolean isRecurrent(Cursor cursor){
		long dateEnd = cursor.getLong(cursor.getColumnIndex("date_end"));
		
		if (dateEnd > 0){
			return true;
		}else{
			return false;
		}		
	}
	
	@Override
	public View newView(final Context context, Cursor cursor, ViewGroup parent) {
		// Passing parent with attachToRoot false gives the item the parent's layout params but
		// leaves attaching to the list.
		return mInflater.inflate(R.layout.transaction_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// CursorAdapter moves the cursor to the row being bound before calling bindView, so the
		// cursor position doubles as the adapter position used as the map key.
		int position = cursor.getPosition();
		if (isRecurrent(cursor)){
			mSelectionRecurrent.put(position, true);
			bindViewRecurrent(view, context, cursor);
		}else{
			mSelectionRecurrent.put(position, false);
			bindViewNonRecurrent(view, context, cursor);
		}
	}		
	
	private void bindViewRecurrent(View view, Context context, Cursor cursor){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		TextView amountTextView = (TextView) view.findViewById(R.id.amountTextView);
		TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
		TextView categoryTextView = (TextView) view.findViewById(R.id.categoryTextView);
		TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
		TextView recurrentTextView = (TextView) view.findViewById(R.id.recurrentTextView);
		
		// Views are recycled between both row kinds, so each bind path sets the visibility of the
		// date and recurrence lines explicitly; here the date is hidden because the recurrence
		// line carries both dates.
		dateTextView.setVisibility(View.GONE);
		
		String categoryName = cursor.getString(cursor.getColumnIndex("account_name"));
		// Going through String.valueOf keeps the short decimal form of the double, so 0.1 becomes
		// BigDecimal 0.1 rather than the long binary expansion of new BigDecimal(double).
		BigDecimal balanceBigDecimal = new BigDecimal(String.valueOf(cursor.getDouble(cursor.getColumnIndex("value"))));
		String balanceFormatted = BudgetCurrency.getFormattedCurrencyValue(balanceBigDecimal, 
				sharedPreferences.getString("PREF_KEY_SELECTED_BUDGET_CURRENCY", "default"),
				sharedPreferences.getInt("PREF_KEY_SELECTED_BUDGET_TRAILING_ZEROES", 1));
	
		long dateStart = cursor.getLong(cursor.getColumnIndex("date"));
		long dateEnd = cursor.getLong(cursor.getColumnIndex("date_end"));
		
		String recurrentDateStart = CommonUtils.formatDate(context, dateStart);
		String recurrentDateEnd = CommonUtils.formatDate(context, dateEnd);
		// Text reads as the title for the repeat_type value followed by "start - end", both dates
		// formatted the same way.
		String recurrentInfoText = String.format("%s %s - %s", TransactionElement.ETransactionRecurrency.getTitle(context, cursor.getInt(cursor.getColumnIndex("repeat_type"))),
				recurrentDateStart, recurrentDateEnd);
		
		recurrentTextView.setText(recurrentInfoText);
		recurrentTextView.setVisibility(View.VISIBLE);
		
		int categoryType = cursor.getInt(cursor.getColumnIndex("type"));	
		
		// When type matches neither expense nor income, colours and frame stay as the recycled
		// view had them.
		if (CategoryElement.ECategoryType.EXPENSE.getType() == categoryType){
			amountTextView.setTextColor(ColorProvider.getExpenseColor(context));
			categoryTextView.setTextColor(ColorProvider.getExpenseColor(context));
			categoryTextView.setBackgroundResource(R.drawable.expense_transaction_frame);
		}else if (CategoryElement.ECategoryType.INCOME.getType() == categoryType){
			amountTextView.setTextColor(ColorProvider.getIncomeColor(context));
			categoryTextView.setTextColor(ColorProvider.getIncomeColor(context)); 
			categoryTextView.setBackgroundResource(R.drawable.income_transaction_frame);
		}
		
		String description = cursor.getString(cursor.getColumnIndex("description"));
		
		amountTextView.setText(balanceFormatted);
		categoryTextView.setText(categoryName);
		
		// A null or empty description hides the line, so a recycled view does not show the
		// previous row's text.
		if (description != null && !description.isEmpty()){
			descriptionTextView.setVisibility(View.VISIBLE);
			descriptionTextView.setText(description);
		}else{
			descriptionTextView.setVisibility(View.GONE);
		}
	}
	
	private void bindViewNonRecurrent(View view, Context context, Cursor cursor){
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		TextView amountTextView = (TextView) view.findViewById(R.id.amountTextView);
		TextView dateTextView = (TextView) view.findViewById(R.id.dateTextView);
		TextView categoryTextView = (TextView) view.findViewById(R.id.categoryTextView);
		TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
		TextView recurrentTextView = (TextView) view.findViewById(R.id.recurrentTextView);
		
		recurrentTextView.setVisibility(View.GONE);
		dateTextView.setVisibility(View.VISIBLE);
		
		String categoryName = cursor.getString(cursor.getColumnIndex("account_name"));
		BigDecimal balanceBigDecimal = new BigDecimal(String.valueOf(cursor.getDouble(cursor.getColumnIndex("value"))));
		String balanceFormatted = BudgetCurrency.getFormattedCurrencyValue(balanceBigDecimal, 
				sharedPreferences.getString("PREF_KEY_SELECTED_BUDGET_CURRENCY", "default"),
				sharedPreferences.getInt("PREF_KEY_SELECTED_BUDGET_TRAILING_ZEROES", 1));
	
		int categoryType = cursor.getInt(cursor.getColumnIndex("type"));	
		
		if (CategoryElement.ECategoryType.EXPENSE.getType() == categoryType){
			amountTextView.setTextColor(ColorProvider.getExpenseColor(context));
			categoryTextView.setTextColor(ColorProvider.getExpenseColor(context));
			categoryTextView.setBackgroundResource(R.drawable.expense_transaction_frame);
		}else if (CategoryElement.ECategoryType.INCOME.getType() == categoryType){
			amountTextView.setTextColor(ColorProvider.getIncomeColor(context));
			categoryTextView.setTextColor(ColorProvider.getIncomeColor(context)); 
			categoryTextView.setBackgroundResource(R.drawable.income_transaction_frame);
		}
		
		long dateCreated = cursor.getLong(cursor.getColumnIndex("date"));		
		String dateCreatedFormatted = CommonUtils.formatDate(context, dateCreated);
		
		String description = cursor.getString(cursor.getColumnIndex("description"));
		
		amountTextView.setText(balanceFormatted);
		dateTextView.setText(dateCreatedFormatted);
		categoryTextView.setText(categoryName);
		
		if (description != null && !description.isEmpty()){
			descriptionTextView.setVisibility(View.VISIBLE);
			descriptionTextView.setText(description);
		}else{
			descriptionTextView.setVisibility(View.GONE);
		}
	}
	
	public void setNewSelection(int position, boolean value) {
		mSelection.put(position, value);
	}

	public boolean isPositionChecked(int position) {
		Boolean result = mSelection.get(position);
		// Positions never set report false instead of failing on unboxing null.
		return result == null ? false : result;
	}

	/**
	 * Returns the live key set, which also holds positions stored as false; only removeSelection
	 * drops a position, and after clearSelection the returned set still belongs to the old map.
	 */
	public Set<Integer> getCurrentCheckedPosition() {
		return mSelection.keySet();
	}
	
	public void removeSelection(int position) {
		mSelection.remove(position);
	}
	
	public void clearSelection() {
		// Replacing the maps rather than clearing them leaves sets handed out earlier with their
		// keys; the recurrence map refills as rows are bound again.
		mSelection = new HashMap<Integer, Boolean>();
		mSelectionRecurrent = new HashMap<Integer, Boolean>();
	}
	
	public boolean isRecurrent(int position) {
		// Positions not bound since the last clear answer false.
		return mSelectionRecurrent.get(position) != null ? mSelectionRecurrent.get(position) : false;
	}
}
