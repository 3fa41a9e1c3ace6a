/*
 * Checks the Home screen. With no budget, its panel opens the budget editor. With a budget, an
 * expense today and an income a year ahead, Home shows the current and future balances, a pie
 * graph of expense categories, and the last-backup text before and after a backup to mounted
 * storage. addTransaction, text and waitVisible are package-level helpers. field reads private
 * fields of the pie graph and its slices by reflection.
 */
package com.zentedex.budgettracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;
import com.zentedex.budgettracker.fragments.BudgetEdit;
import com.zentedex.budgettracker.fragments.Home;
import com.zentedex.budgettracker.fragments.TransactionEdit;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverviewJobTest {

	/** Without a budget, Home's panel opens the budget editor. */
	@Test
	public void noBudgetPanelOpensBudgetEditor() {
		AppDriver app = new AppDriver();
		assertTrue(app.screen() instanceof Home);
		app.click(R.id.noBudgetLinearLayout);
		assertTrue(app.screen() instanceof BudgetEdit);
	}

	/** Home shows the budget, its balances, top categories (a tap on one shows it) and last backup; its buttons open the editor. */
	@Test
	public void homeShowsBudgetAndOpensTransactionEditor() throws Exception {
		final AppDriver app = new AppDriver();
		app.createBudget("Home", "100");
		// The budget starts at 100. The expense of 30 is dated today, so the current balance is
		// 100 − 30 = 70. The income of 50 is dated a year ahead, so it counts only in the future
		// balance: 70 + 50 = 120.
		addTransaction(app, R.id.button_create_expense, "Food", "30", false);
		addTransaction(app, R.id.button_create_income, "Salary", "50", true);

		assertEquals("Home", text(app, R.id.budgetNameTextView));
		waitVisible(app, R.id.futureBalanceLinearLayout);
		assertTrue(text(app, R.id.budgetCurrentBalanceTextView).contains("70"));
		assertTrue(text(app, R.id.budgetFutureBalanceTextView).contains("120"));
		waitVisible(app, R.id.pieGraphLinearLayout);
		List<?> slices = (List<?>) field(app.view(R.id.pieGraph), PieGraph.class, "mSlices");
		// Only the expense category Food gets a slice; the income category Salary does not.
		assertEquals(1, slices.size());
		assertTrue(((String) field(slices.get(0), slices.get(0).getClass(), "mTitle")).startsWith("Food"));
		View pie = app.view(R.id.pieGraph);
		// A tap at the pie's centre lands on the only slice, so its info title names Food.
		assertTrue(app.tapForInfo(pie, pie.getWidth() / 2f, pie.getHeight() / 2f).getString("KEY_INFO_TITLE").startsWith("Food"));

		assertEquals(app.activity.getString(R.string.no_info_about_last_backup), text(app, R.id.lastBackupTextView));
		// Storage is mounted before the backup action is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.menu(R.id.action_backup_storage);
		DialogFragment backup = (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("BackupStorage");
		((AlertDialog) backup.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The text changes from no_info_about_last_backup to one starting with last_backup_on once
		// the backup is done.
		app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(app, R.id.lastBackupTextView).startsWith(app.activity.getString(R.string.last_backup_on));
			}
		});
	}

	/**
	 * Opens the transaction editor with a Home button, checks its type, adds a category through
	 * its add-category button, enters the amount (a year ahead if future) and saves.
	 */
	static void addTransaction(AppDriver app, int button, String category, String amount, boolean income) {
		app.click(button);
		assertTrue(app.screen() instanceof TransactionEdit);
		// Position 0 means expense and 1 means income, so the Home button pressed decides the
		// preselected type.
		assertEquals(income ? 1 : 0, ((Spinner) app.view(R.id.transactionTypeSpinner)).getSelectedItemPosition());
		// The category made here is selected in the editor on return.
		app.click(R.id.addCategoryButton);
		app.type(R.id.titleEditText, category);
		app.click(R.id.actionbar_done);
		app.type(R.id.amountEditText, amount);
		if (income) {
			app.click(R.id.dateButton);
			DialogFragment picker = (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("DatePicker");
			DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
			// January 1 of next year is in the future whatever today's date is.
			dialog.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Lets the picked date reach the editor before it saves.
			app.idle();
		}
		app.click(R.id.actionbar_done);
	}

	static String text(AppDriver app, int id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	static void waitVisible(final AppDriver app, final int id) {
		app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return View.VISIBLE == app.view(id).getVisibility();
			}
		});
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		// The field is looked up on the given type, not on owner's class, so a field declared in a
		// superclass can be reached. A missing field throws and fails the test.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
