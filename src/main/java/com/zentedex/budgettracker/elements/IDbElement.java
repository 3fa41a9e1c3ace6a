package com.zentedex.budgettracker.elements;

import android.content.ContentValues;

/**
 * Database element interface.
 * 
 */
public interface IDbElement {

	/**
	 * Convert element to content values related for insert / update operation.
	 * 
	 * @return ContentValues Content values matching element.
	 */
	public ContentValues toContentValues();
}
