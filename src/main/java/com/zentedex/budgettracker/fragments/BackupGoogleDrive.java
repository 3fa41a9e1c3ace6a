/*
 * Fills in GoogleDriveDialog for backup: the title and action texts, a confirmation naming
 * mAccountName, and the work, which calls mDbCloudSync.backup().
 */
package com.zentedex.budgettracker.fragments;

import android.app.AlertDialog;
import android.content.Context;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.IDbCloudSync;

/**
 * Uploads the database file to Google Drive for the picked account.
 */
public class BackupGoogleDrive extends GoogleDriveDialog {

   public BackupGoogleDrive() {
      super(R.string.backup_google_drive_title, R.string.backup_action, R.string.backup_in_progress);
   }

   @Override
   protected String getConfirmation() {
      return getString(R.string.backup_google_drive_confirmation, mAccountName);
   }

   @Override
   protected int doWork(Context context) {
      // Returns IDbCloudSync's code. onResult treats only RESULT_OK as success and shows any other
      // value as an error number.
      return mDbCloudSync.backup();
   }

   @Override
   protected void onResult(AlertDialog d, int result) {
      if (IDbCloudSync.RESULT_OK == result) {
         d.setTitle(getString(R.string.backup_successful));
         d.setMessage(getString(R.string.backup_google_drive_successful_message, mAccountName));
         // backupSucceeded runs only on success.
         backupSucceeded();
      } else {
         d.setTitle(getString(R.string.error));
         d.setMessage(getString(R.string.google_drive_error_code, result));
      }
   }
}
