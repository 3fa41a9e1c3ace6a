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
		
		// There are no custom menu items defined for this fragment
		setHasOptionsMenu(false);
		
		// Restore state
		if(savedInstanceState == null)
		{
			// On first creation the arguments are required; without them getArguments() is null
			// and this throws.
			mBudgetId = getArguments().getLong(KEY_BUDGET_ID);
		}
		else
		{
			// After recreation, the id saved in onSaveInstanceState takes precedence over the
			// arguments.
			mBudgetId = savedInstanceState.getLong(KEY_BUDGET_ID);
		}
	}
	
	
	/** 
	 * Called when a fragment is first attached to its activity.
	 * onCreate(Bundle) will be called after this.
	 * 
	 * @param activity the hosting activity
	 */
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);
		
		callbackActivity = (ICommonFragmentCallback) activity;
	}
	
	
	/**
	 * Callback for creating dialogs that are managed (saved and restored) for you 
	 * by the activity.
	 *
	 * @param savedInstanceState The last saved instance state of the Fragment,
     * or null if this is a freshly created Fragment.
	 * 
	 * @return Return a new Dialog instance to be displayed by the fragment.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(TAG, "onCreateDialog()");
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Set Dialog Title
		builder.setTitle(R.string.delete_budget);

		// Dialog Message
		builder.setMessage(R.string.budget_delete_confirmation);
		
		// Negative Button
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancelClicked();
			}
		});
		
		// Positive Button
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDeleteClicked();
			}
		});
		
		// Create the alert dialog
		final AlertDialog dialog = builder.create();
		
		// Both buttons dismiss the dialog after their handler runs.
		return dialog;
	}	
	
	
	
	/** 
	 * Called when the fragment's activity has been created.
	 * 
	 * At this point, the fragment's own view hierarchy has been created.
	 * You can safely access the activity's UI and defined IDs from
	 * here. You can also start managing your own cursor here.
	 * 
	 * onActivityCreated(Bundle) is called at the end of onCreate(Bundle) 
	 * of the hosting activity.
	 * 
	 * @param savedInstanceState Bundle with the last known state or null
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
	}

	
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach()");
		
		super.onDetach();
	}
	
	
	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView()");
		
		super.onDestroyView();
	}

	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		
		super.onSaveInstanceState(outState);
		
		// Keeps the id across recreation so a restored dialog deletes the same budget.
		outState.putLong(KEY_BUDGET_ID, mBudgetId);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		Log.d(TAG, "onViewStateRestored() savedInstanceState=" + savedInstanceState);
		super.onViewStateRestored(savedInstanceState);
	}
	
	
	/**
	 * The deletion was cancelled; nothing is deleted.
	 */
	private void onCancelClicked()
	{
		Log.d(TAG, "onCancelClicked()");
	}
	
	
	/**
	 * Delete the budget, show a confirmation, refresh the budget list and widgets and go back.
	 */
	private void onDeleteClicked()
	{
		Log.d(TAG, "onDoneClicked()");
		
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
