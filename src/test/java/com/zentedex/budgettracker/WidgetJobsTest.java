/*
 * Robolectric tests for the three widget providers (1x1, 2x1 and 4x1) and the widget's transaction
 * editor, PBWidgetActivity. The shadow AppWidgetManager binds widget ids and renders their views.
 * place() runs a configure activity and returns the bound id, and tap() clicks a button in the
 * rendered view and returns the activity started on the application. Helpers from PasswordJobTest
 * turn on premium, set the password, answer the prompt and read shared preferences. All tests but
 * configureNeedsPremium call setPremium first, because without it the configure activity leads to
 * the shop and places nothing.
 */
package com.zentedex.budgettracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.fragments.ETopFragments;
import com.zentedex.budgettracker.provider.PBContent;
import com.zentedex.budgettracker.widgets.PBWidgetActivity;
import com.zentedex.budgettracker.widgets.PBWidgetConfigure1x1;
import com.zentedex.budgettracker.widgets.PBWidgetConfigure2x1;
import com.zentedex.budgettracker.widgets.PBWidgetConfigure4x1;
import com.zentedex.budgettracker.widgets.PBWidgetProvider1x1;
import com.zentedex.budgettracker.widgets.PBWidgetProvider2x1;
import com.zentedex.budgettracker.widgets.PBWidgetProvider4x1;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	/**
	 * JUnit creates a new test instance for each test, so each test starts with a freshly obtained
	 * shadow of the application's AppWidgetManager.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

	private static ActivityController<? extends Activity> configure(Class<? extends Activity> configureClass, int widgetId) {
		// Mimics the launcher's configure request, which carries the widget id as an extra.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(configureClass, intent).setup();
	}

	/** Places a widget as the launcher does: binds an id, then its configure activity, where the row is chosen. */
	private int place(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Activity> configureClass, int row) {
		// createWidget binds a new id to the provider and renders the given layout for it.
		int id = widgets.createWidget(provider, layout);
		ActivityController<? extends Activity> controller = configure(configureClass, id);
		ListView choices = (ListView) controller.get().findViewById(R.id.appwidget_configure_list_choices);
		// The row position is all that matters, so no child view is passed; the tests use row 1
		// for the 1x1 and row 0 for the others.
		choices.performItemClick(null, row, choices.getAdapter().getItemId(row));
		// The configure activity must finish with RESULT_OK and return the same widget id, or the
		// launcher would not keep the widget.
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		assertEquals(id, shadowOf(controller.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// Tears the configure activity down so it does not stay alive into later steps.
		controller.pause().stop().destroy();
		return id;
	}

	private String balance(int id4x1) {
		// Reads the balance text from the 4x1's current rendered view.
		return ((TextView) widgets.getViewFor(id4x1).findViewById(R.id.appwidget_balance_text_4x1)).getText().toString();
	}

	/** Taps a widget button and returns the activity its PendingIntent starts. */
	private Intent tap(int widgetId, int viewId) {
		widgets.getViewFor(widgetId).findViewById(viewId).performClick();
		// A widget's PendingIntent starts from the application context, so the start is recorded
		// on the application's shadow; the result is null if nothing started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void createCategory(AppDriver app, String name) {
		app.drawer(ETopFragments.CATEGORIES);
		app.menu(R.id.action_category_create);
		app.type(R.id.titleEditText, name);
		app.click(R.id.actionbar_done);
	}

	/** Enters an amount in the widget's transaction editor and taps done; the editor closes as the app does. */
	private static void enterAmount(ActivityController<PBWidgetActivity> editor, String amount) {
		((EditText) editor.get().findViewById(R.id.amountEditText)).setText(amount);
		editor.get().findViewById(R.id.actionbar_done).performClick();
		// Idles so work posted by the done click runs before the finish check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.get().isFinishing());
		editor.pause().stop().destroy();
		// Idles again so work posted during teardown, such as a widget refresh, runs before the
		// caller reads results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int transactionCount() {
		// With no projection or selection, the count covers every row of the plain transactions
		// table.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PBContent.Dbtransactions.CONTENT_URI, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** The three providers redraw on the app's update broadcasts: taps carry the selected budget, the 4x1 its balance. */
	@Test
	public void providersUpdate() {
		PasswordJobTest.setPremium();
		AppDriver app = new AppDriver();
		int id1 = place(PBWidgetProvider1x1.class, R.layout.pb_appwidget_income, PBWidgetConfigure1x1.class, 1);
		int id2 = place(PBWidgetProvider2x1.class, R.layout.pb_appwidget_income_expense, PBWidgetConfigure2x1.class, 0);
		int id4 = place(PBWidgetProvider4x1.class, R.layout.pb_appwidget_income_expense_balance, PBWidgetConfigure4x1.class, 0);
		// Before any budget exists, a tap carries -1 as the budget id.
		assertEquals(-1L, tap(id1, R.id.appwidget_expense_id_1x1).getLongExtra(PBWidgetActivity.KEY_BUDGET_ID, 0));

		app.createBudget("Cash", "250");
		// Creating the budget stores its id as the selected budget, which the widgets then put
		// into their taps.
		long budgetId = PasswordJobTest.prefs().getLong(PocketBudget.PREF_KEY_SELECTED_BUDGET_ID, -1);
		assertTrue(budgetId > 0);
		assertEquals(budgetId, tap(id1, R.id.appwidget_expense_id_1x1).getLongExtra(PBWidgetActivity.KEY_BUDGET_ID, 0));
		Intent income = tap(id2, R.id.appwidget_income_id_2x1);
		assertEquals(budgetId, income.getLongExtra(PBWidgetActivity.KEY_BUDGET_ID, 0));
		// The 2x1's income button also passes the INCOME type to the editor.
		assertEquals(TransactionElement.ETransactionType.INCOME.getType(), income.getIntExtra(PBWidgetActivity.KEY_TRANSACTION_TYPE, -1));
		assertEquals(budgetId, tap(id4, R.id.appwidget_expense_id_4x1).getLongExtra(PBWidgetActivity.KEY_BUDGET_ID, 0));

		// Finishing and pausing the main activity lets the update it sends on leaving redraw the
		// widgets, and the 4x1 then shows the budget's 250.
		app.activity.finish();
		app.controller.pause();
		app.idle();
		assertEquals("$250.00", balance(id4));
		PocketBudget.updateMyWidgets(app.activity, false);
		app.idle();
		// Rebuilding the view as a rotation does checks that the stored views, not just the
		// current ones, hold the balance.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id4);
		assertEquals("$250.00", balance(id4));
	}

	/** After a restart of the process, a widget placed does not take the taps of those placed before. */
	@Test
	public void restartKeepsOtherTaps() throws Exception {
		PasswordJobTest.setPremium();
		new AppDriver().createBudget("Cash", "250");
		// Saves each provider's static request code before the first placements, so it can be
		// reset as a process restart would.
		int[] start = { requestCode(PBWidgetProvider1x1.class).getInt(null), requestCode(PBWidgetProvider2x1.class).getInt(null), requestCode(PBWidgetProvider4x1.class).getInt(null) };
		int id1 = place(PBWidgetProvider1x1.class, R.layout.pb_appwidget_income, PBWidgetConfigure1x1.class, 1);
		int id2 = place(PBWidgetProvider2x1.class, R.layout.pb_appwidget_income_expense, PBWidgetConfigure2x1.class, 0);
		int id4 = place(PBWidgetProvider4x1.class, R.layout.pb_appwidget_income_expense_balance, PBWidgetConfigure4x1.class, 0);
		// Resetting the codes makes the next three placements reuse the codes the first three got.
		requestCode(PBWidgetProvider1x1.class).setInt(null, start[0]);
		requestCode(PBWidgetProvider2x1.class).setInt(null, start[1]);
		requestCode(PBWidgetProvider4x1.class).setInt(null, start[2]);
		place(PBWidgetProvider1x1.class, R.layout.pb_appwidget_income, PBWidgetConfigure1x1.class, 1);
		place(PBWidgetProvider2x1.class, R.layout.pb_appwidget_income_expense, PBWidgetConfigure2x1.class, 0);
		place(PBWidgetProvider4x1.class, R.layout.pb_appwidget_income_expense_balance, PBWidgetConfigure4x1.class, 0);
		// A non-null start shows each earlier widget's button still starts an activity after the
		// later placements.
		assertNotNull(tap(id1, R.id.appwidget_expense_id_1x1));
		assertNotNull(tap(id2, R.id.appwidget_expense_id_2x1));
		assertNotNull(tap(id4, R.id.appwidget_balance_id_4x1));
	}

	/** A provider's static request codes, which start over when the process does. */
	private static Field requestCode(Class<?> provider) throws Exception {
		// getDeclaredField throws if the provider has no requestCode field; the field is static,
		// so callers pass null as the instance.
		Field f = provider.getDeclaredField("requestCode");
		f.setAccessible(true);
		return f;
	}

	/** After a reboot a widget shows its first layout; the system's update with the standard ids draws its taps. */
	@Test
	public void systemUpdateDraws() {
		PasswordJobTest.setPremium();
		new AppDriver().createBudget("Cash", "250");
		assertNotNull(tap(rebooted(PBWidgetProvider1x1.class, R.layout.pb_appwidget_income, "PBI"), R.id.appwidget_income_id_1x1));
		assertNotNull(tap(rebooted(PBWidgetProvider2x1.class, R.layout.pb_appwidget_income_expense, "PBIE"), R.id.appwidget_income_id_2x1));
		int id4 = rebooted(PBWidgetProvider4x1.class, R.layout.pb_appwidget_income_expense_balance, "PBIEB");
		assertNotNull(tap(id4, R.id.appwidget_expense_id_4x1));
		assertEquals("$250.00", balance(id4));
	}

	/** Binds a widget whose type is stored, as one is after a reboot, and sends the system's update. */
	private int rebooted(Class<? extends AppWidgetProvider> provider, int layout, String type) {
		int id = widgets.createWidget(provider, layout);
		// The key joins "widgetType" with the id, so widget 5 uses "widgetType5"; commit() writes
		// it before the provider can read it.
		PasswordJobTest.prefs().edit().putString("widgetType" + id, type).commit();
		// An explicit intent sends the system's update action, with the id in EXTRA_APPWIDGET_IDS,
		// straight to the one provider.
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(RuntimeEnvironment.getApplication(), provider);
		RuntimeEnvironment.getApplication().sendBroadcast(update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		// Idles the main looper so the broadcast is delivered and the widget is drawn before it is
		// tapped.
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	/** Without premium content a configure activity shows the premium dialog, which leads to the shop and places nothing. */
	@Test
	public void configureNeedsPremium() {
		int id = widgets.createWidget(PBWidgetProvider4x1.class, R.layout.pb_appwidget_income_expense_balance);
		ActivityController<? extends Activity> controller = configure(PBWidgetConfigure4x1.class, id);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Without premium the choices list gets no click listener, so no row can be chosen.
		assertNull(((ListView) controller.get().findViewById(R.id.appwidget_configure_list_choices)).getOnItemClickListener());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing the dialog's positive button opens PremiumShopActivity and finishes the
		// configure activity with RESULT_CANCELED, so no widget is placed.
		assertEquals(PremiumShopActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		controller.pause().stop().destroy();
	}

	/** A tap on the 4x1's expense opens the widget's editor, which creates the transaction; the balance follows. */
	@Test
	public void tapCreatesTransaction() {
		PasswordJobTest.setPremium();
		AppDriver app = new AppDriver();
		app.createBudget("Cash", "250");
		// A Food category is created first so the editor has a category to use.
		createCategory(app, "Food");
		int id4 = place(PBWidgetProvider4x1.class, R.layout.pb_appwidget_income_expense_balance, PBWidgetConfigure4x1.class, 0);
		assertEquals("$250.00", balance(id4));

		Intent tapped = tap(id4, R.id.appwidget_expense_id_4x1);
		assertEquals(PBWidgetActivity.class.getName(), tapped.getComponent().getClassName());
		enterAmount(Robolectric.buildActivity(PBWidgetActivity.class, tapped).setup(), "40");
		assertEquals(1, transactionCount());
		// The expense of 40 lowers the balance from 250 to 210.
		assertEquals("$210.00", balance(id4));
	}

	/** With the lock on, the widget's editor asks for the password first and creates the transaction once let in. */
	@Test
	public void tapBehindPasswordPrompt() {
		PasswordJobTest.setPremium();
		AppDriver app = new AppDriver();
		app.createBudget("Cash", "250");
		createCategory(app, "Food");
		PasswordJobTest.setPassword(app, "2468");
		int id1 = place(PBWidgetProvider1x1.class, R.layout.pb_appwidget_income, PBWidgetConfigure1x1.class, 1);

		ActivityController<PBWidgetActivity> editor = Robolectric.buildActivity(PBWidgetActivity.class, tap(id1, R.id.appwidget_expense_id_1x1)).setup();
		// The editor is paused while the prompt is answered, then resumed, as when another screen
		// covers it.
		editor.pause();
		assertEquals(Activity.RESULT_OK, PasswordJobTest.answerPrompt(editor.get(), "2468"));
		editor.resume();
		PasswordJobTest.assertNoPrompt(editor.get());
		// Getting in through the widget sets PREF_AUTHENTICATED_IN_WIDGET, after which the editor
		// saves without asking again.
		assertTrue(PasswordJobTest.prefs().getBoolean(PocketBudget.PREF_AUTHENTICATED_IN_WIDGET, false));
		enterAmount(editor, "15");
		assertEquals(1, transactionCount());
	}
}
