/*
 * Shows a title and a message in an alert dialog with a single close button. Both strings come
 * from the fragment arguments under KEY_INFO_TITLE and KEY_INFO_MESSAGE on first creation. They
 * are written back to saved state under the same keys and read from there after recreation, so
 * onCreateDialog gets the same text both times. The host activity has to implement
 * ICommonFragmentCallback, because onAttach casts it to that type.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.util.Log;

public class InfoDialog extends DialogFragment {

	public static final String TAG = "InfoDialog";

	public static final String KEY_INFO_TITLE = "KEY_INFO_TITLE";
	public static final String KEY_INFO_MESSAGE = "KEY_INFO_MESSAGE";
	
	private String mInfoTitle;
	private String mInfoMessage;
	
	private ICommonFragmentCallback callbackActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);
		
		// Arguments are read only on first creation; after recreation the strings that
		// onSaveInstanceState stored are used instead.
		if (savedInstanceState == null) {
			
			Bundle args = getArguments();
			mInfoTitle = args.getString(KEY_INFO_TITLE);
			mInfoMessage = args.getString(KEY_INFO_MESSAGE);

		} else {
			
			mInfoTitle = savedInstanceState.getString(KEY_INFO_TITLE);
			mInfoMessage = savedInstanceState.getString(KEY_INFO_MESSAGE);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);

		// Throws ClassCastException if the activity does not implement ICommonFragmentCallback.
		callbackActivity = (ICommonFragmentCallback) activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(TAG, "onCreateDialog()");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(mInfoTitle);
	    builder.setMessage(mInfoMessage);
	    // Pressing an AlertDialog button closes the dialog by itself, so this listener only adds
	    // the onCloseClicked hook on top of that.
	    builder.setNeutralButton(R.string.close, 
	    		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onCloseClicked();
					}
				});
	    // Create the AlertDialog object and return it
	    return builder.create();
	}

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

		// Stores both strings under the argument keys so onCreate can read them back the same way
		// after recreation.
		outState.putString(KEY_INFO_TITLE, mInfoTitle);
		outState.putString(KEY_INFO_MESSAGE, mInfoMessage);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		Log.d(TAG, "onViewStateRestored() savedInstanceState=" + savedInstanceState);
		super.onViewStateRestored(savedInstanceState);
	}
	
	private void onCloseClicked() {
		Log.d(TAG, "onCloseClicked()");
	}
	
}
