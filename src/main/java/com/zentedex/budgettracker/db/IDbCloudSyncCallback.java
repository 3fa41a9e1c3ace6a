/*
 * Receives the connection outcome from DbGoogleDriveSync: connected() on success,
 * connectionError() on failure.
 */
package com.zentedex.budgettracker.db;

/**
 * IDbCloudSync callback interface
 */
public interface IDbCloudSyncCallback {

	public void connected();

	public void connectionError();

}
