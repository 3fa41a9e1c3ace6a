/*
 * Shows the About fragment in a themed activity, behind the same password check as the settings
 * screen. onCreate applies the stored theme and blocks screenshots unless they are allowed. It
 * then puts the About fragment in the content frame and restores mAuthorized from the saved state
 * or the launching intent. onResume grants access if protection is off or a one-shot widget flag
 * is set; otherwise it opens PasswordActivity in prompt mode. onPause clears access, so each
 * return to the foreground checks again, and onActivityResult either grants access or finishes
 * with RESULT_CANCELED.
 */
package com.zentedex.budgettracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.zentedex.budgettracker.fragments.About;
import com.zentedex.budgettracker.navigation.EPBThemes;
import com.zentedex.budgettracker.util.Log;

public class AboutActivity extends ActionBarActivity {

	// logger
	private static final String TAG = "AboutActivity";

	// requests
	private final static int SHOW_PASSWORD_PROMPT_REQUEST = 0;


	/**
	 * True only between a passed access check and the next onPause; onResume reads it to decide
	 * whether to prompt.
	 */
	private volatile boolean mAuthorized;

	@Override protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// set theme
		Log.d(TAG, "restored theme name key: " + prefs.getString("PREF_KEY_ACTUAL_THEME_NAME", EPBThemes.DARK.name()));
		// valueOf throws IllegalArgumentException if the stored name is not an EPBThemes constant;
		// with no stored name it falls back to DARK. The theme is set before setContentView so the
		// layout inflates with it.
		final EPBThemes EPBTheme = EPBThemes.valueOf(prefs.getString("PREF_KEY_ACTUAL_THEME_NAME", EPBThemes.DARK.name()));
		Log.d(TAG, "restored theme name: " + EPBTheme.name());
		setTheme(EPBTheme.getThemeResId());

		// screenshots
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The default of false means the window gets FLAG_SECURE unless the user has opted in
			// to screenshots.
			if (!prefs.getBoolean("checkboxPrefScreenshotsAllowed", false)) {
				Log.d(TAG, "disabling screenshots");
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
			}
		}

		// set layout
		setContentView(R.layout.widget_main);

		// allows icon to be pushed and caught by the onOptionSelected() method
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Makes the action bar icon deliver android.R.id.home to onOptionsItemSelected.
		getSupportActionBar().setHomeButtonEnabled(true);
		// add fragment
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new About())
				.commit();

		// On a fresh launch the flag comes from the intent, such as the one
		// PreferencesActivity.showAbout sends, and stays false if the extra is absent. After
		// recreation the saved bundle wins.
		if (null == savedInstanceState) {
			final Intent i = this.getIntent();
			// restore mAuthorized param from intent
			if (i!=null && i.hasExtra("KEY_AUTHORIZED")) mAuthorized = i.getBooleanExtra("KEY_AUTHORIZED", false);
		} else {
            mAuthorized = savedInstanceState.getBoolean("KEY_AUTHORIZED", false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		switch(item.getItemId()) {
			// The up icon acts as back and returns to the caller.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default: result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override protected void onSaveInstanceState(final Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		outState.putBoolean("KEY_AUTHORIZED", mAuthorized);
	}

	@Override protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

		// access check
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean passwordProtectionActivated = prefs.getBoolean("password_auth_password_activated", false);
		if (passwordProtectionActivated) {
			if (!mAuthorized) {
				// vhodna chvilka na zistenie, ci widget nepozadal o autorizaciu
				if (prefs.getBoolean("PREF_AUTHENTICATED_IN_WIDGET", false)) {
					mAuthorized = true;
					final SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("PREF_AUTHENTICATED_IN_WIDGET", false);
					edit.commit();

				} else {
					// show password prompt
					showPasswordPrompt();
				}
			}
		} else {
			mAuthorized = true; // access free to everyone
		}

	}

	@Override protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
		// Forces onResume to repeat the access check every time the activity comes back.
		mAuthorized = false;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		super.onBackPressed();
	}

	@Override protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}


	// SHOW METHODS

	public void showPasswordPrompt() {
		Log.d(TAG, "showPasswordPrompt()");
		final Intent i = new Intent(this, PasswordActivity.class);
		i.setAction(PasswordActivity.ACTION_PROMPT);
		this.startActivityForResult(i, SHOW_PASSWORD_PROMPT_REQUEST);
	}

	// CALLBACKS

	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(TAG, "onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
		super.onActivityResult(requestCode, resultCode, data);
		// Android delivers this result before onResume, so setting mAuthorized here makes the
		// following onResume skip the prompt.
		if (SHOW_PASSWORD_PROMPT_REQUEST == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				mAuthorized = true;
			} else {
				// go back to dashboard and close whole preferences
				final Intent i = new Intent();
				// PreferencesActivity reads KEY_AUTHORIZED=false from this result and closes
				// itself as well.
				setResult(Activity.RESULT_CANCELED, i);
				i.putExtra("KEY_AUTHORIZED", false);
				finish();
			}
		}
	}

}
