package com.zentedex.budgettracker.provider.util;

import android.text.TextUtils;

import com.zentedex.budgettracker.provider.ColumnMetadata;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Builds a selection, its parameters and a sort order for a single-table provider query. Terms
 * are ANDed, or ORed between startOr() and endOr(); startSubCriteria() and endSubCriteria()
 * enclose a group. Values always go in as parameters.
 */
public class ProviderCriteria {

	/** Open groups, innermost last; the first one is the whole where clause. */
	private final LinkedList<Group> mGroups = new LinkedList<Group>();
	private final ArrayList<String> mParams = new ArrayList<String>();
	private final ArrayList<String> mOrder = new ArrayList<String>();

	private static class Group {
		final String mJoiner;
		final ArrayList<String> mTerms = new ArrayList<String>();

		Group(String joiner) {
			mJoiner = joiner;
		}

		/** Terms joined; a group of several terms is put in parentheses. */
		String toSql() {
			String sql = TextUtils.join(mJoiner, mTerms);
			return mTerms.size() > 1 ? "(" + sql + ")" : sql;
		}
	}

	public ProviderCriteria() {
		mGroups.add(new Group(" AND "));
	}

	public void addEq(ColumnMetadata column, long value) {
		mGroups.getLast().mTerms.add(column.getName() + "=?");
		mParams.add(String.valueOf(value));
	}

	public void addSortOrder(ColumnMetadata column, boolean ascending) {
		mOrder.add(column.getName() + (ascending ? " ASC" : " DESC"));
	}

	public void startSubCriteria() {
		mGroups.add(new Group(" AND "));
	}

	public void endSubCriteria() {
		endGroup();
	}

	public void startOr() {
		mGroups.add(new Group(" OR "));
	}

	public void endOr() {
		endGroup();
	}

	private void endGroup() {
		Group group = mGroups.removeLast();
		if (!group.mTerms.isEmpty()) {
			mGroups.getLast().mTerms.add(group.toSql());
		}
	}

	/** Null when no term was added. */
	public String getWhereClause() {
		return mParams.isEmpty() ? null : TextUtils.join(" AND ", mGroups.getFirst().mTerms);
	}

	/** Null when no term was added. */
	public String[] getWhereParams() {
		return mParams.isEmpty() ? null : mParams.toArray(new String[mParams.size()]);
	}

	/** Null when no sort order was added. */
	public String getOrderClause() {
		return mOrder.isEmpty() ? null : TextUtils.join(", ", mOrder);
	}
}
