/*
 * Fills category list rows from a cursor: newView inflates the row layout, and bindView writes the
 * name and a coloured type label. Alongside, it keeps a map of selected list positions that
 * callers add to, remove from and clear; bindView never reads it.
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
import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.fragments.util.ColorProvider;
import com.zentedex.budgettracker.provider.PBContent;

import java.util.HashMap;
import java.util.Set;

/**
 * Adapter setup for categories. The cursor holds only id, name and type.
 */
public class CategoryCursorAdapter extends CursorAdapter {
    private static final String TAG = CategoryCursorAdapter.class.getSimpleName();

    private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

    private LayoutInflater mInflater;

	public CategoryCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
        // Looked up once here so that every newView call reuses the same inflater.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent supplies layout params, but the list attaches the row itself.
        return mInflater.inflate(R.layout.category_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView typeTextView = (TextView) view.findViewById(R.id.typeTextView);
        // Column indexes are resolved by name on each bind.
        titleTextView.setText(cursor.getString(cursor.getColumnIndex(PBContent.Dbaccounts.Columns.NAME.getName())));

        // Type label and colour as the category detail shows them; any other type leaves the
        // label empty.
        int type = cursor.getInt(cursor.getColumnIndex(PBContent.Dbaccounts.Columns.TYPE.getName()));
        if (CategoryElement.ECategoryType.EXPENSE.getType() == type) {
            typeTextView.setText(R.string.expense);
            typeTextView.setTextColor(ColorProvider.getExpenseColor(context));
        } else if (CategoryElement.ECategoryType.INCOME.getType() == type) {
            typeTextView.setText(R.string.income);
            typeTextView.setTextColor(ColorProvider.getIncomeColor(context));
        } else {
            typeTextView.setText(null);
        }
	}

	public void setNewSelection(int position, boolean value) {
        // Keys are list positions. A false value still counts as selected, because only keys are
        // returned.
        mSelection.put(position, value);
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // This is a live view of the current map. After clearSelection it still reflects the old,
        // discarded map.
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
    }

    public void clearSelection() {
        // Replaced rather than cleared, so sets returned earlier keep their contents.
        mSelection = new HashMap<Integer, Boolean>();
    }
}
