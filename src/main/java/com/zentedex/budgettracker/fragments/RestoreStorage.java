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
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.provider.PBContent;
import com.zentedex.budgettracker.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Confirmation dialog that copies the file written by BackupStorage back over the database, has
 * the provider reopen it and refreshes the lists, the budget spinner and the widgets. After the
 * restore it reuses the same dialog to show the result.
 */
public class RestoreStorage extends DialogFragment {
   public static final String TAG = "RestoreStorage";

   private static final int RESTORE_OK = 0;
   private static final int RESTORE_NO_BACKUP = 1;
   private static final int RESTORE_ERROR = 2;

   private ICommonFragmentCallback callbackActivity;

   private DbRestore mDbRestore;
   private ProgressDialog mPd;

   // constructor
   public RestoreStorage() {
      // empty
   }

   // fragment lifecycle
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(false);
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
      builder.setTitle(R.string.restore_storage_title);
      builder.setMessage(getActivity().getString(R.string.restore_storage_confirmation, getBackupFile().getAbsolutePath()));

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

   // private methods
   private static File getBackupFile() {
      return new File(new File(Environment.getExternalStorageDirectory(), BackupStorage.BACKUP_DIR), BackupStorage.BACKUP_FILE);
   }

   private void onCancelClicked() {
      Log.d(TAG, "onCancelClicked()");

      AlertDialog d = (AlertDialog) getDialog();
      d.dismiss();
   }

   private void onRestoreClicked() {
      Log.d(TAG, "onRestoreClicked()");

      // Hidden rather than dismissed so onPostExecute can fill the same dialog with the result.
      getDialog().hide();
      mDbRestore = new DbRestore(getActivity());
      mDbRestore.execute();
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


   // Uses an AsyncTask to copy the backup over the database on a background thread.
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
            return RESTORE_ERROR;
         }

         // Opens the progress dialog on the UI thread.
         publishProgress();
         try {
            File backupFile = getBackupFile();
            if (!backupFile.exists()) {
               return RESTORE_NO_BACKUP;
            }

            FileChannel src = new FileInputStream(backupFile).getChannel();
            FileChannel dst = new FileOutputStream(context.getDatabasePath(BackupStorage.BACKUP_FILE)).getChannel();
            try {
               src.transferTo(0, src.size(), dst);
            } finally {
               src.close();
               dst.close();
            }

            // The provider drops its open connection so it reads the restored file.
            context.getContentResolver().call(PBContent.Dbbudgets.CONTENT_URI, PBContent.METHOD_REOPEN, null, null);
            return RESTORE_OK;
         }
         catch (Exception e) {
            Log.e(TAG, e.toString());
            return RESTORE_ERROR;
         }
      }

      @Override
      protected void onProgressUpdate(String... progress) {
         mPd = ProgressDialog.show(context, null, getString(R.string.restore_in_progress), true);
      }

      @Override
      protected void onPostExecute(Integer result) {
         Log.d(TAG, "onPostExecute() result=" + result);
         super.onPostExecute(result);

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
         if (RESTORE_OK == result) {
            d.setTitle(getString(R.string.restore_successful));
            d.setMessage(getString(R.string.restore_successful_message));

            // Every list reloads from the restored data.
            ContentResolver resolver = context.getContentResolver();
            resolver.notifyChange(PBContent.Dbbudgets.CONTENT_URI, null);
            resolver.notifyChange(PBContent.Dbaccounts.CONTENT_URI, null);
            resolver.notifyChange(PBContent.Dbtransactions.CONTENT_URI, null);
            resolver.notifyChange(PBContent.Dbrecurrent.CONTENT_URI, null);
            resolver.notifyChange(PBContent.ALL_TRANSACTIONS_FOR_BUDGET_URI, null);
            callbackActivity.refreshBudgetsList();
            PocketBudget.updateMyWidgets(context, true);
         } else if (RESTORE_NO_BACKUP == result) {
            d.setTitle(getString(R.string.error));
            d.setMessage(getString(R.string.restore_storage_no_backup, getBackupFile().getAbsolutePath()));
         } else {
            d.setTitle(getString(R.string.error));
            d.setMessage(getString(R.string.restore_not_successful_message));
         }
         d.show();
      }
   }
}
