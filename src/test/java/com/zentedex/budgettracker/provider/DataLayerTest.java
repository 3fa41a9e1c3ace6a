/*
 * Drives the app's data layer against PBProvider under Robolectric. Helpers fill an element and
 * store it through its static create method, returning the new id. Each CRUD test creates a record
 * and reads it back by id. It then changes one field and expects one updated row, and finally
 * deletes the record and expects null on reading it again. The last two tests seed records and
 * check StatisticalData's sums and lists and the category type filter.
 */
package com.zentedex.budgettracker.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.zentedex.budgettracker.db.StatisticalData;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.elements.CategoryElement.ECategoryType;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.elements.TransactionElement.ETransactionRecurrency;
import com.zentedex.budgettracker.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

/** The elements and StatisticalData, as the app calls them, against PBProvider. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	/**
	 * Integer codes of the two transaction types, passed as the type to the helpers and as the
	 * filter to StatisticalData calls.
	 */
	private static final int EXPENSE = TransactionElement.ETransactionType.EXPENSE.getType();
	private static final int INCOME = TransactionElement.ETransactionType.INCOME.getType();

	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Stores a budget under the given name with currency EUR, initial balance 100.5 and trailing
	 * zeroes 1, and returns createBudget's id.
	 */
	private long budget(String name) {
		BudgetElement b = new BudgetElement();
		b.setName(name);
		b.setDescription("");
		b.setCurrency("EUR");
		b.setInitialBalance(new BigDecimal("100.5"));
		b.setTrailingZeroes(1);
		return BudgetElement.createBudget(mContext, b);
	}

	private long category(String name, ECategoryType type) {
		CategoryElement c = new CategoryElement();
		c.setName(name);
		c.setType(type.getType());
		c.setDescription("");
		return CategoryElement.createCategory(mContext, c);
	}

	/**
	 * A one-off transaction is dated by a single millisecond value.
	 */
	private long transaction(long budgetId, long categoryId, int type, String value, long date) {
		TransactionElement t = new TransactionElement();
		t.setBudgetId(budgetId);
		t.setCategoryId(categoryId);
		t.setType(type);
		t.setValue(new BigDecimal(value));
		t.setDescription("");
		t.setDate(date);
		return TransactionElement.createTransaction(mContext, t);
	}

	/**
	 * A recurring transaction sets the recurrent flag and takes a start and an end instead of one
	 * date, repeated monthly.
	 */
	private long recurrent(long budgetId, long categoryId, int type, String value, long start, long end) {
		TransactionElement t = new TransactionElement();
		t.setRecurrent(true);
		t.setBudgetId(budgetId);
		t.setCategoryId(categoryId);
		t.setType(type);
		t.setValue(new BigDecimal(value));
		t.setDescription("rent");
		t.setDateStart(start);
		t.setDateEnd(end);
		t.setRepeatType(ETransactionRecurrency.MONTHLY.getRepeatType());
		return TransactionElement.createTransaction(mContext, t);
	}

	@Test
	public void budgetIsCreatedReadUpdatedAndDeleted() {
		long id = budget("Home");
		BudgetElement read = BudgetElement.getBudget(mContext, id);
		assertEquals("Home", read.getName());
		// Uses compareTo rather than equals, since BigDecimal.equals also compares scale and 100.5
		// would not equal 100.50.
		assertEquals(0, new BigDecimal("100.5").compareTo(read.getInitialBalance()));
		assertEquals("EUR", read.getCurrency());

		read.setName("Trip");
		// updateBudget returns a row count, and exactly one row is expected.
		assertEquals(1, BudgetElement.updateBudget(mContext, read));
		assertEquals("Trip", BudgetElement.getBudget(mContext, id).getName());

		assertEquals(1, BudgetElement.deleteBudget(mContext, id));
		assertNull(BudgetElement.getBudget(mContext, id));
	}

	@Test
	public void categoryIsCreatedReadUpdatedAndDeleted() {
		long id = category("Food", ECategoryType.EXPENSE);
		assertEquals("Food", CategoryElement.getCategory(mContext, id).getName());
		// The edit screens pass false: a name differing only in case is taken.
		assertTrue(CommonUtils.recordExists(mContext, PBContent.Dbaccounts.CONTENT_URI, PBContent.Dbaccounts.Columns.NAME, "FOOD", false));
		// No category named Fuel exists in this test, so the lookup gives false.
		assertFalse(CommonUtils.recordExists(mContext, PBContent.Dbaccounts.CONTENT_URI, PBContent.Dbaccounts.Columns.NAME, "Fuel", false));

		CategoryElement read = CategoryElement.getCategory(mContext, id);
		read.setType(ECategoryType.INCOME.getType());
		assertEquals(1, CategoryElement.updateCategory(mContext, read));
		assertEquals(ECategoryType.INCOME.getType(), CategoryElement.getCategory(mContext, id).getType());

		assertEquals(1, CategoryElement.deleteCategory(mContext, id));
		assertNull(CategoryElement.getCategory(mContext, id));
	}

	@Test
	public void transactionIsCreatedReadUpdatedAndDeleted() {
		// Budget 1 and category 2 are plain ids here, and nothing is created for them. The value
		// "12.30" reads back equal to 12.3 under compareTo.
		long id = transaction(1, 2, EXPENSE, "12.30", 1000L);
		// The last argument is false for one-off transactions and true in the recurring test. The
		// get and delete calls take the same flag the record was made with.
		TransactionElement read = TransactionElement.getTransaction(mContext, id, false);
		assertEquals(0, new BigDecimal("12.3").compareTo(read.getValue()));
		assertEquals(1000L, read.getDate());

		read.setValue(new BigDecimal("7"));
		assertEquals(1, TransactionElement.updateTransaction(mContext, read));
		assertEquals(0, new BigDecimal("7").compareTo(TransactionElement.getTransaction(mContext, id, false).getValue()));

		assertEquals(1, TransactionElement.deleteTransaction(mContext, id, false));
		assertNull(TransactionElement.getTransaction(mContext, id, false));
	}

	@Test
	public void recurringTransactionIsCreatedReadUpdatedAndDeleted() {
		long id = recurrent(1, 2, INCOME, "500", 1000L, 9000L);
		TransactionElement read = TransactionElement.getTransaction(mContext, id, true);
		assertTrue(read.isRecurrent());
		assertEquals(9000L, read.getDateEnd());
		assertEquals(ETransactionRecurrency.MONTHLY.getRepeatType(), read.getRepeatType());

		// Moves the end from 9000 to 20000, the field read back after the update.
		read.setDateEnd(20000L);
		assertEquals(1, TransactionElement.updateTransaction(mContext, read));
		assertEquals(20000L, TransactionElement.getTransaction(mContext, id, true).getDateEnd());

		assertEquals(1, TransactionElement.deleteTransaction(mContext, id, true));
		assertNull(TransactionElement.getTransaction(mContext, id, true));
	}

	@Test
	public void statisticalDataSumsAndListsInsertedTransactions() {
		long budgetId = budget("Home");
		long food = category("Food", ECategoryType.EXPENSE);
		long fuel = category("Fuel", ECategoryType.EXPENSE);
		long salary = category("Salary", ECategoryType.INCOME);
		// Budget expenses are Food 10 + 2.5 = 12.5 and Fuel 5, a total of 17.5, and Salary income
		// is 800. The 99 goes to another budget id and must not appear.
		transaction(budgetId, food, EXPENSE, "10", 1000L);
		transaction(budgetId, food, EXPENSE, "2.5", 2000L);
		transaction(budgetId, fuel, EXPENSE, "5", 3000L);
		transaction(budgetId, salary, INCOME, "800", 4000L);
		transaction(budgetId + 1, food, EXPENSE, "99", 5000L);
		// Recurring salary income of 500 from 6000 to 9000, the fifth transaction of this budget.
		recurrent(budgetId, salary, INCOME, "500", 6000L, 9000L);
		StatisticalData data = new StatisticalData();

		// Expense totals per category for the budget, with -1 for both date bounds; Food and Fuel
		// give the two rows.
		Cursor byCategory = data.getByCategoryReportForBudget(mContext, budgetId, EXPENSE, -1, -1);
		assertEquals(2, byCategory.getCount());
		byCategory.moveToFirst();
		assertEquals("Food", byCategory.getString(byCategory.getColumnIndex("account_name")));
		// A delta of 0 works because 12.5 is exact as a double.
		assertEquals(12.5, byCategory.getDouble(byCategory.getColumnIndex("amount")), 0);
		byCategory.close();

		assertEquals(0, new BigDecimal("17.5").compareTo(data.countBudgetWithID(mContext, budgetId, EXPENSE, -1, -1)));
		// An upper bound of 2000 keeps the expenses at 1000 and 2000 and drops Fuel at 3000: 10 +
		// 2.5 = 12.5, so the bound is inclusive.
		assertEquals(0, new BigDecimal("12.5").compareTo(data.countBudgetWithID(mContext, budgetId, EXPENSE, -1, 2000L)));

		// With type, category and both dates at -1 and the flag false, every transaction of the
		// budget is returned: four one-off plus the recurring one make 5. loadInBackground is
		// called directly, so the query runs on this thread.
		Cursor all = data.getAllTransactionsForBudget(mContext, budgetId, -1, -1, -1, -1, false).loadInBackground();
		assertEquals(5, all.getCount());
		all.moveToFirst();
		// Newest first: the recurring one, dated by its start.
		assertEquals(9000L, all.getLong(all.getColumnIndex("date_end")));
		// Each row carries its category's name in the account_name column.
		assertEquals("Salary", all.getString(all.getColumnIndex("account_name")));
		all.close();
		// Only income of category Salary is counted: the 800 one-off and the 500 recurring make 2.
		Cursor incomes = data.getAllTransactionsForBudget(mContext, budgetId, INCOME, salary, -1, -1, false).loadInBackground();
		assertEquals(2, incomes.getCount());
		incomes.close();
	}

	@Test
	public void categoryTypeFilterIsAnOrGroup() {
		category("Salary", ECategoryType.INCOME);
		category("Food", ECategoryType.EXPENSE);
		// Passing both types returns categories of either type, so both are found. Food is
		// expected first although it was created second.
		CategoryElement[] both = CategoryElement.getAllCategories(mContext, new ECategoryType[] { ECategoryType.EXPENSE, ECategoryType.INCOME });
		assertEquals(2, both.length);
		assertEquals("Food", both[0].getName());
		// With INCOME alone, only Salary matches.
		CategoryElement[] incomes = CategoryElement.getAllCategories(mContext, new ECategoryType[] { ECategoryType.INCOME });
		assertEquals(1, incomes.length);
		assertEquals("Salary", incomes[0].getName());
	}
}
