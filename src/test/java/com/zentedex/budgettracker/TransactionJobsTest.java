/*
 * Robolectric tests that drive the Transactions screen through AppDriver. They create, validate,
 * show, edit, filter and delete transactions, then check both the list rows and the rows read back
 * through the content provider. Each test calls start() first, which sets the shared app field,
 * creates the "Home" budget and opens the list. edit() fills the editor without saving, so a test
 * can add dates or recurrence before create() or its own done click saves it. Stored rows come
 * from two tables, plain and recurrent, and a transaction made recurring moves from the first
 * table to the second.
 */
package com.zentedex.budgettracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.fragments.CustomDateFilter;
import com.zentedex.budgettracker.fragments.ETopFragments;
import com.zentedex.budgettracker.fragments.TransactionDetail;
import com.zentedex.budgettracker.fragments.TransactionEdit;
import com.zentedex.budgettracker.fragments.Transactions;
import com.zentedex.budgettracker.fragments.util.TransactionFilter.EDateFilter;
import com.zentedex.budgettracker.provider.PBContent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest {

	/**
	 * Set only by start(), so every helper needs start() to run first.
	 */
	private AppDriver app;

	/** Starts the app, creates a budget and opens the Transactions screen. */
	private void start() {
		app = new AppDriver();
		app.createBudget("Home", "100");
		app.drawer(ETopFragments.TRANSACTIONS);
	}

	/** Opens the editor from the list and sets the type; a category name is added by the add-category button. */
	private void edit(int typePosition, String amount, String newCategory) {
		// typePosition is the type spinner position: the tests use 0 for an expense and 1 for an
		// income, as createsExpenseAndIncome asserts.
		app.menu(R.id.action_transaction_create);
		select(R.id.transactionTypeSpinner, typePosition);
		// With null no category is added, so saving relies on a category created earlier in the
		// same test; refusesEmptyOrZeroAmountAndNoCategory shows the save fails when none exists.
		if (null != newCategory) {
			app.click(R.id.addCategoryButton);
			app.type(R.id.titleEditText, newCategory);
			// This done confirms the new category and returns to the editor, so the amount below
			// is typed there, and the done in create() is what saves.
			app.click(R.id.actionbar_done);
		}
		app.type(R.id.amountEditText, amount);
	}

	private void create(int typePosition, String amount, String newCategory) {
		edit(typePosition, amount, newCategory);
		app.click(R.id.actionbar_done);
	}

	private void select(int spinnerId, int position) {
		((Spinner) app.view(spinnerId)).setSelection(position);
		// Idling lets the spinner's selection work run before the next step reads the screen.
		app.idle();
	}

	private void pickDate(int buttonId, Calendar date) {
		app.click(buttonId);
		// Any date button opens the same DialogFragment, found by its "DatePicker" tag.
		DialogFragment df = (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("DatePicker");
		DatePickerDialog dialog = (DatePickerDialog) df.getDialog();
		// DatePickerDialog takes a zero-based month, as Calendar.MONTH is, so the fields pass
		// straight through.
		dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// Pressing the positive button is what hands the date to the screen; setting the date
		// alone does not.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	/** Ticks the editor's recurring box and sets the end three months ahead. */
	private void makeRecurring() {
		app.click(R.id.transactionEditRecurringCheckbox);
		Calendar end = Calendar.getInstance();
		// An end three months from today keeps it after the start day, which the editor requires.
		end.add(Calendar.MONTH, 3);
		pickDate(R.id.dateEndButton, end);
	}

	private static Calendar lastMonth(int day) {
		Calendar c = Calendar.getInstance();
		// Moving to the first before stepping back means today's day plays no part. For example,
		// on 31 March this gives 1 March, then 1 February, then the requested day; the days used
		// here (10, 15, 20) exist in every month.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -1);
		c.set(Calendar.DAY_OF_MONTH, day);
		return c;
	}

	private ListView list() {
		return (ListView) app.view(android.R.id.list);
	}

	private void waitForRows(final int count) {
		app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both the adapter count and the number of laid-out children must match, so the
				// rows can be read with getChildAt.
				return list().getAdapter().getCount() == count && list().getChildCount() == count;
			}
		});
	}

	/** Taps a row with its view, which the list reads the recurrence from. */
	private String text(View root, int id) {
		// Finds the TextView with that id below root and returns its text; callers pass a list row
		// or the window's decor view.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Stored transactions of one table, in creation order. */
	private List<TransactionElement> stored(boolean recurrent) {
		Uri uri = recurrent ? PBContent.Dbrecurrent.CONTENT_URI : PBContent.Dbtransactions.CONTENT_URI;
		// Only ids are queried, sorted ascending, and each row is then loaded in full by
		// TransactionElement.getTransaction with the same recurrent flag.
		Cursor c = app.activity.getContentResolver().query(uri, new String[] { "_id" }, null, null, "_id");
		List<TransactionElement> result = new ArrayList<TransactionElement>();
		while (c.moveToNext()) {
			result.add(TransactionElement.getTransaction(app.activity, c.getLong(0), recurrent));
		}
		c.close();
		return result;
	}

	/** Chooses a date filter in the popup the list's date-filter action opens. */
	private void dateFilter(EDateFilter filter) {
		app.menu(R.id.action_transaction_date_filter);
		// The popup opens in its own window, so it is found as the last view added to the window
		// manager rather than in the activity's layout.
		ShadowWindowManagerImpl wm = Shadow.extract(app.activity.getWindowManager());
		ListView popup = findList(wm.getViews().get(wm.getViews().size() - 1));
		for (int i = 0; i < popup.getAdapter().getCount(); i++) {
			// Items are matched by comparing the menu item id with the filter's getTypeId, not by
			// position.
			if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == filter.getTypeId()) {
				popup.performItemClick(popup.getChildAt(i), i, popup.getAdapter().getItemId(i));
				app.idle();
				return;
			}
		}
		// Fails the test if the popup has no item for the filter.
		throw new AssertionError("no popup item " + filter);
	}

	private static ListView findList(View v) {
		// Depth-first search that returns the first ListView found, or null when the tree has
		// none.
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) v).getChildAt(i));
				if (null != found) {
					return found;
				}
			}
		}
		return null;
	}

	/** An expense and an income are stored with their type, amount and category and listed. */
	@Test
	public void createsExpenseAndIncome() {
		start();
		// Positions 0 and 1 give an expense and an income, each with its own new category.
		create(0, "12.50", "Food");
		create(1, "1000", "Salary");

		waitForRows(2);
		List<TransactionElement> all = stored(false);
		assertEquals(2, all.size());
		assertEquals(TransactionElement.ETransactionType.EXPENSE.getType(), all.get(0).getType());
		// compareTo ignores scale, so the typed 12.50 equals 12.5 whatever scale is stored.
		assertEquals(0, new BigDecimal("12.5").compareTo(all.get(0).getValue()));
		assertEquals(TransactionElement.ETransactionType.INCOME.getType(), all.get(1).getType());
		assertEquals(0, new BigDecimal("1000").compareTo(all.get(1).getValue()));
		assertEquals("Salary", CategoryElement.getCategory(app.activity, all.get(1).getCategoryId()).getName());
	}

	/** A recurring one needs an end day after its start day; it is stored with its repeat type and shown so. */
	@Test
	public void createsRecurringTransaction() {
		start();
		edit(0, "500", "Rent");
		// Ticking recurring without an end date makes done show a toast and keeps the editor open.
		app.click(R.id.transactionEditRecurringCheckbox);
		app.click(R.id.actionbar_done);
		assertEquals(app.activity.getString(R.string.not_valid_recurring_date_value), ShadowToast.getTextOfLatestToast());
		assertTrue(app.screen() instanceof TransactionEdit);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.MONTH, 3);
		pickDate(R.id.dateEndButton, end);
		// The spinner position is derived from the monthly repeat type through getPosition, not
		// hard-coded.
		select(R.id.transactionEditRecurringSpinner, TransactionElement.ETransactionRecurrency.getPosition(TransactionElement.ETransactionRecurrency.MONTHLY.getRepeatType()));
		app.click(R.id.actionbar_done);

		// A recurring transaction is stored only in the recurrent table.
		assertEquals(0, stored(false).size());
		TransactionElement rent = stored(true).get(0);
		assertEquals(TransactionElement.ETransactionRecurrency.MONTHLY.getRepeatType(), rent.getRepeatType());
		// Only the day of year is compared, so the time stored with the end date does not matter.
		assertEquals(end.get(Calendar.DAY_OF_YEAR), dayOfYear(rent.getDateEnd()));
		waitForRows(1);
		app.clickRow(list(), 0);
		assertTrue(app.screen() instanceof TransactionDetail);
		// Reads from the whole window because the detail replaces the list on screen.
		assertEquals(app.activity.getString(R.string.yes), text(app.activity.getWindow().getDecorView(), R.id.recurrencyTextView));
		assertEquals(app.activity.getString(R.string.recurrency_monthly), text(app.activity.getWindow().getDecorView(), R.id.repeatTypeTextView));
	}

	private static int dayOfYear(long timestamp) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timestamp);
		return c.get(Calendar.DAY_OF_YEAR);
	}

	/** An empty or zero amount and a missing category are refused and nothing is stored. */
	@Test
	public void refusesEmptyOrZeroAmountAndNoCategory() {
		start();
		app.menu(R.id.action_transaction_create);
		// Both an empty and a zero amount give not_valid_amount. No category was ever created, so
		// the valid amount of 5 then fails on the category.
		for (String amount : new String[] { "", "0.00" }) {
			app.type(R.id.amountEditText, amount);
			app.click(R.id.actionbar_done);
			assertEquals(app.activity.getString(R.string.not_valid_amount), ShadowToast.getTextOfLatestToast());
		}
		app.type(R.id.amountEditText, "5");
		app.click(R.id.actionbar_done);
		assertEquals(app.activity.getString(R.string.not_valid_category), ShadowToast.getTextOfLatestToast());
		assertTrue(app.screen() instanceof TransactionEdit);
		assertEquals(0, stored(false).size());
	}

	/** A tapped row opens its detail; its edit action changes the amount, then makes it recurring, and the detail follows. */
	@Test
	public void showsAndEditsTransaction() {
		start();
		edit(0, "12.5", "Food");
		app.type(R.id.descriptionEditText, "Lunch");
		app.click(R.id.actionbar_done);
		waitForRows(1);
		app.clickRow(list(), 0);
		View detail = app.activity.getWindow().getDecorView();
		// contains() is used because the amount is shown formatted, not as typed.
		assertTrue(text(detail, R.id.amountTextView).contains("12.5"));
		assertEquals("Food", text(detail, R.id.categoryTextView));
		assertEquals("Home", text(detail, R.id.budgetTextView));
		assertEquals("Lunch", text(detail, R.id.descriptionTextView));

		app.menu(R.id.action_transaction_detail_edit);
		// The editor opens filled with the stored amount.
		assertEquals("12.5", text(detail, R.id.amountEditText));
		app.type(R.id.amountEditText, "20");
		app.click(R.id.actionbar_done);
		assertTrue(app.screen() instanceof TransactionDetail);
		assertTrue(text(detail, R.id.amountTextView).contains("20"));
		assertEquals(0, new BigDecimal("20").compareTo(stored(false).get(0).getValue()));

		app.menu(R.id.action_transaction_detail_edit);
		// Making the transaction recurring moves it to the recurrent table, keeping the edited
		// value of 20.
		makeRecurring();
		app.click(R.id.actionbar_done);
		assertTrue(app.screen() instanceof TransactionDetail);
		assertEquals(app.activity.getString(R.string.yes), text(detail, R.id.recurrencyTextView));
		assertEquals(0, stored(false).size());
		assertEquals(0, new BigDecimal("20").compareTo(stored(true).get(0).getValue()));
	}

	/** The type, category and date filters narrow the list. */
	@Test
	public void filtersList() {
		start();
		create(0, "10", "Food");
		create(0, "20", "Fuel");
		edit(1, "100", "Salary");
		// The income is dated the 15th of last month, while the two expenses keep today's date.
		pickDate(R.id.dateButton, lastMonth(15));
		app.click(R.id.actionbar_done);
		waitForRows(3);

		// Type position 1 leaves the two expenses.
		select(R.id.transactionListTypeFilter, 1);
		waitForRows(2);
		// Position 2 of this spinner leaves only the Fuel row.
		select(R.id.transactionListAccountFilter, 2);
		waitForRows(1);
		assertEquals("Fuel", text(list().getChildAt(0), R.id.categoryTextView));
		// Resetting both spinners to position 0 brings back all three rows.
		select(R.id.transactionListTypeFilter, 0);
		select(R.id.transactionListAccountFilter, 0);
		waitForRows(3);

		// This month holds the two expenses, and choosing a date filter shows the top date filter
		// bar.
		dateFilter(EDateFilter.THIS_MONTH);
		waitForRows(2);
		assertTrue(app.view(R.id.transactionListTopDateFilter).isShown());
		dateFilter(EDateFilter.LAST_MONTH);
		waitForRows(1);
		assertEquals("Salary", text(list().getChildAt(0), R.id.categoryTextView));
		dateFilter(EDateFilter.ALL_TIME);
		waitForRows(3);
	}

	/** The custom range refuses an end before its start, and once chosen narrows the list to it. */
	@Test
	public void filtersByCustomDateRange() {
		start();
		create(0, "10", "Food");
		// Saved with the Food category, which already exists; dated the 15th of last month, so the
		// rows are 10 today and 20 on the 15th.
		edit(0, "20", null);
		pickDate(R.id.dateButton, lastMonth(15));
		app.click(R.id.actionbar_done);
		waitForRows(2);

		dateFilter(EDateFilter.CUSTOM);
		assertTrue(app.screen() instanceof CustomDateFilter);
		// Before any from date is picked, an end on the 20th of last month is refused and the
		// filter screen stays open.
		pickDate(R.id.dateTillButton, lastMonth(20));
		app.click(R.id.actionbar_done);
		assertEquals(app.activity.getString(R.string.invalid_end_date), ShadowToast.getTextOfLatestToast());
		assertTrue(app.screen() instanceof CustomDateFilter);
		// From the 10th to the 20th of last month, only the row of 20 on the 15th falls in the
		// range.
		pickDate(R.id.dateFromButton, lastMonth(10));
		app.click(R.id.actionbar_done);

		assertTrue(app.screen() instanceof Transactions);
		waitForRows(1);
		assertTrue(text(list().getChildAt(0), R.id.amountTextView).contains("20"));
		assertTrue(app.view(R.id.transactionListTopDateFilter).isShown());
	}

	/** Checked rows, a recurring one among them, are deleted by the contextual delete once confirmed. */
	@Test
	public void deletesCheckedTransactions() {
		start();
		create(0, "10", "Food");
		create(0, "20", null);
		// The third transaction, 500, is made recurring and so is stored in the recurrent table.
		edit(0, "500", null);
		makeRecurring();
		app.click(R.id.actionbar_done);
		waitForRows(3);

		for (int i = 0; i < 3; i++) {
			// Checks every row whose amount text lacks "20": here 10 and 500, since "500" does not
			// contain "20". This leaves 20 unchecked.
			if (!text(list().getChildAt(i), R.id.amountTextView).contains("20")) {
				list().setItemChecked(i, true);
			}
		}
		app.idle();
		// The contextual delete asks for confirmation, which the positive button of the latest
		// AlertDialog gives.
		app.activity.getWindow().getDecorView().findViewById(R.id.action_context_transaction_delete).performClick();
		app.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();

		waitForRows(1);
		// Both checked rows are gone, the recurring one from its own table, and only the row of 20
		// remains.
		assertEquals(0, stored(true).size());
		assertEquals(1, stored(false).size());
		assertEquals(0, new BigDecimal("20").compareTo(stored(false).get(0).getValue()));
	}

	/** Deleting from the detail's menu, once confirmed, removes the transaction and goes back to the list. */
	@Test
	public void deletesTransactionFromDetail() {
		start();
		create(0, "10", "Food");
		waitForRows(1);
		app.clickRow(list(), 0);
		app.menu(R.id.action_transaction_detail_delete);
		// The confirmation is a DialogFragment tagged "TransactionDelete"; its positive button
		// deletes the transaction.
		DialogFragment df = (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("TransactionDelete");
		((AlertDialog) df.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();

		assertEquals(0, stored(false).size());
		assertTrue(app.screen() instanceof Transactions);
		// After the deletion the screen is the list again, and the list is empty.
		waitForRows(0);
	}
}
