package com.zentedex.budgettracker.elements;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zentedex.budgettracker.provider.PBContent;
import com.zentedex.budgettracker.provider.util.ProviderCriteria;
import com.zentedex.budgettracker.util.Log;

import java.util.ArrayList;

/**
 * Category element type.
 * 
 */
public class CategoryElement extends AbstractElement {

	/** Category element tag. */
	private static final String TAG = "CategoryElement";

	/** Category type. */
	public enum ECategoryType {
		/**
		 * The int code, not the enum, is what goes into the TYPE column and into the filter of
		 * getAllCategories(), so EXPENSE is stored as 0 and INCOME as 1.
		 */
		EXPENSE(0), INCOME(1);
		private int type;

		ECategoryType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	/** Category element attributes. */
	private long mId;
	private String mName;
	private int mType;
	private int mPriority;
	private String mDescription;

	public long getId() {
		return mId;
	}

	public void setId(long _id) {
		this.mId = _id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		this.mPriority = priority;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	@Override
	public ContentValues toContentValues() {
		// The id is written only when it is not -1. An element with id -1 has not been stored yet,
		// so an insert leaves the id out and the provider assigns one.
		ContentValues cv = new ContentValues();
		// Category id
		if (mId != -1) {
			cv.put(PBContent.Dbaccounts.Columns.ID.getName(), mId);
		}
		// Category name
		cv.put(PBContent.Dbaccounts.Columns.NAME.getName(), mName);
		// Category type
		cv.put(PBContent.Dbaccounts.Columns.TYPE.getName(), mType);
		// Category Priority
		cv.put(PBContent.Dbaccounts.Columns.PRIORITY.getName(), mPriority);
		// Category Description
		cv.put(PBContent.Dbaccounts.Columns.DESCRIPTION.getName(), mDescription);
		return cv;
	}

	/**
	 * Load selected category data.
	 * 
	 * @param context
	 *            Application context.
	 * @param _id
	 *            Selected category id.
	 * @return CategoryElement Category element.
	 */
	public static CategoryElement getCategory(Context context, long _id) {

		Log.d(TAG, "getCategory() id=" + _id);

		// Stays null when the cursor is null or no row has the given id, so callers must check for
		// null.
		CategoryElement category = null;

		// Criteria
		ProviderCriteria criteria = new ProviderCriteria();
		criteria.addEq(PBContent.Dbaccounts.Columns.ID, _id);

		// Query
		Cursor c = context.getContentResolver().query(
				PBContent.Dbaccounts.CONTENT_URI, null,
				criteria.getWhereClause(), criteria.getWhereParams(), null);

		if (c != null) {
			try {
				// Only the first matching row is read; the break below stops after it.
				while (c.moveToNext()) {
					category = new CategoryElement();
					// The id is taken from the argument rather than read from the cursor, because
					// the query matched on that exact value.
					category.setId(_id);
					category.setName(c.getString(c
							.getColumnIndex(PBContent.Dbaccounts.Columns.NAME
									.getName())));
					category.setType(c.getInt(c
							.getColumnIndex(PBContent.Dbaccounts.Columns.TYPE
									.getName())));
					category.setPriority(c
							.getInt(c
									.getColumnIndex(PBContent.Dbaccounts.Columns.PRIORITY
											.getName())));
					category.setDescription(c
							.getString(c
									.getColumnIndex(PBContent.Dbaccounts.Columns.DESCRIPTION
											.getName())));
					break;
				}
			} catch (NullPointerException e) {
				Log.e(TAG, e + "");
				e.printStackTrace();
			} finally {
				c.close();
			}
		}

		return category;
	}

	/**
	 * List of all saved categories.
	 * 
	 * @param context
	 *            Application context.
	 * @param typeFilter
	 *            Category type to be loaded (all set of types if not
	 *            specified).
	 * @return CategoryElement[] Category element array.
	 */
	public static CategoryElement[] getAllCategories(Context context,
			ECategoryType[] typeFilter) {

		Log.d(TAG, "getAllCategories() typeFilter=" + typeFilter);

		ArrayList<CategoryElement> categoriesList = new ArrayList<CategoryElement>();

		// Criteria & sort order
		ProviderCriteria criteria = new ProviderCriteria();
		// Rows are sorted by name first and by type second, so two categories with the same name
		// are ordered by their type code.
		criteria.addSortOrder(PBContent.Dbaccounts.Columns.NAME, true);
		criteria.addSortOrder(PBContent.Dbaccounts.Columns.TYPE, true);

		// Category type filter
		if (typeFilter != null && typeFilter.length > 0) {
			// The type checks are grouped in one sub-criteria and joined with OR. For example,
			// {EXPENSE, INCOME} matches TYPE=0 OR TYPE=1. A null or empty filter adds no type
			// condition, so every type is returned.
			criteria.startSubCriteria();
			criteria.startOr();
			for (ECategoryType ct : typeFilter) {
				criteria.addEq(PBContent.Dbaccounts.Columns.TYPE, ct.getType());
			}
			criteria.endOr();
			criteria.endSubCriteria();
		}

		// Query
		Cursor c = context.getContentResolver().query(
				PBContent.Dbaccounts.CONTENT_URI, null,
				criteria.getWhereClause(), criteria.getWhereParams(),
				criteria.getOrderClause());
		if (c != null) {
			try {
				while (c.moveToNext()) {
					CategoryElement category = new CategoryElement();
					category.setId(c.getLong(c
							.getColumnIndex(PBContent.Dbaccounts.Columns.ID
									.getName())));
					category.setName(c.getString(c
							.getColumnIndex(PBContent.Dbaccounts.Columns.NAME
									.getName())));
					category.setType(c.getInt(c
							.getColumnIndex(PBContent.Dbaccounts.Columns.TYPE
									.getName())));
					category.setPriority(c
							.getInt(c
									.getColumnIndex(PBContent.Dbaccounts.Columns.PRIORITY
											.getName())));
					category.setDescription(c
							.getString(c
									.getColumnIndex(PBContent.Dbaccounts.Columns.DESCRIPTION
											.getName())));
					categoriesList.add(category);
				}
			} catch (NullPointerException e) {
				Log.e(TAG, e + "");
				e.printStackTrace();
			} finally {
				c.close();
			}
		}

		// Create array
		CategoryElement ce[] = null;
		// When no rows are found the result is null, never an empty array.
		if (categoriesList != null && categoriesList.size() >= 1) {
			ce = categoriesList.toArray(new CategoryElement[categoriesList
					.size()]);
		}

		return ce;
	}

	/**
	 * Create category.
	 * 
	 * @param context
	 *            Application context.
	 * @param name
	 *            Category name.
	 * @param description
	 *            Category description.
	 * @param type
	 *            Category type (expense / income).
	 * @param priority
	 *            Category priority.
	 * @return long Created category id / -1 on failure.
	 */
	private static long createCategory(Context context, String name,
			String description, int type, int priority) {

		CategoryElement element = new CategoryElement();
		// Setting -1 keeps the id out of the insert values, and it is also the value returned if
		// applyBatch throws.
		element.setId(-1);
		element.setName(name);
		element.setType(type);
		element.setPriority(priority);
		element.setDescription(description);

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation
				.newInsert(PBContent.Dbaccounts.CONTENT_URI)
				.withValues(element.toContentValues()).build());

		try {
			ContentProviderResult[] newRecord = context.getContentResolver()
					.applyBatch("com.zentedex.budgettracker.provider.PBProvider", operationList);
			// The new id is parsed from the second path segment of the returned uri. A two-segment
			// path ending in 42 yields 42. A non-numeric segment throws and is caught below, so -1
			// is returned.
			element.setId(Long.valueOf(newRecord[0].uri.getPathSegments().get(
					1)));
		} catch (Exception e) {
			Log.e(TAG, e + "");
			e.printStackTrace();
		}

		return element.getId();
	}

