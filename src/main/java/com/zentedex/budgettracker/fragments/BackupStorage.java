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
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Confirmation dialog that copies the database file into the app folder on external storage, the
 * folder ExportToCSV writes to. After the backup it reuses the same dialog to show the result.
 * RestoreStorage reads the same file back.
 */
public class BackupStorage extends DialogFragment {
   public static final String TAG = "BackupStorage";
   public static final String BACKUP_DIR = "com.zentedex.budgettracker";
   public static final String BACKUP_FILE = "budgettracker.db";

   private IBackupListener mListener;

   private DbBackup mDbBackup;
   private ProgressDialog mPd;

   // constructor
   public BackupStorage() {
      // empty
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
      builder.setTitle(R.string.backup_storage_title);
      // This path must match the one built in doInBackground.
      builder.setMessage(getActivity().getString(R.string.backup_storage_confirmation, new File(new File(Environment.getExternalStorageDirectory(), BACKUP_DIR), BACKUP_FILE).getAbsolutePath()));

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

   // private methods
   private void onCancelClicked() {
      Log.d(TAG, "onCancelClicked()");

      AlertDialog d = (AlertDialog) getDialog();
      d.dismiss();
   }

   private void onBackupClicked() {
      Log.d(TAG, "onBackupClicked()");

      // Hidden rather than dismissed so onPostExecute can fill the same dialog with the result.
      getDialog().hide();
      mDbBackup = new DbBackup(getActivity());
      mDbBackup.execute();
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


   // Uses an AsyncTask to copy the database file on a background thread.
   private class DbBackup extends AsyncTask<String, String, String> {
      private static final String TAG = "DbBackup";
      private Context context;

      private DbBackup(Context context) {
         this.context = context;
      }

      @Override
      protected String doInBackground(String... args) {
         Log.d(TAG, "doInBackground()");
         if (isCancelled()) {
            return null;
         }

         // Opens the progress dialog on the UI thread.
         publishProgress();
         try {
            File backupDir = new File(Environment.getExternalStorageDirectory(), BACKUP_DIR);
            if (!Environment.getExternalStorageDirectory().canWrite()) {
               return null;
            }
            if (!backupDir.exists()) {
               backupDir.mkdirs();
            }

            File backupFile = new File(backupDir, BACKUP_FILE);
            FileChannel src = new FileInputStream(context.getDatabasePath(BACKUP_FILE)).getChannel();
            FileChannel dst = new FileOutputStream(backupFile).getChannel();
            try {
               src.transferTo(0, src.size(), dst);
            } finally {
               src.close();
               dst.close();
            }

            // The file exists - lets return its full path
            return backupFile.getAbsolutePath();
         }
         catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
         }
      }

      @Override
      protected void onProgressUpdate(String... progress) {
         mPd = ProgressDialog.show(context, null, getString(R.string.backup_in_progress), true);
      }

      @Override
      protected void onPostExecute(String absoluteFileNameStr) {
         Log.d(TAG, "onPostExecute()");
         super.onPostExecute(absoluteFileNameStr);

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
         if (absoluteFileNameStr != null) {
            d.setTitle(getString(R.string.backup_successful));
            d.setMessage(getString(R.string.backup_storage_successful_message, absoluteFileNameStr));

            // Home shows the time of the last backup.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putLong(PocketBudget.PREF_KEY_LAST_BACKUP_TIMESTAMP, System.currentTimeMillis());
            edit.commit();
            if (mListener != null) {
               mListener.backupSuccessful();
            }
         } else {
            d.setTitle(getString(R.string.error));
            d.setMessage(getString(R.string.backup_storage_not_successful_message));
         }
         d.show();
      }
   }
}
