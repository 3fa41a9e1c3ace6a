/*
 * Gathers into one type everything a fragment may ask of its host activity. It inherits the
 * back-press, ad, budget-selection and backup listener registrations, and adds navigation requests
 * for transaction, category and budget screens and for export, backup and restore. Every show
 * method except showInfoDialog takes the requesting fragment as self or fromFrag.
 */
package com.zentedex.budgettracker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface ICommonFragmentCallback
        extends IBackPressFragmentCallback, IAdFragmentCallback, IBudgetSelectedFragmentCallback, IBackupCallback {

    /**
     * Called with the ETopFragments value of the top-level screen that has just resumed.
     */
    void topFragmentResumed(ETopFragments topFragment);

    void showCustomDateFilter(Fragment self, Bundle bundle);

    void showTransactionEdit(Fragment self, Bundle bundle, long transactionId, boolean isUpdate);

    void showTransactionDetail(Fragment self, long transactionId, boolean isUpdate);

    void showTransactionCreate(Fragment self,  boolean isUpdate, Bundle bundle);

    void showTransactionDelete(Fragment self, long transactionId, boolean isUpdate);

    void showCategoryEdit(Fragment self, long categoryId);

    void showCategoryDetail(Fragment self, long categoryId);

    void showCategoryCreate(Fragment self, Bundle bundle);

    void showCategoryDelete(Fragment self, long categoryId);

    void showBudgetEdit(Fragment self, long budgetId);

    void showBudgetDetail(Fragment self, long budgetId);

    void showBudgetCreate(Fragment self);

    void showBudgetDelete(Fragment self, long budgetId);

    void goBack(Fragment self);

    void refreshBudgetsList();

    void showInfoDialog(Bundle bundle);

    void restartActivity();

    void showExportCsv(Fragment fromFrag);

    void showBackupStorage(Fragment fromFrag);

    void showRestoreStorage(Fragment fromFrag);

    /**
     * dbFilePathToClear is passed on together with the requesting fragment to the Google Drive
     * backup screen.
     */
    void showBackupGoogleDrive(Fragment fromFrag, String dbFilePathToClear);

    void showRestoreGoogleDrive(Fragment fromFrag, String dbFilePathToClear);
}
