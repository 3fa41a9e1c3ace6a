/*
 * Draws 1x1 home-screen widgets. A tap on one opens PBWidgetActivity to create an income or
 * expense transaction, depending on the type stored for that widget. onReceive sends delete
 * broadcasts to onDeleted, which clears each widget's stored type through PBWidgetConfigure1x1,
 * and sends update and enable broadcasts to onUpdate. onUpdate loads each widget's type and passes
 * it to updateAppWidget, which picks the income layout for "PBI", the expense layout for "PBE",
 * and only logs for any other value. Both layout builders read the selected budget id from default
 * preferences at draw time and put it in the tap intent, so a widget carries the budget that was
 * selected when it was last drawn.
 */
package com.zentedex.budgettracker.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.util.Log;

public class PBWidgetProvider1x1 extends AppWidgetProvider {
	/**
	 * Extra key under which the app's own update broadcasts pass an int array of widget ids;
	 * onReceive checks for it before falling back to the base class.
	 */
	public static final String WIDGET_IDS_KEY = "pbwidgetproviderwidgetids1x1";

	public static final String TAG = "PBWidgetProvider1x1";

	/**
	 * Each widget's PendingIntent takes this base plus the widget id as its request code, the same
	 * after a restart of the process, so intents that differ only in extras do not match another
	 * widget's. Otherwise FLAG_CANCEL_CURRENT would cancel the one another widget is still holding.
	 */
	private static int requestCode = 2;

