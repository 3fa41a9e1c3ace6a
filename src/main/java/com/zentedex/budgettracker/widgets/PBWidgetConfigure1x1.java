/*
 * Lets the user choose what a newly placed 1x1 widget shows and stores that choice per widget id.
 * onCreate takes the widget id from the launching intent and finishes, still cancelled, when it is
 * missing. If the "soundswitcher" preference is off, the choice list appears without a click
 * handler, behind a non-cancelable dialog whose OK opens PremiumShopActivity. Otherwise tapping
 * income or expense saves PBI or PBE for the widget, asks PBWidgetProvider1x1 to draw it and
 * returns RESULT_OK with the id. The static helpers read, write and delete the per-widget
 * preference.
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

/**
 * The configuration screen for the {@link PBWidgetProvider1x1 PBWidgetProvider1x1} AppWidget.
 */
public class PBWidgetConfigure1x1 extends Activity {

    public static final  String TAG = "PBWidgetConfigure1x1";
    /**
     * Type codes stored per widget; this screen itself only writes the income or the expense code.
     */
    public static final String PREF_WIDGET_TYPE_I_E = "PBIE";
    public static final String PREF_WIDGET_TYPE_I_E_B = "PBIEB";
    public static final String PREF_WIDGET_TYPE_INCOME = "PBI";
    public static final String PREF_WIDGET_TYPE_EXPENSE = "PBE";
    /**
     * Joined with the widget id to form the preference key, for example widget id 42 gives
     * "widgetType42" in the default shared preferences.
     */
    private static final String PREF_PREFIX_KEY = "widgetType";
    /**
     * Static, so the reference is shared by all instances; onPause uses a non-null value to know
     * the premium dialog is still pending.
     */
    private static AlertDialog premiumDialog = null;

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads an id from the intent extras.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public PBWidgetConfigure1x1() {
        super();
    }

    // Write the widget type to the SharedPreferences object for this widget
    static void saveWidgetPref(Context context, int aAppWidgetId, String aText) {
        SharedPreferences.Editor aEditSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // commit writes synchronously, so a later loadWidgetPref for the same id sees the new
        // type.
        aEditSharedPreferences.putString(PREF_PREFIX_KEY + aAppWidgetId, aText);
        aEditSharedPreferences.commit();
    }

    // Read the widget type from the SharedPreferences object for this widget.
    // If there is no preference saved, return an empty string
    static String loadWidgetPref(Context context, int aAppWidgetId) {

        String aText = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PREFIX_KEY + aAppWidgetId, null);
        if (aText == null) {
            aText = "";
        }

        return aText;
    }

    static void deleteWidgetPref(Context context, int appWidgetId) {
        SharedPreferences.Editor aEditSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removes the same prefixed key that saveWidgetPref writes.
        aEditSharedPreferences.remove(PREF_PREFIX_KEY + appWidgetId);
        aEditSharedPreferences.commit();
    }

    static void loadAllWidgetPrefs(Context context, ArrayList<Integer> aAppWidgetIds, ArrayList<String> texts) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.pb_appwidget_configure);

        // This flag chooses between the premium dialog path when false, its default, and the
        // selectable list when true.
        boolean sound_switcher = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("soundswitcher", false);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // An intent with extras but no widget id also yields INVALID_APPWIDGET_ID and leads to
            // the finish below.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // The list gets no click listener here, so taps on it do nothing; the dialog cannot be
        // cancelled, leaving OK as its only way out.
        if (!sound_switcher) {
            final String[] choices;
            choices = new String[]
                    {(String) getText(R.string.appwidget_configure_income), (String) getText(R.string.appwidget_configure_expense)};
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>
                    (this, R.layout.pb_appwidget_configure_item, choices);
            ListView lv = (ListView) findViewById(R.id.appwidget_configure_list_choices);
            lv.setAdapter(dataAdapter);
            premiumDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.premium_content))
                    .setMessage(R.string.appwidget_premium_msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismiss and destroy the dialog
                                    dialog.dismiss();

                                    // OK opens the premium shop and closes this screen; the result
                                    // is still RESULT_CANCELED, so the host drops the widget
                                    // placement.
                                    Intent i = new Intent()
                                            .setClass(getApplicationContext(), PremiumShopActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            }).show();
        } else {
            final String[] choices;
            choices = new String[]
                    {(String) getText(R.string.appwidget_configure_income), (String) getText(R.string.appwidget_configure_expense)};
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>
                    (this, R.layout.pb_appwidget_configure_item, choices);
            ListView lv = (ListView) findViewById(R.id.appwidget_configure_list_choices);
            // Only this path lets a tap choose a widget type.
            lv.setOnItemClickListener(mMessageClickedHandler);
            lv.setAdapter(dataAdapter);
        }
    }

    private AdapterView.OnItemClickListener mMessageClickedHandler =
            new ListView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    String widget_selection = null;
                    Context context = PBWidgetConfigure1x1.this;
                    // The tapped text is compared with the two resource strings to pick the type
                    // code.
                    String widgetText = parent.getItemAtPosition(position).toString();

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());

                    if (widgetText.equals(getBaseContext().getText(R.string.appwidget_configure_income))) {
                        widget_selection = PREF_WIDGET_TYPE_INCOME;
                        saveWidgetPref(context, mAppWidgetId, widget_selection);
                        // The selection is passed straight to the provider, so the first drawing
                        // does not depend on reading the preference back.
                        PBWidgetProvider1x1.updateAppWidget(getBaseContext(), appWidgetManager, mAppWidgetId, widget_selection);
                    } else if (widgetText.equals(getBaseContext().getText(R.string.appwidget_configure_expense))) {
                        widget_selection = PREF_WIDGET_TYPE_EXPENSE;
                        saveWidgetPref(context, mAppWidgetId, widget_selection);
                        PBWidgetProvider1x1.updateAppWidget(getBaseContext(), appWidgetManager, mAppWidgetId, widget_selection);
                    }

                    Log.d(TAG, "appwidgetid: " + mAppWidgetId + ", type: " + widget_selection);
                    // Returning RESULT_OK with the widget id tells the host to keep the widget.
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    setResult(RESULT_OK, resultValue);
                    finish();
                }
            };


    @Override
    protected void onPause() {
        super.onPause();
        // A non-null dialog means the premium path ran: it is cancelled and the screen finishes.
        // This also runs after its OK button, since dismiss leaves the field set.
        if (premiumDialog != null) {
            premiumDialog.cancel();
            premiumDialog = null;
            finish();
        }
    }
}
