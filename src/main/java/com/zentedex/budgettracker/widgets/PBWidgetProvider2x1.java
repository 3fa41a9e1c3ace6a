package com.zentedex.budgettracker.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.util.Log;

/**
 * The PBWidgetProvider2x1 class which defines the 2x1 app widget.
 *
 */
public class PBWidgetProvider2x1 extends AppWidgetProvider {

	private static final String	TAG			= "PBWidgetProvider2x1";
	
	/**
	 * The key which is used to retrieve the app widget ids from the
	 * intent-extras. The value stored under this key is int[], i.e.
	 * the current app widget ids that can be retrieved via the {@link AppWidgetManager}.
	 */
	public static final String	WIDGET_IDS_KEY	    = "pbwidgetproviderwidgetids2x1";
	
	private static int          requestCode         = 2000000;

	
	/**
	 * Deleted, update and enabled broadcasts are handled here instead of by the base class; every
	 * other action is passed to super.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "WidgetProvider onReceive() action=" + action);
		
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			Log.d(TAG, "WidgetProvider onReceive.onDeleted()");
			// Only the single id in EXTRA_APPWIDGET_ID is removed. INVALID_APPWIDGET_ID means no
			// id was sent, so nothing is deleted.
			int widgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onDeleted(context, new int[] { widgetID });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			Log.d(TAG, "WidgetProvider onReceive() action=" + action);
		    // The app's update intents carry the widget ids under WIDGET_IDS_KEY; the system's,
		    // such as the one after a reboot, carry EXTRA_APPWIDGET_IDS for the base class.
			if (intent.hasExtra(WIDGET_IDS_KEY)) {
				int[] widgetIDs = intent.getExtras().getIntArray(WIDGET_IDS_KEY);
			    AppWidgetManager mgr = AppWidgetManager.getInstance(context);			

				onUpdate(context, mgr, widgetIDs);
			} else {
				super.onReceive(context, intent);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			Log.d(TAG, "WidgetProvider onReceive() action=" + action);
		    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		    ComponentName name = new ComponentName(context, PBWidgetProvider2x1.class);
			// On enable, the ids come from the manager for this provider class, so every placed
			// 2x1 widget is drawn, not only ids named in an intent.
			int[] widgetIDs = mgr.getAppWidgetIds(name);

			onUpdate(context, mgr, widgetIDs);
		} else {
			super.onReceive(context, intent);
		}

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d(TAG, "WidgetProvider onDeleted()");

		for (int id : appWidgetIds) {
			Log.d(TAG, "WidgetProvider onDeleted() for id: " + id);
			// The stored widget preference of each id is removed before the base class is called.
			PBWidgetConfigure2x1.deleteWidgetPref(context, id);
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
			
			// Each widget is drawn with the type stored for it by PBWidgetConfigure2x1.
			updateAppWidget(context, appWidgetManager, appWidgetIds[i],
					PBWidgetConfigure2x1.loadWidgetPref(context, appWidgetIds[i]));
		}
	}

	/**
	 * Updates the widget view according to the <code>widgetType</code>
	 * parameter of the widget.
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 * @param widgetType
	 */
	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, String widgetType) {

		Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId
				+ " widgetType=" + widgetType);

		// Only type "PBIE" is drawn. Any other value only logs, and the widget keeps its current
		// views.
		if (widgetType.equals("PBIE")) {
			updateIELayout(context, appWidgetManager, appWidgetId);
		} else {
			Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId
					+ " no pref found!");
		}

	}

	/**
	 * Updates the application widget with the buttons income and
	 * expense.
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 */
	@SuppressLint("NewApi")
    private static void updateIELayout(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		Log.d(TAG, "updateAppWidget appWidgetId="
				+ appWidgetId + " ; updating income+expense widget");

		// Determine layout to use automatically.
		boolean isKeyguard = false;
		// getAppWidgetOptions exists from Jelly Bean on, which is why NewApi is suppressed. Older
		// versions always get the home screen layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle myOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // Get the value of OPTION_APPWIDGET_HOST_CATEGORY
            int category = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            // If the value is WIDGET_CATEGORY_KEYGUARD, it's a lock screen widget
            isKeyguard = category == android.appwidget.AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
		}
		// A host that reports no category yields -1, so that widget gets the home screen layout.
		int baseLayout = isKeyguard ? R.layout.pb_appwidget_income_expense_lock : R.layout.pb_appwidget_income_expense;

		// Get last used budget id from preferences:
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 when no budget has been selected yet. It is passed on as KEY_BUDGET_ID unchanged.
		long mSelectedBudgetID = preferences.getLong("PREF_KEY_SELECTED_BUDGET_ID",-1);

		// Construct the RemoteViews object
		RemoteViews views;
		views = new RemoteViews(context.getPackageName(), baseLayout);
 
		// Widget is designed for transaction creation of a dedicated type and budget.
		Intent iIncome = new Intent().setClass(context, PBWidgetActivity.class);
		iIncome.setAction(PBWidgetActivity.EAction.CREATE_TRANSACTION.name());
        iIncome.putExtra("KEY_TRANSACTION_TYPE",TransactionElement.ETransactionType.INCOME.getType());
        iIncome.putExtra("KEY_BUDGET_ID", mSelectedBudgetID);
        Log.d(TAG,"mSelectedBudgetId=" + mSelectedBudgetID);
        Log.d(TAG,"selected budget name=" + preferences.getString("PREF_KEY_SELECTED_BUDGET_NAME",""));
        //using a unique integer for request code results in having the correct data for each widget instance
	    iIncome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each widget takes two request codes from its id, from 2000000 on, apart from the 4x1
        // provider's 4000000, so the income and expense buttons get separate PendingIntents that
        // keep their codes after a restart of the process. FLAG_CANCEL_CURRENT drops any
        // PendingIntent with the same code, this widget's own, before this one is made.
        PendingIntent pendingIntentIncome = PendingIntent.getActivity(context, requestCode + 2 * appWidgetId, iIncome, 
                PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.appwidget_income_id_2x1, pendingIntentIncome);		
        
		// Widget is designed for transaction creation of a dedicated type and budget.
		Intent iExpense = new Intent().setClass(context, PBWidgetActivity.class);
		iExpense.setAction(PBWidgetActivity.EAction.CREATE_TRANSACTION.name());
        iExpense.putExtra("KEY_TRANSACTION_TYPE",TransactionElement.ETransactionType.EXPENSE.getType());
        iExpense.putExtra("KEY_BUDGET_ID", mSelectedBudgetID);
        Log.d(TAG,"mSelectedBudgetId=" + mSelectedBudgetID);
        Log.d(TAG,"selected budget name=" + preferences.getString("PREF_KEY_SELECTED_BUDGET_NAME",""));
        //using a unique integer for request code results in having the correct data for each widget instance
        iExpense.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntentExpense = PendingIntent.getActivity(context, requestCode + 2 * appWidgetId + 1, iExpense, 
                PendingIntent.FLAG_CANCEL_CURRENT);
		views.setOnClickPendingIntent(R.id.appwidget_expense_id_2x1, pendingIntentExpense);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
