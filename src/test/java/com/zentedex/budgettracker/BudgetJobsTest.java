/*
 * Robolectric tests of creating, editing, listing, choosing and deleting budgets, each on a fresh
 * PocketBudget driven by AppDriver. Results are checked in three places: the latest toast, the
 * budgets BudgetElement reads back, and the selected budget id and name kept in default shared
 * preferences. Transactions and categories are added with helpers from OverviewJobTest and
 * ReportsJobTest. The private helpers here open the editor or the detail from the drawer and read
 * the selected id.
 */
package com.zentedex.budgettracker;

import static com.zentedex.budgettracker.OverviewJobTest.addTransaction;
import static com.zentedex.budgettracker.OverviewJobTest.text;
import static com.zentedex.budgettracker.OverviewJobTest.waitVisible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.Spinner;

import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.fragments.BudgetDetail;
import com.zentedex.budgettracker.fragments.BudgetEdit;
import com.zentedex.budgettracker.fragments.Budgets;
import com.zentedex.budgettracker.fragments.ETopFragments;
import com.zentedex.budgettracker.widgets.PBWidgetProvider1x1;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BudgetJobsTest {

	/** A budget created in the editor is stored, selected and listed in the drawer's spinner. */
	@Test
	public void createBudget() {
		AppDriver app = new AppDriver();
		app.createBudget("Trip", "100");
		assertEquals(app.activity.getString(R.string.budget_created), ShadowToast.getTextOfLatestToast());
		BudgetElement[] budgets = BudgetElement.getAllBudgets(app.activity);
		assertEquals(1, budgets.length);
		assertEquals("Trip", budgets[0].getName());
		// compareTo rather than equals, since BigDecimal equals also compares scale, so 100 and
		// 100.00 would differ.
		assertEquals(0, budgets[0].getInitialBalance().compareTo(new BigDecimal("100")));
		// Creating the first budget also makes it the selected one.
		assertEquals(budgets[0].getId(), selectedId(app));
		Spinner spinner = (Spinner) app.view(R.id.budgetListSpinner);
		assertEquals(1, spinner.getCount());
		assertTrue(spinner.getItemAtPosition(0).toString().startsWith("Trip"));
	}

	/** The editor refuses an empty name, an invalid balance and a used name, whatever its case. */
	@Test
	public void budgetEditorErrors() {
		AppDriver app = new AppDriver();
		app.createBudget("Trip", "100");
		assertRefused(app, "  ", "5", R.string.not_valid_name);
		assertRefused(app, "Car", "abc", R.string.not_valid_amount);
		// "tRIP" differs from "Trip" only in case, so this checks that the duplicate test ignores
		// case.
		assertRefused(app, "tRIP", "5", R.string.budget_with_this_name_already_exists);
		// None of the refused attempts stored a budget.
		assertEquals(1, BudgetElement.getAllBudgets(app.activity).length);
	}

	/** The detail's edit item opens the editor on the budget; saving updates detail and drawer. */
	@Test
	public void editBudgetFromDetail() {
		AppDriver app = new AppDriver();
		app.createBudget("Trip", "100");
		openDetail(app, 0);
		app.menu(R.id.action_budget_detail_edit);
		assertTrue(app.screen() instanceof BudgetEdit);
		assertEquals("Trip", text(app, R.id.titleEditText));
		// The stored balance comes back as "100", with no fraction digits.
		assertEquals("100", text(app, R.id.initialBalanceEditText));
		app.type(R.id.titleEditText, "Holiday");
		app.click(R.id.actionbar_done);
		assertTrue(app.screen() instanceof BudgetDetail);
		assertEquals("Holiday", text(app, R.id.titleTextView));
		assertEquals("Holiday", BudgetElement.getBudget(app.activity, selectedId(app)).getName());
		// The rename also rewrites the preference that holds the selected budget's name.
		assertEquals("Holiday", PreferenceManager.getDefaultSharedPreferences(app.activity)
				.getString(PocketBudget.PREF_KEY_SELECTED_BUDGET_NAME, null));
		assertTrue(((Spinner) app.view(R.id.budgetListSpinner)).getItemAtPosition(0).toString().startsWith("Holiday"));
	}

	/** Budgets lists the budgets by name; a tap opens the detail with balances and the latest-dated transaction. */
	@Test
	public void budgetsListAndDetail() {
		AppDriver app = new AppDriver();
		app.createBudget("Trip", "100");
		addTransaction(app, R.id.button_create_income, "Salary", "50", true);
		addTransaction(app, R.id.button_create_expense, "Food", "30", false);
		app.createBudget("Car", "0");
		// Budgets sorts by name, so Car is row 0 and Trip row 1.
		openDetail(app, 1);
		assertEquals("Trip", text(app, R.id.titleTextView));
		// The newest-transaction block appears only once its data has loaded, so the test waits
		// for it before reading.
		waitVisible(app, R.id.newestTransactionLinearLayout);
		// Current balance 70 is 100 - 30 without the 50 income, while future balance 120 is 100 +
		// 50 - 30, so the income added with true counts only in the future balance and is also the
		// latest-dated transaction.
		assertTrue(text(app, R.id.currentBalanceTextView).contains("70"));
		assertTrue(text(app, R.id.futureBalanceTextView).contains("120"));
		assertEquals("Salary", text(app, R.id.newestTransactionCategoryTextView));
		assertTrue(text(app, R.id.newestTransactionAmountTextView).contains("50"));
	}

	/** Choosing a budget in the drawer stores it, retitles the screen and tells the widgets. */
	@Test
	public void chooseBudgetInDrawer() {
		AppDriver app = new AppDriver();
		app.createBudget("Trip", "100");
		app.createBudget("Car", "0");
		app.drawer(ETopFragments.TRANSACTIONS);
		assertEquals("Trip", app.activity.getSupportActionBar().getTitle().toString());
		// Broadcasts sent while creating the budgets are cleared, so only those caused by the
		// selection are checked.
		shadowOf(app.activity.getApplication()).clearBroadcastIntents();
		Spinner spinner = (Spinner) app.view(R.id.budgetListSpinner);
		// The spinner's order is not assumed; Car's position is found from the item's text.
		int car = spinner.getItemAtPosition(0).toString().startsWith("Car") ? 0 : 1;
		spinner.setSelection(car);
		app.idle();
		assertEquals("Car", BudgetElement.getBudget(app.activity, selectedId(app)).getName());
		assertEquals("Car", app.activity.getSupportActionBar().getTitle().toString());
		boolean told = false;
		for (Intent i : shadowOf(app.activity.getApplication()).getBroadcastIntents()) {
			// Any widget update addressed to the 1x1 provider counts as telling the widgets.
			told |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
					&& PBWidgetProvider1x1.class.getName().equals(i.getComponent().getClassName());
		}
		assertTrue(told);
	}

	/**
	 * Deleting a budget from its detail removes it with its transactions, goes back and refreshes
	 * the spinner; the other budget's transaction in the same category stays.
	 */
	@Test
	public void deleteBudgetFromDetail() {
		AppDriver app = new AppDriver();
		app.createBudget("Trip", "100");
		// The category is added first so both budgets' expenses can use it.
		ReportsJobTest.addCategory(app, "Food", 0);
		ReportsJobTest.addTransaction(app, R.id.button_create_expense, "Food", "30", R.id.dateButton, 1);
		app.createBudget("Car", "0");
		Spinner choice = (Spinner) app.view(R.id.budgetListSpinner);
		// Switching to Car makes the next expense of 10 go into Car.
		choice.setSelection(choice.getItemAtPosition(0).toString().startsWith("Car") ? 0 : 1);
		ReportsJobTest.addTransaction(app, R.id.button_create_expense, "Food", "10", 0, 0);
		// Row 1 is Trip, since Car sorts first.
		openDetail(app, 1);
		app.menu(R.id.action_budget_detail_delete);
		DialogFragment dialog = (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("BudgetDelete");
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete runs on the positive button; idling lets it finish before the checks.
		app.idle();
		assertEquals(app.activity.getString(R.string.budget_deleted), ShadowToast.getTextOfLatestToast());
		BudgetElement[] budgets = BudgetElement.getAllBudgets(app.activity);
		assertEquals(1, budgets.length);
		assertEquals("Car", budgets[0].getName());
		assertTrue(app.screen() instanceof Budgets);
		// The list drops to the one remaining budget once it reloads.
		app.waitFor(() -> ((ListView) app.view(android.R.id.list)).getCount() == 1);
		Spinner spinner = (Spinner) app.view(R.id.budgetListSpinner);
		assertEquals(1, spinner.getCount());
		// With Trip gone, the remaining budget Car is the selected one.
		assertEquals(budgets[0].getId(), selectedId(app));

		app.drawer(ETopFragments.CATEGORIES);
		app.clickRow((ListView) app.view(android.R.id.list), 0);
		waitVisible(app, R.id.newestTransactionLinearLayout);
		// The category's newest transaction is now Car's 10, so Trip's 30 was deleted along with
		// Trip.
		assertEquals("Car", text(app, R.id.newestTransactionBudgetTextView));
		assertTrue(text(app, R.id.newestTransactionAmountTextView).contains("10"));
	}

	/**
	 * Opens the editor from Budgets and saves, expects the error toast with the editor still open,
	 * then cancels so the next attempt starts from the previous screen.
	 */
	private static void assertRefused(AppDriver app, String name, String balance, int error) {
		app.drawer(ETopFragments.BUDGETS);
		app.menu(R.id.action_budget_create);
		app.type(R.id.titleEditText, name);
		app.type(R.id.initialBalanceEditText, balance);
		app.click(R.id.actionbar_done);
		assertEquals(app.activity.getString(error), ShadowToast.getTextOfLatestToast());
		assertTrue(app.screen() instanceof BudgetEdit);
		app.click(R.id.actionbar_cancel);
		assertFalse(app.screen() instanceof BudgetEdit);
	}

	/** Opens the Budgets screen and taps the row. */
	private static void openDetail(AppDriver app, int row) {
		app.drawer(ETopFragments.BUDGETS);
		app.clickRow((ListView) app.view(android.R.id.list), row);
		assertTrue(app.screen() instanceof BudgetDetail);
	}

	private static long selectedId(AppDriver app) {
		// Returns -1 when no budget has been selected.
		return PreferenceManager.getDefaultSharedPreferences(app.activity).getLong(PocketBudget.PREF_KEY_SELECTED_BUDGET_ID, -1);
	}
}
