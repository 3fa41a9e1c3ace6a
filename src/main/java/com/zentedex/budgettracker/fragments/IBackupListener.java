/*
 * Gets backupSuccessful notifications after registration through
 * IBackupCallback.registerBackupListener.
 */
package com.zentedex.budgettracker.fragments;

public interface IBackupListener {
    void backupSuccessful();
}
