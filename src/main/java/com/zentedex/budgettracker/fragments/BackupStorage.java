/*
 * Copies the app database file named DB_FILE to getBackupFile() on external storage, inside
 * DbFileDialog's confirm, work and result flow. The confirmation and success messages show the
 * target path. Success returns IDbCloudSync.RESULT_OK, and every failure becomes BACKUP_ERROR.
 */
package com.zentedex.budgettracker.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.IDbCloudSync;
import com.zentedex.budgettracker.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Copies the database file into the app folder on external storage, the folder ExportToCSV
 * writes to. RestoreStorage reads the same file back.
 */
public class BackupStorage extends DbFileDialog {
   public static final String TAG = "BackupStorage";
   /**
    * The only failure code. onResult shows the same generic message for every failure.
    */
   private static final int BACKUP_ERROR = 1;

   public BackupStorage() {
      super(R.string.backup_storage_title, R.string.backup_action, R.string.backup_in_progress);
   }

   @Override
   protected String getConfirmation() {
      return getString(R.string.backup_storage_confirmation, getBackupFile().getAbsolutePath());
   }

   @Override
   protected int doWork(Context context) {
      try {
         File backupFile = getBackupFile();
         // If the storage root is not writable, the copy is not attempted.
         if (!Environment.getExternalStorageDirectory().canWrite()) {
            return BACKUP_ERROR;
         }
         // The result of mkdirs is not checked. If the folder is still missing, FileOutputStream
         // throws and the catch returns BACKUP_ERROR.
         backupFile.getParentFile().mkdirs();

         FileChannel src = new FileInputStream(context.getDatabasePath(DB_FILE)).getChannel();
         // FileOutputStream truncates an existing backup, so each backup replaces the previous
         // one.
         FileChannel dst = new FileOutputStream(backupFile).getChannel();
         try {
            // Copies from position 0 for the source's full size in one call.
            src.transferTo(0, src.size(), dst);
         } finally {
            // finally closes both channels even when the transfer throws.
            src.close();
            dst.close();
         }
         return IDbCloudSync.RESULT_OK;
      } catch (Exception e) {
         // Any exception, such as a missing database file, is logged and reported as BACKUP_ERROR.
         Log.e(TAG, e.toString());
         return BACKUP_ERROR;
      }
   }

   @Override
   protected void onResult(AlertDialog d, int result) {
      if (IDbCloudSync.RESULT_OK == result) {
         d.setTitle(getString(R.string.backup_successful));
         d.setMessage(getString(R.string.backup_storage_successful_message, getBackupFile().getAbsolutePath()));
         backupSucceeded();
      } else {
         d.setTitle(getString(R.string.error));
         d.setMessage(getString(R.string.backup_storage_not_successful_message));
      }
   }
}
