package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.util.Log;

/**
 * Confirmation dialog that deletes one category by id. The id comes from the arguments under
 * KEY_CATEGORY_ID.
 */
public class CategoryDelete
extends DialogFragment
{
	
	public static final String TAG = "CategoryDelete";
	
	public static final String KEY_CATEGORY_ID = "KEY_CATEGORY_ID";
	
	private ICommonFragmentCallback callbackActivity;	// Hosting activity
	
	// State
	private long mCategoryId;	
	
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
			mCategoryId = getArguments().getLong(KEY_CATEGORY_ID);
		}
		else
		{
			// After recreation, the id saved in onSaveInstanceState takes precedence over the
			// arguments.
			mCategoryId = savedInstanceState.getLong(KEY_CATEGORY_ID);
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
		builder.setTitle(R.string.delete_category);

		// Dialog Message
		builder.setMessage(R.string.category_delete_confirmation);
		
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
		// Both buttons dismiss the dialog after their handler runs.
		return builder.create();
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
		
		// Keeps the id across recreation so a restored dialog deletes the same category.
		outState.putLong(KEY_CATEGORY_ID, mCategoryId);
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
	 * Delete the category, show a confirmation and go back.
	 */
	private void onDeleteClicked()
	{
		Log.d(TAG, "onDoneClicked()");
		
		// The returned row count is only logged. The toast and navigation happen even when 0 rows
		// were deleted.
		int deletedRows = CategoryElement.deleteCategory(getActivity(), mCategoryId);
		
		Log.d(TAG, "deleted rows (category id=" + mCategoryId + "): " + deletedRows);
		
		Toast.makeText(getActivity(), getString(R.string.category_deleted), Toast.LENGTH_SHORT).show();
		
		// Close the fragment
		callbackActivity.goBack(this);
	}
	
}
