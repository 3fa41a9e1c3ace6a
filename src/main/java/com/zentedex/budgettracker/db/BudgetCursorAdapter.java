/*
 * Binds budget rows from a Cursor to list items. Each item shows the budget name, with a currency
 * symbol when one is set, and a description that is hidden when blank. Alongside the cursor it
 * keeps a position-to-Boolean selection map that callers update and query by list position.
 */
package com.zentedex.budgettracker.db;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.provider.PBContent;
import com.zentedex.budgettracker.util.BudgetCurrency;

import java.util.HashMap;
import java.util.Set;

/**
 * Adapter setup for budgets
 */
public class BudgetCursorAdapter extends CursorAdapter {
    private static final String TAG = BudgetCursorAdapter.class.getSimpleName();

    /**
     * Maps list positions to their checked state. It is kept apart from the cursor, so positions
     * are not shifted when the cursor's rows change.
     */
    private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
    
    private LayoutInflater mInflater;

	public BudgetCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false to inflate keeps the item out of parent, because the list attaches it
        // itself.
        return mInflater.inflate(R.layout.budget_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
        String name = cursor.getString(cursor.getColumnIndex(PBContent.Dbbudgets.Columns.NAME.getName()));
        String currency = cursor.getString(cursor.getColumnIndex(PBContent.Dbbudgets.Columns.CURRENCY.getName()));
        // Any currency other than the literal "default" adds its symbol to the title, so a budget
        // "Trip" shows as "Trip (symbol)".
        if (!currency.equals("default")) {
            name += " (" + BudgetCurrency.getCurrencySymbol(currency) + ")";
        }
        titleTextView.setText(name);

        String descr = cursor.getString(cursor.getColumnIndex(PBContent.Dbbudgets.Columns.DESCRIPTION.getName()));
        // A view is set back to VISIBLE here because a recycled item may have been hidden by an
        // earlier row with no description.
        if ((descr != null) && (!descr.isEmpty())) {
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(descr);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }
	}
	
	public void setNewSelection(int position, boolean value) {
        // Storing false still keeps the position as a key, so it stays in
        // getCurrentCheckedPosition until removeSelection drops it.
        mSelection.put(position, value);
    }

    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        // A position never stored counts as unchecked.
        return result == null ? false : result;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // Returns the map's live key view. It includes positions stored as false, and it is left
        // pointing at the old map after clearSelection.
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
    }

    public void clearSelection() {
        // Replaces the map rather than emptying it.
        mSelection = new HashMap<Integer, Boolean>();
    }
}