	/**
	 * Create category.
	 * 
	 * @param context
	 *            Application context.
	 * @param element
	 *            Category element.
	 * @return long Created category id / -1 on failure.
	 */
	public static long createCategory(Context context, CategoryElement element) {
		// Any id already set on the element is ignored, so a new row is always inserted.
		return createCategory(context, element.getName(),
				element.getDescription(), element.getType(),
				element.getPriority());
	}

	/**
	 * Update category.
	 * 
	 * @param context
	 *            Application context.
	 * @param _id
	 *            Selected category id.
	 * @param name
	 *            Category name.
	 * @param description
	 *            Category description.
	 * @param type
	 *            Category type (expense / income).
	 * @param priority
	 *            Category priority.
	 * @return int Number of affected rows, 0 on failure.
	 */
	private static int updateCategory(Context context, long _id, String name,
			String description, int type, int priority) {

		int affectedRecords = 0;

		CategoryElement element = new CategoryElement();
		// The id is kept out of the values. The row is chosen only by the selection below, and its
		// id column is not rewritten.
		element.setId(-1);
		element.setName(name);
		element.setType(type);
		element.setPriority(priority);
		element.setDescription(description);

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation
				.newUpdate(PBContent.Dbaccounts.CONTENT_URI)
				.withSelection(
						PBContent.Dbaccounts.Columns.ID.getName() + "=?",
						new String[] { String.valueOf(_id) })
				.withValues(element.toContentValues()).build());

