/*
 * Tests the CSV export menu action. In the first test, storage is mounted and a budget is made
 * with one single expense and one recurring income; the export dialog is confirmed, and the test
 * checks the reported path and each line of the file. In the second test, storage is left
 * unmounted; an info dialog is expected and no export folder. The helpers dialog and message fetch
 * a DialogFragment's AlertDialog by tag and read its message text.
 */
package com.zentedex.budgettracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportJobTest {

	/** The export writes the single and the recurring transaction to budgettracker.csv. */
	@Test
	public void exportsTransactionsToCsv() throws Exception {
		// Storage must be mounted before the export runs; otherwise the error path of the second
		// test is taken.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppDriver app = new AppDriver();
		app.createBudget("Family", "0");
		ReportsJobTest.addCategory(app, "Food", 0);
		ReportsJobTest.addCategory(app, "Salary", 1);
		ReportsJobTest.addTransaction(app, R.id.button_create_expense, "Food", "12.50", 0, 0);
		ReportsJobTest.addTransaction(app, R.id.button_create_income, "Salary", "1000", R.id.dateEndButton, 1);

		app.menu(R.id.action_export_csv);
		final AlertDialog d = dialog(app, "ExportToCSV");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The export counts as finished once the dialog still shows and its neutral button has
		// become visible; only then are the message and the file read.
		app.waitFor(() -> d.isShowing() && View.VISIBLE == d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

		File csv = new File(Environment.getExternalStorageDirectory(), "com.zentedex.budgettracker/budgettracker.csv");
		assertEquals("Transactions were exported to " + csv.getAbsolutePath(), message(d));
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals(2, lines.size());
		// The recurring line comes first. The [^"]+ parts match fields whose text depends on
		// today's date.
		assertTrue(lines.get(0), lines.get(0).matches("\"Recurring\",\"Family\",\"[^\"]+\",\"[^\"]+\",\"Daily\",\"Salary\",\"Income\",\"1000\",\"\""));
		// The typed amount "12.50" is written as "12.5".
		assertTrue(lines.get(1), lines.get(1).matches("\"Single\",\"Family\",\"[^\"]+\",\"Food\",\"Expense\",\"12.5\",\"\""));
	}

	/** Without mounted storage the export is refused with the error dialog and writes nothing. */
	@Test
	public void exportWithoutStorageShowsError() {
		AppDriver app = new AppDriver();
		app.menu(R.id.action_export_csv);
		assertEquals(app.activity.getString(R.string.export_csv_no_external_storage), message(dialog(app, "InfoDialog")));
		// The refusal creates no export folder at all.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "com.zentedex.budgettracker").exists());
	}

	private static AlertDialog dialog(AppDriver app, String tag) {
		return (AlertDialog) ((DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}
}
