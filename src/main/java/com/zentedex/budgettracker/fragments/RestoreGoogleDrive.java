package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.DbGoogleDriveSync;
import com.zentedex.budgettracker.db.IDbCloudSync;
import com.zentedex.budgettracker.db.IDbCloudSyncCallback;
import com.zentedex.budgettracker.provider.PBContent;
import com.zentedex.budgettracker.util.Log;

/**
 * Confirmation dialog that downloads the database file from Google Drive for the picked account
 * over the local one. The syncer connects first; the restore then runs on a background thread,
 * after which the provider reopens the database and the lists, the budget spinner and the widgets
 * are refreshed. It reuses the same dialog to show the result.
 */
public class RestoreGoogleDrive extends DialogFragment implements IDbCloudSyncCallback {
   public static final String TAG = "RestoreGoogleDrive";
   public static final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";

   private ICommonFragmentCallback callbackActivity;

   private String mAccountName;

   private IDbCloudSync mDbCloudSync;
   private DbRestore mDbRestore;
   private ProgressDialog mPd;

   // constructor
   public RestoreGoogleDrive() {
      // empty
   }

   public void setAccountName(String accountName) {
      mAccountName = accountName;
   }

   // fragment lifecycle
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(false);
      if (savedInstanceState != null) {
         mAccountName = savedInstanceState.getString(KEY_ACCOUNT_NAME);
      }
      mDbRestore = null;
   }

   @Override
   public void onAttach(Activity activity) {
      Log.d(TAG, "onAttach()");
      super.onAttach(activity);
      callbackActivity = ((ICommonFragmentCallback) activity);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Log.d(TAG, "onCreateDialog()");
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.restore_google_drive_title);
      builder.setMessage(getActivity().getString(R.string.restore_google_drive_confirmation, mAccountName));

      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // do nothing since onCancelClicked inside onStart() will be called
         }
      });
      // onStart replaces these stock listeners with View listeners so the dialog stays open
      // while restoring.
      builder.setPositiveButton(R.string.restore_action, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // do nothing since onRestoreClicked inside onStart() will be called
         }
      });
      // The only button left visible after the restore.
      builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dismiss();
         }
      });
      Dialog dialog = builder.create();
      return dialog;
   }

   @Override
   public void onStart() {
      Log.d(TAG, "onStart()");
      // The dialog's buttons exist only once super.onStart has shown the dialog.
      super.onStart();

      AlertDialog d = (AlertDialog) getDialog();
      if (d != null) {
         Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
         positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onRestoreClicked();
            }
         });
         Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
         negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onCancelClicked();
            }
         });

         // hide the neutral button at first
         Button neutral = d.getButton(AlertDialog.BUTTON_NEUTRAL);
         neutral.setVisibility(View.GONE);
      }
   }

   @Override
   public void onDestroyView() {
      Log.d(TAG, "onDestroyView()");
      super.onDestroyView();
      // Stops the restore and dismisses the progress dialog, so no window outlives this view.
      cancelDbRestore();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      Log.d(TAG, "onSaveInstanceState()");
      super.onSaveInstanceState(outState);
      outState.putString(KEY_ACCOUNT_NAME, mAccountName);
   }

   // IDbCloudSyncCallback
   @Override
   public void connected() {
      Log.d(TAG, "connected()");
      // The dialog may have been closed while the connection waited.
      if (!isAdded()) {
         return;
      }
      if (mPd != null) {
         mPd.dismiss();
      }
      mDbRestore = new DbRestore(getActivity());
      mDbRestore.execute();
   }

   @Override
   public void connectionError() {
      Log.d(TAG, "connectionError()");
      if (!isAdded()) {
         return;
      }
      showResult(IDbCloudSync.RESULT_CONNECTION_ERROR);
   }

   // private methods
   private void onCancelClicked() {
      Log.d(TAG, "onCancelClicked()");

      AlertDialog d = (AlertDialog) getDialog();
      d.dismiss();
   }

   private void onRestoreClicked() {
      Log.d(TAG, "onRestoreClicked()");

      // Hidden rather than dismissed so showResult can fill the same dialog with the result. The
      // connection may wait on a resolution that never reports back, so this progress can be
      // cancelled, which closes the dialog.
      getDialog().hide();
      mPd = ProgressDialog.show(getActivity(), null, getString(R.string.google_drive_connecting), true, true, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            dismiss();
         }
      });
      mDbCloudSync = new DbGoogleDriveSync(mAccountName, getActivity(), this);
      mDbCloudSync.connect();
   }

   private void cancelDbRestore() {
      Log.d(TAG, "cancelDbRestore()");

      if (mDbRestore != null) {
         if (mDbRestore.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(TAG, "mDbRestore cancel request");
            mDbRestore.cancel(true);
         }
         mDbRestore = null;
      }
      if (mPd != null) {
         mPd.dismiss();
      }
   }

   private void showResult(int result) {
      Log.d(TAG, "showResult() result=" + result);

      // dismiss the progress dialog
      if (mPd != null) {
         mPd.dismiss();
      }

      // update the alert dialog
      AlertDialog d = (AlertDialog) getDialog();
      // show and hide appropriate buttons
      d.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
      d.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
      d.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
      // update the alert dialog title/message
      if (IDbCloudSync.RESULT_OK == result) {
         d.setTitle(getString(R.string.restore_successful));
         d.setMessage(getString(R.string.restore_successful_message));

         // Every list reloads from the restored data.
         ContentResolver resolver = getActivity().getContentResolver();
         resolver.notifyChange(PBContent.Dbbudgets.CONTENT_URI, null);
         resolver.notifyChange(PBContent.Dbaccounts.CONTENT_URI, null);
         resolver.notifyChange(PBContent.Dbtransactions.CONTENT_URI, null);
         resolver.notifyChange(PBContent.Dbrecurrent.CONTENT_URI, null);
         resolver.notifyChange(PBContent.ALL_TRANSACTIONS_FOR_BUDGET_URI, null);
         callbackActivity.refreshBudgetsList();
         PocketBudget.updateMyWidgets(getActivity(), true);
      } else {
         d.setTitle(getString(R.string.error));
         d.setMessage(getString(R.string.google_drive_error_code, result));
      }
      d.show();
   }


   // Uses an AsyncTask to run the blocking Drive restore on a background thread.
   private class DbRestore extends AsyncTask<String, String, Integer> {
      private static final String TAG = "DbRestore";
      private Context context;

      private DbRestore(Context context) {
         this.context = context;
      }

      @Override
      protected Integer doInBackground(String... args) {
         Log.d(TAG, "doInBackground()");
         if (isCancelled()) {
            return IDbCloudSync.RESULT_CONNECTION_ERROR;
         }

         // Opens the progress dialog on the UI thread.
         publishProgress();
         int result = mDbCloudSync.restore();
         if (IDbCloudSync.RESULT_OK == result) {
            // The provider drops its open connection so it reads the restored file.
            context.getContentResolver().call(PBContent.Dbbudgets.CONTENT_URI, PBContent.METHOD_REOPEN, null, null);
         }
         return result;
      }

      @Override
      protected void onProgressUpdate(String... progress) {
         mPd = ProgressDialog.show(context, null, getString(R.string.restore_in_progress), true);
      }

      @Override
      protected void onPostExecute(Integer result) {
         Log.d(TAG, "onPostExecute()");
         super.onPostExecute(result);
         showResult(result);
      }
   }
}
