package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.DbGoogleDriveSync;
import com.zentedex.budgettracker.db.IDbCloudSync;
import com.zentedex.budgettracker.db.IDbCloudSyncCallback;
import com.zentedex.budgettracker.util.Log;

/**
 * Confirmation dialog that uploads the database file to Google Drive for the picked account.
 * The syncer connects first; the backup then runs on a background thread. After the backup it
 * reuses the same dialog to show the result.
 */
public class BackupGoogleDrive extends DialogFragment implements IDbCloudSyncCallback {
   public static final String TAG = "BackupGoogleDrive";
   public static final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";

   private String mAccountName;
   private IBackupListener mListener;

   private IDbCloudSync mDbCloudSync;
   private DbBackup mDbBackup;
   private ProgressDialog mPd;

   // constructor
   public BackupGoogleDrive() {
      // empty
   }

   public void setAccountName(String accountName) {
      mAccountName = accountName;
   }

   /**
    * The listener is not kept across recreation of the dialog.
    */
   public void addListener(IBackupListener listener) {
      mListener = listener;
   }

   // fragment lifecycle
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(false);
      if (savedInstanceState != null) {
         mAccountName = savedInstanceState.getString(KEY_ACCOUNT_NAME);
      }
      mDbBackup = null;
   }

   @Override
   public void onAttach(Activity activity) {
      Log.d(TAG, "onAttach()");
      super.onAttach(activity);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Log.d(TAG, "onCreateDialog()");
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.backup_google_drive_title);
      builder.setMessage(getActivity().getString(R.string.backup_google_drive_confirmation, mAccountName));

      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // do nothing since onCancelClicked inside onStart() will be called
         }
      });
      // onStart replaces these stock listeners with View listeners so the dialog stays open
      // while backing up.
      builder.setPositiveButton(R.string.backup_action, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // do nothing since onBackupClicked inside onStart() will be called
         }
      });
      // The only button left visible after the backup.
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
               onBackupClicked();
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
      // Stops the backup and dismisses the progress dialog, so no window outlives this view.
      cancelDbBackup();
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
      mDbBackup = new DbBackup(getActivity());
      mDbBackup.execute();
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

   private void onBackupClicked() {
      Log.d(TAG, "onBackupClicked()");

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

   private void cancelDbBackup() {
      Log.d(TAG, "cancelDbBackup()");

      if (mDbBackup != null) {
         if (mDbBackup.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(TAG, "mDbBackup cancel request");
            mDbBackup.cancel(true);
         }
         mDbBackup = null;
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
         d.setTitle(getString(R.string.backup_successful));
         d.setMessage(getString(R.string.backup_google_drive_successful_message, mAccountName));

         // Home shows the time of the last backup.
         SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
         edit.putLong(PocketBudget.PREF_KEY_LAST_BACKUP_TIMESTAMP, System.currentTimeMillis());
         edit.commit();
         if (mListener != null) {
            mListener.backupSuccessful();
         }
      } else {
         d.setTitle(getString(R.string.error));
         d.setMessage(getString(R.string.google_drive_error_code, result));
      }
      d.show();
   }


   // Uses an AsyncTask to run the blocking Drive backup on a background thread.
   private class DbBackup extends AsyncTask<String, String, Integer> {
      private static final String TAG = "DbBackup";
      private Context context;

      private DbBackup(Context context) {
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
         return mDbCloudSync.backup();
      }

      @Override
      protected void onProgressUpdate(String... progress) {
         mPd = ProgressDialog.show(context, null, getString(R.string.backup_in_progress), true);
      }

      @Override
      protected void onPostExecute(Integer result) {
         Log.d(TAG, "onPostExecute()");
         super.onPostExecute(result);
         showResult(result);
      }
   }
}
