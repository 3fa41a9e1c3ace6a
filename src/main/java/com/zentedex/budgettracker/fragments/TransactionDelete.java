package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.util.Log;

/**
 * Confirmation dialog that deletes one transaction by id. The id comes from the arguments under
 * KEY_TRANSACTION_ID, and KEY_TRANSACTION_RECURRENCY tells which table holds it.
 */
public class TransactionDelete
extends DialogFragment
{
	
	public static final String TAG = "TransactionDelete";
	
	public static final String KEY_TRANSACTION_ID = "KEY_TRANSACTION_ID";
	public static final String KEY_TRANSACTION_RECURRENCY = "KEY_TRANSACTION_RECURRENCY";
	
	private ICommonFragmentCallback callbackActivity;	// Hosting activity
	
	// State
	private long mTransactionId;	
	private boolean mTransactionRecurrency;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After recreation, the id and flag saved in onSaveInstanceState take precedence over the
		// arguments.
		Bundle state = savedInstanceState == null ? getArguments() : savedInstanceState;
		mTransactionId = state.getLong(KEY_TRANSACTION_ID);
		mTransactionRecurrency = state.getBoolean(KEY_TRANSACTION_RECURRENCY);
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
		builder.setTitle(R.string.delete_transaction);
		builder.setMessage(R.string.transaction_delete_confirmation);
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
		
		// Keeps the id and flag across recreation so a restored dialog deletes the same transaction.
		outState.putLong(KEY_TRANSACTION_ID, mTransactionId);
		outState.putBoolean(KEY_TRANSACTION_RECURRENCY, mTransactionRecurrency);
	}
	
	/**
	 * Delete the transaction from the table its flag names, show a confirmation and go back.
	 */
	private void onDeleteClicked()
	{
		Log.d(TAG, "onDeleteClicked()");
		
		// The returned row count is only logged. The toast and navigation happen even when 0 rows
		// were deleted.
		int deletedRows = TransactionElement.deleteTransaction(getActivity(), mTransactionId, mTransactionRecurrency);
		
		Log.d(TAG, "deleted rows (transaction id=" + mTransactionId + "): " + deletedRows);
		
		Toast.makeText(getActivity(), getString(R.string.transaction_deleted), Toast.LENGTH_SHORT).show();
		
		// Close the fragment
		callbackActivity.goBack(this);
	}
	
}
