/*
 * Restores the database from the storage backup file. doWork copies that file over the app's
 * database on the background thread, and onResult reports one of three outcomes. On success it
 * reopens the provider so the provider reads the copied file.
 */
package com.zentedex.budgettracker.fragments;

import android.app.AlertDialog;
import android.content.Context;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.IDbCloudSync;
import com.zentedex.budgettracker.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Copies the file written by BackupStorage back over the database.
 */
public class RestoreStorage extends DbFileDialog {
   public static final String TAG = "RestoreStorage";
   /**
    * Result codes local to this dialog, read only by onResult alongside IDbCloudSync.RESULT_OK.
    */
   private static final int RESTORE_NO_BACKUP = 1;
   private static final int RESTORE_ERROR = 2;

   public RestoreStorage() {
      super(R.string.restore_storage_title, R.string.restore_action, R.string.restore_in_progress);
   }

   @Override
   protected String getConfirmation() {
      return getString(R.string.restore_storage_confirmation, getBackupFile().getAbsolutePath());
   }

   @Override
   protected int doWork(Context context) {
      try {
         File backupFile = getBackupFile();
         if (!backupFile.exists()) {
            // Nothing is written when there is no backup, so the current database stays as it is.
            return RESTORE_NO_BACKUP;
         }

         // The copy goes to a file beside the database, which it replaces only once whole.
         File newDbFile = new File(context.getDatabasePath(DB_FILE).getPath() + ".tmp");
         FileChannel src = new FileInputStream(backupFile).getChannel();
         FileChannel dst = new FileOutputStream(newDbFile).getChannel();
         try {
            // transferTo copies size bytes from offset 0, which is the whole backup file.
            src.transferTo(0, src.size(), dst);
         } finally {
            src.close();
            dst.close();
         }
         // The database is replaced only by this rename, and a rename that returns false also
         // reports RESTORE_ERROR.
         return newDbFile.renameTo(context.getDatabasePath(DB_FILE)) ? IDbCloudSync.RESULT_OK : RESTORE_ERROR;
      } catch (Exception e) {
         // Any failure while opening or copying, such as an unreadable file, ends as RESTORE_ERROR
         // rather than an exception on the task thread.
         Log.e(TAG, e.toString());
         return RESTORE_ERROR;
      }
   }

   @Override
   protected void onResult(AlertDialog d, int result) {
      if (IDbCloudSync.RESULT_OK == result) {
         d.setTitle(getString(R.string.restore_successful));
         d.setMessage(getString(R.string.restore_successful_message));
         restoreSucceeded();
      } else if (RESTORE_NO_BACKUP == result) {
         d.setTitle(getString(R.string.error));
         d.setMessage(getString(R.string.restore_storage_no_backup, getBackupFile().getAbsolutePath()));
      } else {
         d.setTitle(getString(R.string.error));
         d.setMessage(getString(R.string.restore_not_successful_message));
      }
   }
}
