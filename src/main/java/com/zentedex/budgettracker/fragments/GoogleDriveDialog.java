package com.zentedex.budgettracker.fragments;

import android.os.Bundle;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.DbGoogleDriveSync;
import com.zentedex.budgettracker.db.IDbCloudSync;
import com.zentedex.budgettracker.db.IDbCloudSyncCallback;
import com.zentedex.budgettracker.util.Log;

/**
 * Base of the Google Drive backup and restore dialogs: the syncer for the picked account connects
 * first, and the work runs once it is connected.
 */
public abstract class GoogleDriveDialog extends DbFileDialog implements IDbCloudSyncCallback {
   private static final String TAG = "GoogleDriveDialog";
   public static final String KEY_ACCOUNT_NAME = "KEY_ACCOUNT_NAME";

   protected String mAccountName;
   protected IDbCloudSync mDbCloudSync;

   protected GoogleDriveDialog(int titleResId, int actionResId, int progressResId) {
      super(titleResId, actionResId, progressResId);
   }

   public void setAccountName(String accountName) {
      mAccountName = accountName;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null) {
         mAccountName = savedInstanceState.getString(KEY_ACCOUNT_NAME);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putString(KEY_ACCOUNT_NAME, mAccountName);
   }

   /**
    * The connection may wait on a resolution that never reports back, so its progress can be
    * cancelled, which closes the dialog.
    */
   @Override
   protected void onActionClicked() {
      showProgress(R.string.google_drive_connecting, true);
      mDbCloudSync = new DbGoogleDriveSync(mAccountName, getActivity(), this);
      mDbCloudSync.connect();
   }

   // IDbCloudSyncCallback; the dialog may have been closed while the connection waited.
   @Override
   public void connected() {
      Log.d(TAG, "connected()");
      if (isAdded()) {
         runTask();
      }
   }

   @Override
   public void connectionError() {
      Log.d(TAG, "connectionError()");
      if (isAdded()) {
         showResult(IDbCloudSync.RESULT_CONNECTION_ERROR);
      }
   }
}
