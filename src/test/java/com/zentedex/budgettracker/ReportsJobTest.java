package com.zentedex.budgettracker;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.Spinner;

import com.zentedex.budgettracker.fragments.ETopFragments;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportsJobTest {

	/** Creates a category of the given type (0 expense, 1 income) on the Categories screen. */
	static void addCategory(AppDriver app, String name, int type) {
		app.drawer(ETopFragments.CATEGORIES);
		app.menu(R.id.action_category_create);
		((Spinner) app.view(R.id.categoryTypeSpinner)).setSelection(type);
		app.type(R.id.titleEditText, name);
		app.click(R.id.actionbar_done);
	}

	/** Enters a transaction from Home's expense or income button; a recurring one ends a month on. */
	static void addTransaction(AppDriver app, int homeButton, String category, String amount, boolean recurring) {
		app.drawer(ETopFragments.HOME);
		app.click(homeButton);
		Spinner categories = (Spinner) app.view(R.id.categorySpinner);
		for (int i = 0; i < categories.getCount(); i++) {
			if (category.equals(categories.getItemAtPosition(i).toString())) {
				categories.setSelection(i);
			}
		}
		app.type(R.id.amountEditText, amount);
		if (recurring) {
			app.click(R.id.transactionEditRecurringCheckbox);
			app.click(R.id.dateEndButton);
			DatePickerDialog d = (DatePickerDialog) ((DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("DatePicker")).getDialog();
			android.widget.DatePicker picker = d.getDatePicker();
			d.updateDate(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			app.idle();
		}
		app.click(R.id.actionbar_done);
	}
}
