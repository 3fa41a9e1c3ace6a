/*
 * Lets the user set up a newly placed 2x1 home-screen widget, and stores the chosen display type
 * in the default SharedPreferences under a key made from "widgetType" and the widget id. onCreate
 * reads the widget id from the launching intent and shows a one-row list. When the soundswitcher
 * preference is false, the list gets no click listener, and a non-cancelable dialog instead leads
 * to PremiumShopActivity. Tapping the row saves the type PBIE, asks PBWidgetProvider2x1 to draw
 * the widget, and returns RESULT_OK with the same id so the host keeps the widget. The static
 * save, load and delete helpers share one key scheme, so a type written for an id can be read back
 * or removed by that id.
 */
package com.zentedex.budgettracker.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zentedex.budgettracker.PremiumShopActivity;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.util.Log;

import java.util.ArrayList;

public class PBWidgetConfigure2x1 extends Activity {
	private static final String TAG = "PBWidgetConfigure2x1";
	/**
	 * Type codes stored as the preference value; PBWidgetProvider1x1 branches on the same literal
	 * strings "PBI" and "PBE".
	 */
	public static final String PREF_WIDGET_TYPE_INCOME = "PBI";
	public static final String PREF_WIDGET_TYPE_EXPENSE = "PBE";
	public static final String PREF_WIDGET_TYPE_I_E = "PBIE";
	public static final String PREF_WIDGET_TYPE_I_E_B = "PBIEB";
	/**
	 * Joined with the widget id to form the per-widget key, e.g. id 42 gives "widgetType42".
	 */
	private static final String PREF_PREFIX_KEY = "widgetType";

	/**
	 * Holds INVALID_APPWIDGET_ID until onCreate reads the real id from the intent; the click
	 * handler uses it for both the saved key and the result extra.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Static, so it is shared by every instance of this activity; onPause treats a non-null value
	 * as the sign that the dialog is showing.
	 */
	private static AlertDialog premiumDialog = null;

	public PBWidgetConfigure2x1() {
		super();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		// Set the view layout resource to use.
		setContentView(R.layout.pb_appwidget_configure);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Read before the id check; when nothing is stored it defaults to false, which takes the
		// dialog branch below.
		boolean sound_switcher = pref.getBoolean("soundswitcher", false);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		// getExtras returns null for an intent without extras, which leaves mAppWidgetId invalid
		// and ends the activity just below.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		// Both branches build the same single-entry list, but only the else branch attaches
		// mMessageClickedHandler, so in this branch tapping the row does nothing.
		if (!sound_switcher) {
			String[] choices = new String[] { (String) getText(R.string.appwidget_configure_income_expense) };
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					R.layout.pb_appwidget_configure_item, choices);
			ListView listView = (ListView) findViewById(R.id.appwidget_configure_list_choices);
			listView.setAdapter(dataAdapter);

			// disable listener
			premiumDialog = new AlertDialog.Builder(PBWidgetConfigure2x1.this)
					.setTitle(getString(R.string.premium_content))
					.setMessage(R.string.appwidget_premium_msg)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Finishing right after opening the shop leaves the result set
									// at the start of onCreate, RESULT_CANCELED, so the host drops
									// the widget.
									dialog.dismiss();
									Intent intent = new Intent().setClass(
											getApplicationContext(),
											PremiumShopActivity.class);
									startActivity(intent);
									finish();
								}
							}).show();
		} else {
			String[] choices = new String[] { (String) getText(R.string.appwidget_configure_income_expense) };
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					R.layout.pb_appwidget_configure_item, choices);
			ListView listView = (ListView) findViewById(R.id.appwidget_configure_list_choices);
			listView.setOnItemClickListener(mMessageClickedHandler);
			listView.setAdapter(dataAdapter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause while the dialog is up cancels it and closes the activity with the
		// RESULT_CANCELED result; clearing the static field keeps a later onPause from doing this
		// again.
		if(premiumDialog != null) {
			premiumDialog.cancel();
			premiumDialog = null;
			finish();
		}
	}

	// The message handler.
	private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
		// Compares the tapped row's text with the same string resource. On a match, it saves PBIE
		// under this widget's key and draws the widget. With no match, type stays null and nothing
		// is saved or drawn, but RESULT_OK is still returned.
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			Context context = PBWidgetConfigure2x1.this;
		
			String val = parent.getItemAtPosition(position).toString();
			String type = null;

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(getBaseContext());

			if (val.equals(getBaseContext().getText(
					R.string.appwidget_configure_income_expense))) {
				// Saved before drawing, so the type is already stored when the widget is first
				// shown.
				PBWidgetConfigure2x1.saveWidgetPref(context, mAppWidgetId,
						PREF_WIDGET_TYPE_I_E);
				type = PREF_WIDGET_TYPE_I_E;
				PBWidgetProvider2x1.updateAppWidget(getBaseContext(),
						appWidgetManager, mAppWidgetId, type);
			}
			Log.d(TAG, "appwidgetid: " + mAppWidgetId + ", type: " + type);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};

	/** Write the widget type to the SharedPreferences object for this widget */
	static void saveWidgetPref(Context context, int appWidgetId, String text) {
		// commit writes synchronously, so the value is persisted by the time this method returns.
		SharedPreferences.Editor prefs = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
		prefs.commit();
	}

	/** Read the widget type from the SharedPreferences object for this widget. */
	static String loadWidgetPref(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A missing key comes back as null and is turned into an empty string, so callers get a
		// non-null value even for an id that was never configured.
		String widgetType = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
		if (widgetType != null) {
			return widgetType;
		} else {
			Log.d(TAG, "Widget preference not found!");
			return "";
		}
	}

	/** Delete the widget type from the SharedPreferences object for this widget. */
	static void deleteWidgetPref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		// Removing a key that is absent has no effect, so deleting a widget that was never
		// configured changes nothing.
		prefs.remove(PREF_PREFIX_KEY + appWidgetId);
		prefs.commit();
	}

	static void loadAllWidgetPrefs(Context context,
			ArrayList<Integer> appWidgetIds, ArrayList<String> widgetTypes) {
	}
}