		try {
			ContentProviderResult[] result = context.getContentResolver()
					.applyBatch("com.zentedex.budgettracker.provider.PBProvider", operationList);
			// The count is 0 when no row has that id, and it stays 0 if the batch throws.
			affectedRecords = result[0].count;
		} catch (Exception e) {
			Log.e(TAG, e + "");
			e.printStackTrace();
		}

		return affectedRecords;
	}

	/**
	 * Update category.
	 * 
	 * @param context
	 *            Application context.
	 * @param element
	 *            Category element.
	 * @return int Number of affected rows, 0 on failure.
	 */
	public static int updateCategory(Context context, CategoryElement element) {
		// The element's id is used only to select the row to change.
		return updateCategory(context, element.getId(), element.getName(),
				element.getDescription(), element.getType(),
				element.getPriority());
	}

	/**
	 * Delete category record.
	 * 
	 * @param context
	 *            Application context.
	 * @param _id
	 *            Category id.
	 * @return int Number of affected rows, 0 on failure.
	 */
	public static int deleteCategory(Context context, long _id) {

		Log.d(TAG, "deleteCategory() id=" + _id);

		int affectedRecords = 0;

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation
				.newDelete(PBContent.Dbaccounts.CONTENT_URI)
				.withSelection(
						PBContent.Dbaccounts.Columns.ID.getName() + "=?",
						new String[] { String.valueOf(_id) }).build());
		try {
			ContentProviderResult[] result = context.getContentResolver()
					.applyBatch("com.zentedex.budgettracker.provider.PBProvider", operationList);
			// The count is 0 when no row has that id. The change notification below runs only if
			// the batch did not throw.
			affectedRecords = result[0].count;

			// Notify all transactions for budget content provider
			context.getContentResolver().notifyChange(
					PBContent.ALL_TRANSACTIONS_FOR_BUDGET_URI, null);

		} catch (Exception e) {
			Log.e(TAG, e + "");
			e.printStackTrace();
		}

		return affectedRecords;
	}

	/**
	 * Only name, type, priority and description are compared; the id is ignored. An element of any
	 * other class is never equal.
	 */
	@Override
	public boolean isContentEqual(AbstractElement element) {

		Log.d(TAG,
				String.format("isEqual() %s ?? %s", this.toString(),
						element.toString()));

		boolean isEqual = false;

		if (element instanceof CategoryElement) {

			CategoryElement categoryElement = (CategoryElement) element;

			isEqual = true;
			
			// This element's name and description must not be null, since equals() is called on
			// them.
			if (!this.mName.equals(categoryElement.getName())) {
				isEqual = false;
			}
			if (this.mType != categoryElement.getType()) {
				isEqual = false;
			}
			if (this.mPriority != categoryElement.getPriority()) {
				isEqual = false;
			}
			if (!this.mDescription.equals(categoryElement.getDescription())) {
				isEqual = false;
			}
		}

		return isEqual;
	}

}
