package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.util.Log;

/**
 * Confirmation dialog that deletes one budget by id. The id comes from the arguments under
 * KEY_BUDGET_ID. The budget's transactions are left in place.
 */
public class BudgetDelete
extends DialogFragment
{
	
	public static final String TAG = "BudgetDelete";
	
	public static final String KEY_BUDGET_ID = "KEY_BUDGET_ID";
	
	private ICommonFragmentCallback callbackActivity;	// Hosting activity
	
	// State
	private long mBudgetId;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After recreation, the id saved in onSaveInstanceState takes precedence over the
		// arguments.
		mBudgetId = (savedInstanceState == null ? getArguments() : savedInstanceState).getLong(KEY_BUDGET_ID);
	}
	
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);
		
		callbackActivity = (ICommonFragmentCallback) activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(TAG, "onCreateDialog()");
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_budget);
		builder.setMessage(R.string.budget_delete_confirmation);
		// Cancel deletes nothing; both buttons dismiss the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDeleteClicked();
			}
		});
		return builder.create();
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		
		// Keeps the id across recreation so a restored dialog deletes the same budget.
		outState.putLong(KEY_BUDGET_ID, mBudgetId);
	}
	
	/**
	 * Delete the budget, show a confirmation, refresh the budget list and widgets and go back.
	 */
	private void onDeleteClicked()
	{
		Log.d(TAG, "onDeleteClicked()");
		
		// The returned row count is only logged. The toast and navigation happen even when 0 rows
		// were deleted.
		int deletedRows = BudgetElement.deleteBudget(getActivity(), mBudgetId);
		
		Log.d(TAG, "deleted rows (budget id=" + mBudgetId + "): " + deletedRows);
		
		Toast.makeText(getActivity(), getString(R.string.budget_deleted), Toast.LENGTH_SHORT).show();
		
		// The drawer's budget spinner and the widgets list budgets too.
		callbackActivity.refreshBudgetsList();
		PocketBudget.updateMyWidgets(getActivity(), false);
		
		// Close the fragment
		callbackActivity.goBack(this);
	}
	
}