	public PBWidgetProvider1x1() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "WidgetProvider onReceive() action=" + action);

		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// A widget was deleted; clear its preference.
			Log.d(TAG, "WidgetProvider onReceive.onDeleted()");
			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// A delete broadcast without a valid id does not reach onDeleted.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			Log.d(TAG, "WidgetProvider onReceive() action=" + action);
			// The app's own update broadcasts carry the ids under WIDGET_IDS_KEY. The system's, such
			// as the one after a reboot, carry EXTRA_APPWIDGET_IDS, which the base class reads.
			if (intent.hasExtra(WIDGET_IDS_KEY)) {
				int[] ids = intent.getExtras().getIntArray(WIDGET_IDS_KEY);
				this.onUpdate(context, AppWidgetManager.getInstance(context),
						ids);
			} else
				super.onReceive(context, intent);
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			Log.d(TAG, "WidgetProvider onReceive() action=" + action);
			// ENABLED carries no ids, so every placed instance of this provider is looked up and
			// redrawn.
			int[] appWidgetIds = AppWidgetManager.getInstance(context)
					.getAppWidgetIds(
							new ComponentName(context,
									PBWidgetProvider1x1.class));
			this.onUpdate(context, AppWidgetManager.getInstance(context),
					appWidgetIds);
		} else
			super.onReceive(context, intent);

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d(TAG, "WidgetProvider onDeleted()");
		// Each deleted id has its stored type key removed before the base class is called.
		for (int n : appWidgetIds) {
			Log.d(TAG, "WidgetProvider onDeleted() for id: " + n);
			PBWidgetConfigure1x1.deleteWidgetPref(context, n);
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.d(TAG, "WidgetProvider onUpdate()");

		for (int i = 0; i < appWidgetIds.length; i++) {
			Log.d(TAG, "onUpdate: appWidgetId:" + appWidgetIds[i]);
			// Each widget is drawn with its own stored type, so one update pass can refresh income
			// and expense widgets together.
			updateAppWidget(context, appWidgetManager, appWidgetIds[i],
					PBWidgetConfigure1x1.loadWidgetPref(context,
							appWidgetIds[i]));
		}
	}

	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, String type) {
			Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId
					+ " widgetType=" + type);
			// Any value other than "PBI" or "PBE", such as "PBIE", leaves the widget untouched and
			// only logs.
			if (type.equals("PBI"))
				updateIncomeLayout(context, appWidgetManager, appWidgetId);
			else if (type.equals("PBE"))
				updateExpenseLayout(context, appWidgetManager, appWidgetId);
			else
				Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId
						+ " no pref found!");
	}

	@SuppressLint("NewApi")
	private static void updateIncomeLayout(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId
				+ " ; updating income widget");

		boolean isKeyguard;
		// Host-category options exist only from Jelly Bean onward, so older devices always get the
		// home-screen layout; a missing option reads as -1, which never equals the keyguard
		// category.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			isKeyguard = (appWidgetManager.getAppWidgetOptions(appWidgetId)
					.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		} else {
			isKeyguard = false;
		}
		int layoutID = isKeyguard ? R.layout.pb_appwidget_income_lock
				: R.layout.pb_appwidget_income;

		SharedPreferences mPreference = PreferenceManager
				.getDefaultSharedPreferences(context);

		// -1 is used when no budget id is stored, and it is passed on unchanged as KEY_BUDGET_ID.
		long mSelectedBudgetID = mPreference.getLong(
				"PREF_KEY_SELECTED_BUDGET_ID",
				-1);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				layoutID);

		Intent i = new Intent().setClass(context,
				PBWidgetActivity.class);
		// The action name and the two extras are what PBWidgetActivity receives when the widget is
		// tapped.
		i.setAction(PBWidgetActivity.EAction.CREATE_TRANSACTION.name());
		i.putExtra("KEY_TRANSACTION_TYPE", TransactionElement.ETransactionType.INCOME.getType());
		i.putExtra("KEY_BUDGET_ID", mSelectedBudgetID);

		Log.d(TAG, "mSelectedBudgetId=" + mSelectedBudgetID);
		Log.d(TAG, "selected budget name="
				+ mPreference.getString("PREF_KEY_SELECTED_BUDGET_NAME", ""));

		// If a PBWidgetActivity is already in the task, the activities above it are cleared so
		// that instance receives the intent.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so a
		// tap carries the budget id read just above; e.g. widget 7 gets request code 9.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				requestCode + appWidgetId, i, PendingIntent.FLAG_CANCEL_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.appwidget_income_id_1x1,
				pendingIntent);
		// Push update for this widget to the home screen
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}

	@SuppressLint("NewApi")
	private static void updateExpenseLayout(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId
				+ " ; updating expense widget");

		boolean isKeyguard;
		// Same keyguard test as updateIncomeLayout; only the layouts, the transaction type and the
		// clicked view id differ.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			isKeyguard = (appWidgetManager.getAppWidgetOptions(appWidgetId)
					.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		} else {
			isKeyguard = false;
		}
		int layoutID = isKeyguard ? R.layout.pb_appwidget_expense_lock
				: R.layout.pb_appwidget_expense;

		SharedPreferences mPreference = PreferenceManager
				.getDefaultSharedPreferences(context);

		long mSelectedBudgetID = mPreference.getLong(
				"PREF_KEY_SELECTED_BUDGET_ID",
				-1);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				layoutID);

		Intent i = new Intent().setClass(context,
				PBWidgetActivity.class);
		i.setAction(PBWidgetActivity.EAction.CREATE_TRANSACTION.name());
		// EXPENSE in place of INCOME is the only change to the intent; the request code is still
		// the base plus the widget id, the same value the income path would use for this widget.
		i.putExtra("KEY_TRANSACTION_TYPE", TransactionElement.ETransactionType.EXPENSE.getType());
		i.putExtra("KEY_BUDGET_ID", mSelectedBudgetID);

		Log.d(TAG, "mSelectedBudgetId=" + mSelectedBudgetID);
		Log.d(TAG, "selected budget name="
				+ mPreference.getString("PREF_KEY_SELECTED_BUDGET_NAME", ""));

		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				requestCode + appWidgetId, i, PendingIntent.FLAG_CANCEL_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.appwidget_expense_id_1x1,
				pendingIntent);
		// Push update for this widget to the home screen
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}

}
