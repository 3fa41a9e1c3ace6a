/*
 * Restores the database from Google Drive. Once the base class has connected the syncer for the
 * picked account, doWork runs its restore on a background thread, and onResult turns the returned
 * code into the dialog's title and message.
 */
package com.zentedex.budgettracker.fragments;

import android.app.AlertDialog;
import android.content.Context;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.IDbCloudSync;

/**
 * Downloads the database file from Google Drive for the picked account over the local one.
 */
public class RestoreGoogleDrive extends GoogleDriveDialog {

   public RestoreGoogleDrive() {
      super(R.string.restore_google_drive_title, R.string.restore_action, R.string.restore_in_progress);
   }

   @Override
   protected String getConfirmation() {
      return getString(R.string.restore_google_drive_confirmation, mAccountName);
   }

   @Override
   protected int doWork(Context context) {
      // mDbCloudSync is set in onActionClicked before connecting, and runTask only follows
      // connected(), so it is set by the time this runs.
      return mDbCloudSync.restore();
   }

   @Override
   protected void onResult(AlertDialog d, int result) {
      if (IDbCloudSync.RESULT_OK == result) {
         d.setTitle(getString(R.string.restore_successful));
         d.setMessage(getString(R.string.restore_successful_message));
         restoreSucceeded();
      } else {
         d.setTitle(getString(R.string.error));
         d.setMessage(getString(R.string.google_drive_error_code, result));
      }
   }
}
