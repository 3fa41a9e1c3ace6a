/*
 * Enum that gives each constant a fixed int id, 0 through 2, read through getId().
 */
package com.zentedex.budgettracker.db;

/**
 * Loaders enum
 */
public enum ELoaders {
	
	BUDGETS(0),
	CATEGORIES(1),
	ALL_TRANSACTIONS(2);
	
	private int mId;
	
	ELoaders(int id) {
		mId = id;
	}
	
	public int getId() {
		return mId;
	}
}
