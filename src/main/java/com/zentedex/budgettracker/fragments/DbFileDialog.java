package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.IDbCloudSync;
import com.zentedex.budgettracker.provider.PBContent;
import com.zentedex.budgettracker.util.Log;

import java.io.File;

/**
 * Base of the backup and restore dialogs, in the shape of ExportToCSV: a confirmation whose action
 * runs the work on a background thread behind a progress dialog, after which the same dialog shows
 * the result with only its close button left.
 */
public abstract class DbFileDialog extends DialogFragment {
   private static final String TAG = "DbFileDialog";
   public static final String DB_FILE = "budgettracker.db";

   protected ICommonFragmentCallback callbackActivity;

   private final int mTitleResId;
   private final int mActionResId;
   private final int mProgressResId;
   private IBackupListener mListener;
   private DbTask mDbTask;
   private ProgressDialog mPd;

   protected DbFileDialog(int titleResId, int actionResId, int progressResId) {
      mTitleResId = titleResId;
      mActionResId = actionResId;
      mProgressResId = progressResId;
   }

   /**
    * The listener is not kept across recreation of the dialog.
    */
   public void addListener(IBackupListener listener) {
      mListener = listener;
   }

   /** The storage backup, in the app folder on external storage that ExportToCSV writes to. */
   protected static File getBackupFile() {
      return new File(new File(Environment.getExternalStorageDirectory(), "com.zentedex.budgettracker"), DB_FILE);
   }

   /** The confirmation message. */
   protected abstract String getConfirmation();

   /** Runs on a background thread; returns IDbCloudSync.RESULT_OK or an error code. */
   protected abstract int doWork(Context context);

   /** Sets the result's title and message on the dialog. */
   protected abstract void onResult(AlertDialog d, int result);

   // fragment lifecycle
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
      builder.setTitle(mTitleResId);
      builder.setMessage(getConfirmation());
      // onStart replaces the stock listeners of these two with View listeners so the dialog stays
      // open while the work runs.
      builder.setNegativeButton(R.string.cancel, null);
      builder.setPositiveButton(mActionResId, null);
      // The only button left visible after the work.
      builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dismiss();
         }
      });
      return builder.create();
   }

   @Override
   public void onStart() {
      Log.d(TAG, "onStart()");
      // The dialog's buttons exist only once super.onStart has shown the dialog.
      super.onStart();

      AlertDialog d = (AlertDialog) getDialog();
      if (d != null) {
         d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Hidden rather than dismissed so showResult can fill the same dialog.
               getDialog().hide();
               onActionClicked();
            }
         });
         d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
            }
         });
         // hide the neutral button at first
         d.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
      }
   }

   @Override
   public void onDestroyView() {
      Log.d(TAG, "onDestroyView()");
      super.onDestroyView();
      // Stops the work and dismisses the progress dialog, so no window outlives this view.
      if (mDbTask != null && mDbTask.getStatus() != AsyncTask.Status.FINISHED) {
         mDbTask.cancel(true);
      }
      mDbTask = null;
      dismissProgress();
   }

   /** Runs the work; the Google Drive dialogs connect first. */
   protected void onActionClicked() {
      runTask();
   }

   protected void runTask() {
      dismissProgress();
      mDbTask = new DbTask(getActivity());
      mDbTask.execute();
   }

   /** Shows a progress dialog; a cancelable one closes this dialog when cancelled. */
   protected void showProgress(int messageResId, boolean cancelable) {
      mPd = ProgressDialog.show(getActivity(), null, getString(messageResId), true, cancelable, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            dismiss();
         }
      });
   }

   private void dismissProgress() {
      if (mPd != null) {
         mPd.dismiss();
      }
   }

   protected void showResult(int result) {
      Log.d(TAG, "showResult() result=" + result);
      dismissProgress();

      AlertDialog d = (AlertDialog) getDialog();
      // show and hide appropriate buttons
      d.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
      d.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
      d.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
      onResult(d, result);
      d.show();
   }

   /** After a successful backup Home shows its time, and the listener is told. */
   protected void backupSucceeded() {
      SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
      edit.putLong(PocketBudget.PREF_KEY_LAST_BACKUP_TIMESTAMP, System.currentTimeMillis());
      edit.commit();
      if (mListener != null) {
         mListener.backupSuccessful();
      }
   }

   /**
    * After a successful restore the provider drops its open connection so it reads the restored
    * file, and every list, the budget spinner and the widgets reload.
    */
   protected void restoreSucceeded() {
      ContentResolver resolver = getActivity().getContentResolver();
      resolver.call(PBContent.Dbbudgets.CONTENT_URI, PBContent.METHOD_REOPEN, null, null);
      resolver.notifyChange(PBContent.Dbbudgets.CONTENT_URI, null);
      resolver.notifyChange(PBContent.Dbaccounts.CONTENT_URI, null);
      resolver.notifyChange(PBContent.Dbtransactions.CONTENT_URI, null);
      resolver.notifyChange(PBContent.Dbrecurrent.CONTENT_URI, null);
      resolver.notifyChange(PBContent.ALL_TRANSACTIONS_FOR_BUDGET_URI, null);
      callbackActivity.refreshBudgetsList();
      PocketBudget.updateMyWidgets(getActivity(), true);
   }

   // Uses an AsyncTask to do the blocking work on a background thread.
   private class DbTask extends AsyncTask<String, String, Integer> {
      private Context context;

      private DbTask(Context context) {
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
         return doWork(context);
      }

      @Override
      protected void onProgressUpdate(String... progress) {
         mPd = ProgressDialog.show(context, null, getString(mProgressResId), true);
      }

      @Override
      protected void onPostExecute(Integer result) {
         Log.d(TAG, "onPostExecute()");
         super.onPostExecute(result);
         showResult(result);
      }
   }
}
