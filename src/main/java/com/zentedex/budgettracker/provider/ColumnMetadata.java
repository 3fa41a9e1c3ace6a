package com.zentedex.budgettracker.provider;

import java.util.Locale;

/**
 * A column of one of the provider tables, as ProviderCriteria and CommonUtils.recordExists take it.
 */
public interface ColumnMetadata {

	/** Column name as used in SQL. */
	String getName();

	/** The column name of a Columns constant: "_id" for ID, otherwise the constant's name in lower case. */
	static String nameOf(Enum<?> column) {
		return column.name().equals("ID") ? "_id" : column.name().toLowerCase(Locale.US);
	}
}
