package com.zentedex.budgettracker.db;

/**
 * Interface for DB cloud sync (backup/restore) classes
 */
public interface IDbCloudSync {

	/**
	 * backup() and restore() return this on success and a nonzero code on failure.
	 */
	public static final int RESULT_OK = 0;

	public static final int RESULT_CONNECTION_ERROR = 100;

	public void connect();

	public int backup();

	public int restore();

}
