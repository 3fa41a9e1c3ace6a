package com.zentedex.budgettracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentedex.budgettracker.fragments.ETopFragments;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportsJobTest {
	private AppDriver app;

	/** Family: Food 30 today, Fuel 10 a month ago, Salary 100 two months ago; opens Reports. */
	@Before
	public void setUp() {
		app = new AppDriver();
		app.createBudget("Family", "0");
		addCategory(app, "Food", 0);
		addCategory(app, "Fuel", 0);
		addCategory(app, "Salary", 1);
		addTransaction(app, R.id.button_create_expense, "Food", "30", 0, 0);
		addTransaction(app, R.id.button_create_expense, "Fuel", "10", R.id.dateButton, -1);
		addTransaction(app, R.id.button_create_income, "Salary", "100", R.id.dateButton, -2);
	}

	/** One bar per expense category, largest first, with its share, a tap shows its figures; the totals; then the income categories. */
	@Test
	public void byCategoryReport() {
		app.drawer(ETopFragments.REPORTS);
		assertEquals(List.of("Food $30.00 (75.0%)", "Fuel $10.00 (25.0%)"), bars());
		assertTotals("$100.00", "$40.00", "$60.00");
		View graph = app.view(R.id.reportByCategoryBargraph);
		Bundle info = app.tapForInfo(graph, graph.getWidth() / 2f, graph.getHeight() * 0.75f);
		assertTrue(info.getString("KEY_INFO_TITLE").startsWith("Fuel"));
		assertTrue(info.getString("KEY_INFO_MESSAGE").startsWith("$10.00"));

		select(R.id.filter2, 1);
		assertEquals(List.of("Salary $100.00 (100.0%)"), bars());
	}

	/** The balance trend has 12 points at medium resolution (a tap on one shows its date), 6 at low and 24 at high. */
	@Test
	public void balanceTrendPointsByResolution() {
		app.drawer(ETopFragments.REPORTS);
		app.activity.getSupportActionBar().setSelectedNavigationItem(1);
		app.idle();
		assertEquals(12, points());
		View graph = app.view(R.id.reportBalanceTrendLinegraph);
		// the first point, at the range's top: 100 since Salary, two months ago
		Bundle info = app.tapForInfo(graph, 8, (Integer) field(graph, "mVerticalPadding"));
		assertTrue(info.getString("KEY_INFO_MESSAGE").startsWith(app.activity.getString(R.string.on_date)));
		popup(R.id.action_report_graph_resolution, 0);
		assertEquals(6, points());
		popup(R.id.action_report_graph_resolution, 2);
		assertEquals(24, points());
	}

	/** Last month holds only Fuel; a custom range over the last two months holds Fuel and Salary. */
	@Test
	public void dateFilterAndCustomRange() {
		app.drawer(ETopFragments.REPORTS);
		assertEquals(View.GONE, app.view(R.id.reportsDateFilterLinearLayout).getVisibility());
		popup(R.id.action_report_date_filter, 3);
		assertEquals(List.of("Fuel $10.00 (100.0%)"), bars());
		assertTotals("$0.00", "$10.00", "-$10.00");

		popup(R.id.action_report_date_filter, 5);
		app.click(R.id.dateFromButton);
		pickDate(app, -2);
		app.click(R.id.dateTillButton);
		pickDate(app, -1);
		app.click(R.id.actionbar_done);
		assertEquals(List.of("Fuel $10.00 (100.0%)"), bars());
		assertTotals("$100.00", "$10.00", "$90.00");
		assertTrue(((TextView) app.view(R.id.reportsDateFilterText)).getText().toString().contains(" ~ "));
	}

	/** The budget spinner switches the report to another budget; the report spinner switches report and filters. */
	@Test
	public void reportAndBudgetSpinners() {
		app.createBudget("Travel", "0");
		app.drawer(ETopFragments.REPORTS);
		Spinner budgets = (Spinner) app.view(R.id.filter1);
		select(R.id.filter1, 0);
		assertTrue(budgets.getSelectedItem().toString().startsWith("Family"));
		assertEquals(2, bars().size());
		select(R.id.filter1, 1);
		assertTrue(budgets.getSelectedItem().toString().startsWith("Travel"));
		app.waitFor(() -> app.view(R.id.reportByCategoryEmptyTextView).isShown());
		assertTotals("$0.00", "$0.00", "$0.00");

		app.activity.getSupportActionBar().setSelectedNavigationItem(1);
		app.idle();
		assertEquals(View.INVISIBLE, app.view(R.id.filter2).getVisibility());
		app.waitFor(() -> app.view(R.id.reportBalanceTrendEmptyTextView).isShown());
		app.activity.getSupportActionBar().setSelectedNavigationItem(0);
		app.idle();
		assertEquals(View.VISIBLE, app.view(R.id.filter2).getVisibility());
	}

	private void select(int spinner, int position) {
		((Spinner) app.view(spinner)).setSelection(position);
		app.idle();
	}

	/** Chooses a row of the popup menu an action-bar item opens. */
	private void popup(int menuItem, int row) {
		app.menu(menuItem);
		ListView list = (ListView) shadowOf(app.activity.getApplication()).getLatestPopupWindow().getContentView();
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		app.idle();
	}

	private void assertTotals(String incomes, String expenses, String balance) {
		app.waitFor(() -> app.view(R.id.reportsInfoLabelLinearLayout).isShown());
		assertEquals(incomes, ((TextView) app.view(R.id.reportsIncomesValueTextView)).getText().toString());
		assertEquals(expenses, ((TextView) app.view(R.id.reportsExpensesValueTextView)).getText().toString());
		assertEquals(balance, ((TextView) app.view(R.id.reportsBalanceValueTextView)).getText().toString());
	}

	/** The labels of the bars the graph was given (the stand-in has no getter, so they are read by reflection). */
	private List<String> bars() {
		app.waitFor(() -> app.view(R.id.reportByCategoryBargraph).isShown());
		List<String> labels = new ArrayList<String>();
		for (Object bar : (List<?>) field(app.view(R.id.reportByCategoryBargraph), "mBars")) {
			labels.add((String) field(bar, "mValueString"));
		}
		return labels;
	}

	/** The number of points of the trend line (read by reflection, as bars()). */
	private int points() {
		app.waitFor(() -> app.view(R.id.reportBalanceTrendLinegraph).isShown());
		List<?> lines = (List<?>) field(app.view(R.id.reportBalanceTrendLinegraph), "mLines");
		assertEquals(1, lines.size());
		return ((List<?>) field(lines.get(0), "mPoints")).size();
	}

	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Creates a category of the given type (0 expense, 1 income) on the Categories screen. */
	static void addCategory(AppDriver app, String name, int type) {
		app.drawer(ETopFragments.CATEGORIES);
		app.menu(R.id.action_category_create);
		((Spinner) app.view(R.id.categoryTypeSpinner)).setSelection(type);
		app.type(R.id.titleEditText, name);
		app.click(R.id.actionbar_done);
	}

	/**
	 * Enters a transaction from Home's expense or income button. With a date button, its date is
	 * moved by the given months; the end-date button makes the transaction recurring.
	 */
	static void addTransaction(AppDriver app, int homeButton, String category, String amount, int dateButton, int months) {
		app.drawer(ETopFragments.HOME);
		app.click(homeButton);
		Spinner categories = (Spinner) app.view(R.id.categorySpinner);
		for (int i = 0; i < categories.getCount(); i++) {
			if (category.equals(categories.getItemAtPosition(i).toString())) {
				categories.setSelection(i);
			}
		}
		app.type(R.id.amountEditText, amount);
		if (R.id.dateEndButton == dateButton) {
			app.click(R.id.transactionEditRecurringCheckbox);
		}
		if (0 != dateButton) {
			app.click(dateButton);
			pickDate(app, months);
		}
		app.click(R.id.actionbar_done);
	}

	/** Sets the open date picker to today moved by the given months and confirms it. */
	static void pickDate(AppDriver app, int months) {
		DatePickerDialog d = (DatePickerDialog) ((DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("DatePicker")).getDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, months);
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}
}
