package com.zentedex.budgettracker.fragments;

/**
 * Register and unregister take the same listener instance.
 */
public interface IBackupCallback {
    // methods for the backup/restore callback
    void registerBackupListener(IBackupListener backupListener);

    /**
     * Pairs with registerBackupListener.
     */
    void unregisterBackupListener(IBackupListener backupListener);
}
