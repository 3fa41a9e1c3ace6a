package com.zentedex.budgettracker.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.StatisticalData;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.util.BudgetCurrency;
import com.zentedex.budgettracker.util.Log;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * The PBWidgetProvider4x1 class which defines the 4x1 app widget.
 *
 */
public class PBWidgetProvider4x1 extends AppWidgetProvider {

	private static final String	TAG			        = "PBWidgetProvider4x1";
	
	/**
	 * The key which is used to retrieve the app widget ids from the
	 * intent-extras. The value stored under this key is int[], i.e.
	 * the current app widget ids that can be retrieved via the {@link AppWidgetManager}.
	 */
	public static final String	WIDGET_IDS_KEY	    = "pbwidgetproviderwidgetids4x1";
	/**
	 * Boolean extra of an update intent that also carries WIDGET_IDS_KEY. Each drawing replaces the
	 * whole view, so it computes the balance whatever this flag says.
	 */
	public static final String	UPDATE_BALANCE_KEY	= "UPDATE_BALANCE_KEY";
	
	private static int          requestCode         = 4000000;
	
    /**
     * The flag of the update being handled; reset after each update.
     */
    private boolean             mUpdateBalance;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "WidgetProvider onReceive() action=" + action);
		
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			Log.d(TAG, "WidgetProvider onReceive.onDeleted()");
			int widgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onDeleted(context, new int[] { widgetID });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			Log.d(TAG, "WidgetProvider onReceive() action=" + action);
		    // The app's update intents carry the widget ids under WIDGET_IDS_KEY; the system's,
		    // such as the one after a reboot, carry EXTRA_APPWIDGET_IDS for the base class.
			if (intent.hasExtra(WIDGET_IDS_KEY)) {
				if (intent.hasExtra(UPDATE_BALANCE_KEY)) {
				    // A missing flag counts as false.
				    mUpdateBalance = intent.getExtras().getBoolean(UPDATE_BALANCE_KEY);					
				} else {
				    mUpdateBalance = false;				
				}
				int[] widgetIDs = intent.getExtras().getIntArray(WIDGET_IDS_KEY);
			    AppWidgetManager mgr = AppWidgetManager.getInstance(context);			

				onUpdate(context, mgr, widgetIDs);
			} else {
				super.onReceive(context, intent);
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			Log.d(TAG, "WidgetProvider onReceive() action=" + action);
		    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		    ComponentName name = new ComponentName(context, PBWidgetProvider4x1.class);
			int[] widgetIDs = mgr.getAppWidgetIds(name);
			// Enabling always computes the balance, so the first drawing shows an amount.
			mUpdateBalance = true;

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
			PBWidgetConfigure4x1.deleteWidgetPref(context, id);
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
			
			// The same flag applies to every id in this batch.
			updateAppWidget(context, appWidgetManager, appWidgetIds[i],
					PBWidgetConfigure4x1.loadWidgetPref(context, appWidgetIds[i]), mUpdateBalance);
		}
        // Reset so that a later onUpdate on this instance, such as one reached through
        // super.onReceive, does not carry this flag.
        mUpdateBalance = false;	
	}

	/**
	 * Updates the widget view according to the <code>widgetType</code>
	 * parameter of the widget.
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 * @param widgetType
	 * @param updateBalance
	 */
	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			String widgetType, boolean updateBalance) {

		Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId
				+ " widgetType=" + widgetType);

		// Only type "PBIEB" is drawn. Any other value only logs, and the widget keeps its current
		// views.
		if (widgetType.equals("PBIEB")) {
			updateIEBLayout(context, appWidgetManager, appWidgetId, updateBalance);
		} else {
			Log.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId
					+ " no pref found!");
		}

	}

	/**
	 * Updates the application widget with the buttons income and
	 * expense and the budget balance.
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 * @param updateBalance the caller's flag; the balance is set in every drawing,
	 * since the new views replace the shown ones whole.
	 */
	@SuppressLint("NewApi")
    private static void updateIEBLayout(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, boolean updateBalance) {
		Log.d(TAG, "updateAppWidget appWidgetId="
				+ appWidgetId + " ; updating income+expense+balance widget");

		// Determine layout to use automatically.
		boolean isKeyguard = false;
		// getAppWidgetOptions exists from Jelly Bean on. Older versions always get the home screen
		// layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        Bundle myOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
	        // Get the value of OPTION_APPWIDGET_HOST_CATEGORY
	        int category = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
	        // If the value is WIDGET_CATEGORY_KEYGUARD, it's a lock screen widget
	        isKeyguard = category == android.appwidget.AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
		}
		int baseLayout = isKeyguard ? R.layout.pb_appwidget_income_expense_balance_lock : R.layout.pb_appwidget_income_expense_balance;

		// Get last used budget id from preferences:
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 when no budget has been selected yet. It is used for both the lookup and
		// KEY_BUDGET_ID.
		long mSelectedBudgetID = preferences.getLong("PREF_KEY_SELECTED_BUDGET_ID",-1);
		
        BudgetElement budgetElement = BudgetElement.getBudget(context, mSelectedBudgetID);
        
        // If no budget is returned for the id, nothing is sent to the manager, and the widget
        // keeps its previous views and click targets.
        if (budgetElement != null) {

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
            // Each widget takes three request codes from its id, from 4000000 on: income, expense
            // and balance. The codes stay distinct from each other, from other widgets' and from
            // the 2x1 provider's, and stay the same after a restart of the process.
            PendingIntent pendingIntentIncome = PendingIntent.getActivity(context, requestCode + 3 * appWidgetId, iIncome, 
                    PendingIntent.FLAG_CANCEL_CURRENT);
    		views.setOnClickPendingIntent(R.id.appwidget_income_id_4x1, pendingIntentIncome);		
            
    		// Widget is designed for transaction creation of a dedicated type and budget.
    		Intent iExpense = new Intent().setClass(context, PBWidgetActivity.class);
    		iExpense.setAction(PBWidgetActivity.EAction.CREATE_TRANSACTION.name());
            iExpense.putExtra("KEY_TRANSACTION_TYPE",TransactionElement.ETransactionType.EXPENSE.getType());
            iExpense.putExtra("KEY_BUDGET_ID", mSelectedBudgetID);
            Log.d(TAG,"mSelectedBudgetId=" + mSelectedBudgetID);
            Log.d(TAG,"selected budget name=" + preferences.getString("PREF_KEY_SELECTED_BUDGET_NAME",""));
            //using a unique integer for request code results in having the correct data for each widget instance
            iExpense.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntentExpense = PendingIntent.getActivity(context, requestCode + 3 * appWidgetId + 1, iExpense, 
                    PendingIntent.FLAG_CANCEL_CURRENT);
    		views.setOnClickPendingIntent(R.id.appwidget_expense_id_4x1, pendingIntentExpense);
    		
    		// Budget balance: 
    		Intent iBalance = new Intent().setClass(context, PocketBudget.class);
    		iBalance.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		// The balance area opens PocketBudget rather than PBWidgetActivity, and carries no
    		// budget or type extras.
    		iBalance.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntentBalance = PendingIntent.getActivity(context, requestCode + 3 * appWidgetId + 2, iBalance, 
                    PendingIntent.FLAG_CANCEL_CURRENT);
    		views.setOnClickPendingIntent(R.id.appwidget_balance_id_4x1, pendingIntentBalance);

    		// The views replace the shown ones whole, so the balance text and its color are set in
    		// every pass; else a host that rebuilds the widget shows the layout's placeholder.
    	    updateBalance(context, budgetElement, views);
    		
    		// Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
	}

	/**
	 * Updates the balance of the widget.
	 * 
	 * @param context
	 * @param budgetElement the budget element involved.
	 * @param aViews the remote views of the widget, here only the balance view is changed.
	 */
    private static void updateBalance(Context context, BudgetElement budgetElement, RemoteViews aViews) {
        // Balance = (income - expense) + (recurring income - recurring expense) + initial balance,
        // all counted up to the end of today.
        Log.d(TAG, "updateBalance() budgetId=" + budgetElement.getId() + " budgetName=" + budgetElement.getName());

        // determine budget properties:
        long mSelectedBudgetID = budgetElement.getId();
        String mSelectedBudgetCurrency = budgetElement.getCurrency();
        BigDecimal mSelectedBudgetInitialBalance = budgetElement.getInitialBalance();
        int mSelectedBudgetTrailingZeroes = budgetElement.getTrailingZeroes();

        // update balance
        // use end of day to get a balance for the earlier today bookings:
        Calendar cal = Calendar.getInstance();
        // Moves the time to the last millisecond of today, for example 23:59:59.999, so bookings
        // made later today are counted.
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));

        BudgetCurrency budgetCurrency = new BudgetCurrency();
        StatisticalData statisticalData = new StatisticalData();
        
        // Non-recurring income minus non-recurring expense up to that time. The -1 argument is
        // passed the same way in all four counts.
        BigDecimal budgetBalance = statisticalData.countBudgetWithID(context, mSelectedBudgetID, TransactionElement.ETransactionType.INCOME.getType(), StatisticalData.ALL_TIME_TIMESTAMP, cal.getTimeInMillis())
                .subtract(statisticalData.countBudgetWithID(context, mSelectedBudgetID, TransactionElement.ETransactionType.EXPENSE.getType(), StatisticalData.ALL_TIME_TIMESTAMP, cal.getTimeInMillis()));
        // The same difference for recurring transactions, with the same time limit.
        BigDecimal recurringBudgetBalance = statisticalData.countRecurringBudgetWithID(context, mSelectedBudgetID, TransactionElement.ETransactionType.INCOME.getType(), StatisticalData.ALL_TIME_TIMESTAMP, cal.getTimeInMillis())
                .subtract(statisticalData.countRecurringBudgetWithID(context, mSelectedBudgetID, TransactionElement.ETransactionType.EXPENSE.getType(), StatisticalData.ALL_TIME_TIMESTAMP, cal.getTimeInMillis()));
              
        Log.d(TAG, "Widget budget balance: " + budgetBalance 
                + " (" + budgetCurrency.getFormattedCurrencyValue(budgetBalance, mSelectedBudgetCurrency, mSelectedBudgetTrailingZeroes) + ")"
                + ", recurring budget balance: " + recurringBudgetBalance);
            
        BigDecimal currentBalance = budgetBalance.add(recurringBudgetBalance);
        // Add the initial balance of the budget.
        Log.d(TAG, "Widget budget balance initial: " + mSelectedBudgetInitialBalance);
        // Example: income 500, expense 200, recurring income 100, recurring expense 50 and initial
        // balance 1000 give 300 + 50 + 1000 = 1350.
        currentBalance = currentBalance.add(mSelectedBudgetInitialBalance);
        
        // Zero counts as non-negative and is shown green. Red is used only for a negative amount
        // of a budget whose id is not -1.
        if (((currentBalance.signum() < 0) && (mSelectedBudgetID != -1))) {
            aViews.setTextColor(R.id.appwidget_balance_text_4x1, Color.parseColor("#DA0009"));//red
        } else {
            aViews.setTextColor(R.id.appwidget_balance_text_4x1, Color.parseColor("#76C309"));//green
        }
        // Id -1 shows the new_budget text instead of an amount, although the color was already
        // chosen above.
        if (mSelectedBudgetID == -1) {
            aViews.setTextViewText(R.id.appwidget_balance_text_4x1, context.getText(R.string.new_budget));
        } else {
            // use formatted string, in any case!
            aViews.setTextViewText(R.id.appwidget_balance_text_4x1,budgetCurrency.getFormattedCurrencyValue(currentBalance, mSelectedBudgetCurrency, mSelectedBudgetTrailingZeroes));
        }        
    }
	
}
