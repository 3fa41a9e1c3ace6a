/*
 * Drives the category screens end to end under Robolectric, each test through its own AppDriver. A
 * test opens a screen from the drawer, acts through action-bar items, typed text and clicks, and
 * then checks two things: the screen shown, and the categories stored. The stored categories are
 * read back with CategoryElement.getAllCategories. The helpers categories and category read that
 * stored state, while list and waitForRows look at the visible rows. The tests cover creating,
 * renaming and name checks, creating from the transaction editor, multi-choice deletion, the
 * detail's newest transaction, and deleting from the detail together with its transactions.
 */
package com.zentedex.budgettracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.fragments.Categories;
import com.zentedex.budgettracker.fragments.CategoryDetail;
import com.zentedex.budgettracker.fragments.CategoryEdit;
import com.zentedex.budgettracker.fragments.ETopFragments;
import com.zentedex.budgettracker.navigation.SpinnerItem;
import com.zentedex.budgettracker.provider.PBContent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest {

	private AppDriver app;

	private CategoryElement[] categories() {
		CategoryElement[] all = CategoryElement.getAllCategories(app.activity, null);
		// A null result from getAllCategories becomes an empty array, so callers can loop and take
		// length freely; an empty store gives length 0.
		return null == all ? new CategoryElement[0] : all;
	}

	private CategoryElement category(String name) {
		for (CategoryElement c : categories()) {
			// The match uses equals, so it is exact and case-sensitive: category("FOOD") does not
			// find "Food". The first match wins, and null means no match.
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/** Creates a category through the Categories screen's create action and the editor. */
	private void createCategory(String name, int typePosition) {
		app.menu(R.id.action_category_create);
		app.type(R.id.titleEditText, name);
		((Spinner) app.view(R.id.categoryTypeSpinner)).setSelection(typePosition);
		// Lets the spinner's new selection be handled before Done saves the category.
		app.idle();
		app.click(R.id.actionbar_done);
	}

	private ListView list() {
		return (ListView) app.view(android.R.id.list);
	}

	private void waitForRows(final int count) {
		app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is null until the list has been filled. The count must equal the
				// target exactly, so waitForRows(1) keeps waiting while two rows show.
				return null != list().getAdapter() && count == list().getAdapter().getCount();
			}
		});
	}

	/** Creating in the editor lists the category; its detail's edit action renames it. */
	@Test
	public void createsAndEditsCategory() {
		app = new AppDriver();
		app.drawer(ETopFragments.CATEGORIES);
		createCategory("Travel", 1);
		// Spinner position 1 is stored as INCOME; the other tests pass 0 for expense.
		assertEquals(CategoryElement.ECategoryType.INCOME.getType(), category("Travel").getType());
		assertTrue(app.screen() instanceof Categories);
		// Waits for the row to be listed before row 0 is clicked.
		waitForRows(1);

		app.clickRow(list(), 0);
		assertTrue(app.screen() instanceof CategoryDetail);
		assertEquals("Travel", ((TextView) app.view(R.id.titleTextView)).getText().toString());
		app.menu(R.id.action_category_detail_edit);
		assertEquals("Travel", ((EditText) app.view(R.id.titleEditText)).getText().toString());
		app.type(R.id.titleEditText, "Trips");
		app.click(R.id.actionbar_done);
		// The rename changes the existing category in place: the old name is gone, the type stays
		// INCOME and the count stays 1.
		assertNull(category("Travel"));
		assertEquals(CategoryElement.ECategoryType.INCOME.getType(), category("Trips").getType());
		assertEquals(1, categories().length);
	}

	/** An empty or used name (in any case) is refused; a change of case alone on edit is saved. */
	@Test
	public void refusesEmptyOrUsedName() {
		app = new AppDriver();
		app.drawer(ETopFragments.CATEGORIES);
		createCategory("Food", 0);

		app.menu(R.id.action_category_create);
		// A name of only spaces is refused like an empty one, with both a toast and an error on
		// the field.
		app.type(R.id.titleEditText, "   ");
		app.click(R.id.actionbar_done);
		assertEquals(app.activity.getString(R.string.not_valid_name), ShadowToast.getTextOfLatestToast());
		assertNotNull(((EditText) app.view(R.id.titleEditText)).getError());
		// "FOOD" differs from the stored "Food" only in case, yet it is refused as already used.
		// The editor stays open and nothing is added.
		app.type(R.id.titleEditText, "FOOD");
		app.click(R.id.actionbar_done);
		assertEquals(app.activity.getString(R.string.category_with_this_name_already_exists), ShadowToast.getTextOfLatestToast());
		assertTrue(app.screen() instanceof CategoryEdit);
		assertEquals(1, categories().length);
		app.click(R.id.actionbar_cancel);

		waitForRows(1);
		app.clickRow(list(), 0);
		app.menu(R.id.action_category_detail_edit);
		// Renaming the category to its own name in another case is accepted, so the check on edit
		// does not count the category being edited.
		app.type(R.id.titleEditText, "FOOD");
		app.click(R.id.actionbar_done);
		assertNotNull(category("FOOD"));
		assertEquals(1, categories().length);
	}

	/** The transaction editor's add-category button creates a category that the editor then offers. */
	@Test
	public void createsCategoryFromTransactionEditor() {
		app = new AppDriver();
		app.createBudget("Home", "100");
		app.drawer(ETopFragments.TRANSACTIONS);
		app.menu(R.id.action_transaction_create);
		// Each pass goes from the transaction editor to the category editor and back again.
		for (String name : new String[] { "Pets", "Zoo" }) {
			app.click(R.id.addCategoryButton);
			assertTrue(app.screen() instanceof CategoryEdit);
			app.type(R.id.titleEditText, name);
			app.click(R.id.actionbar_done);
		}

		Spinner spinner = (Spinner) app.view(R.id.categorySpinner);
		// Both new categories are offered, and the last one created, "Zoo", is selected. No type
		// was picked, so it holds the EXPENSE type.
		assertEquals(2, spinner.getCount());
		assertEquals(CategoryElement.ECategoryType.EXPENSE.getType(), category("Zoo").getType());
		assertEquals(category("Zoo").getId(), ((SpinnerItem) spinner.getSelectedItem()).getId());
	}

	/** Checking two rows starts the multi-choice mode; the contextual delete, once confirmed, removes them. */
	@Test
	public void deletesCheckedCategories() {
		app = new AppDriver();
		app.drawer(ETopFragments.CATEGORIES);
		createCategory("Alpha", 0);
		createCategory("Beta", 0);
		createCategory("Gamma", 1);
		waitForRows(3);

		// Checking two rows starts the multi-choice mode; the idle call lets its contextual menu
		// appear before the delete item is looked up.
		list().setItemChecked(0, true);
		list().setItemChecked(1, true);
		app.idle();
		assertEquals(2, list().getCheckedItemCount());
		// The contextual delete item is looked up from the window's decor view, not through
		// app.view.
		app.activity.getWindow().getDecorView().findViewById(R.id.action_context_category_delete).performClick();
		app.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirms the deletion; the assertions below show that rows 0 and 1 were Alpha and Beta.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();

		waitForRows(1);
		assertNull(category("Alpha"));
		assertNull(category("Beta"));
		assertNotNull(category("Gamma"));
	}

	/** The detail shows the category's newest transaction and its budget. */
	@Test
	public void detailShowsNewestTransaction() {
		app = new AppDriver();
		app.createBudget("Home", "100");
		app.drawer(ETopFragments.CATEGORIES);
		createCategory("Books", 0);
		app.drawer(ETopFragments.TRANSACTIONS);
		app.menu(R.id.action_transaction_create);
		app.type(R.id.amountEditText, "12.5");
		// No category is picked, so the transaction goes to Books, the only one there is.
		app.click(R.id.actionbar_done);

		app.drawer(ETopFragments.CATEGORIES);
		waitForRows(1);
		app.clickRow(list(), 0);
		assertTrue(app.view(R.id.newestTransactionAmountTextView).isShown());
		assertTrue(((TextView) app.view(R.id.newestTransactionAmountTextView)).getText().toString().contains("12.5"));
		assertEquals("Home", ((TextView) app.view(R.id.newestTransactionBudgetTextView)).getText().toString());
	}

	/** Deleting from the detail's menu, once confirmed, removes the category with its transactions and goes back to the list. */
	@Test
	public void deletesCategoryFromDetail() {
		app = new AppDriver();
		app.createBudget("Home", "100");
		// One single and one recurring expense, both in Misc, so deleting the category must empty
		// both the transactions and the recurrent tables.
		ReportsJobTest.addCategory(app, "Misc", 0);
		ReportsJobTest.addTransaction(app, R.id.button_create_expense, "Misc", "12", 0, 0);
		ReportsJobTest.addTransaction(app, R.id.button_create_expense, "Misc", "5", R.id.dateEndButton, 2);
		app.drawer(ETopFragments.CATEGORIES);
		waitForRows(1);
		app.clickRow(list(), 0);
		app.menu(R.id.action_category_detail_delete);
		DialogFragment df = (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("CategoryDelete");
		((AlertDialog) df.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();

		assertNull(category("Misc"));
		assertTrue(app.screen() instanceof Categories);
		app.drawer(ETopFragments.TRANSACTIONS);
		waitForRows(0);
		// Queries the provider directly for each table and closes each cursor after counting its
		// rows.
		for (Uri uri : new Uri[] { PBContent.Dbtransactions.CONTENT_URI, PBContent.Dbrecurrent.CONTENT_URI }) {
			Cursor c = app.activity.getContentResolver().query(uri, null, null, null, null);
			assertEquals(0, c.getCount());
			c.close();
		}
	}
}
