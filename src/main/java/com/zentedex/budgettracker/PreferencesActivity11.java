/*
 * Hosts the settings fragment in a themed activity and guards it with an optional password.
 * mAuthorized comes from the launch intent or saved state, is cleared on every pause, and is set
 * again on resume when no password is active, when a widget has already authenticated, or when the
 * password prompt returns OK. The About and premium shop screens get the flag and can send
 * KEY_AUTHORIZED false back. In that case, as when the prompt is refused, this screen finishes
 * with RESULT_CANCELED and KEY_AUTHORIZED false.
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

import com.zentedex.budgettracker.fragments.Preferences;
import com.zentedex.budgettracker.navigation.EPBThemes;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.Log;

/**
 * Settings screen from API 11 up: hosts the Preferences fragment (a framework PreferenceFragment,
 * so it goes through the framework fragment manager) with the contract of PreferencesActivity.
 */
public class PreferencesActivity11 extends ActionBarActivity {

	// logger
	private static final String TAG = "PreferencesActivity11";

	// requests
	private final static int SHOW_PASSWORD_PROMPT_REQUEST = 0;
	/**
	 * Request codes let onActivityResult tell which child screen returned.
	 */
	private final static int SHOW_PASSWORD_CONFIG_REQUEST = 1;
	private final static int SHOW_ABOUT_REQUEST = 2;
	private final static int SHOW_PREMIUM_SHOP_REQUEST = 3;


	/**
	 * True only from a passed access check until the next onPause, so every return to the
	 * foreground is checked again.
	 */
	private volatile boolean mAuthorized;

	@Override protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// The theme name defaults to DARK. EPBThemes.valueOf throws IllegalArgumentException for a
		// stored name that is not a constant. setTheme must run before setContentView so the
		// layout inflates with that theme.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// set theme
		final EPBThemes EPBTheme = EPBThemes.valueOf(prefs.getString("PREF_KEY_ACTUAL_THEME_NAME", EPBThemes.DARK.name()));
		Log.d(TAG, "restored theme name: " + EPBTheme.name());
		setTheme(EPBTheme.getThemeResId());

		// screenshots
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Screenshots are blocked unless the user allowed them, and the preference defaults to
			// false, so they are blocked by default.
			if (!prefs.getBoolean("checkboxPrefScreenshotsAllowed", false)) {
				Log.d(TAG, "disabling screenshots");
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
			}
		}

		// set layout
		setContentView(R.layout.widget_main);

		// allows icon to be pushed and caught by the onOptionSelected() method
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// On recreation the framework fragment manager restores the fragment, so adding it again
		// would stack a second copy. The flag then comes from the bundle instead of the intent.
		if (null == savedInstanceState) {
			// add fragment (the framework manager restores it after recreation)
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, new Preferences())
					.commit();

			// The intent extra is set by restartActivity, which carries the current flag into the
			// new instance.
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
			case android.R.id.home:
				// The up button behaves exactly like back.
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
		GATracker.trackScreen(TrackedScreen.SETTINGS);

		// access check
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean passwordProtectionActivated = prefs.getBoolean("password_auth_password_activated", false);
		if (passwordProtectionActivated) {
			if (!mAuthorized) {
				// a widget may have asked for the authorization already
				if (prefs.getBoolean("PREF_AUTHENTICATED_IN_WIDGET", false)) {
					// The widget flag is reset at once, so one widget login authorizes a single
					// resume only. commit writes it synchronously.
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
		// Opening a child screen also pauses this one. Its result arrives in onActivityResult
		// before onResume, and setting the flag there keeps the resume check from prompting again.
		mAuthorized = false;
	}


	// RESTART ACTIVITY

	public void restartActivity() {
		// This reuses the launch intent so the new instance runs onCreate again and re-reads the
		// theme and screenshot preferences. The flag is put into the intent before finish, because
		// the following onPause clears the field.
		final Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// pass mAuthorized param to the restarted activity
		intent.putExtra("KEY_AUTHORIZED", mAuthorized);

		finish();
		// Both overrides pass 0, which suppresses the close and open animations, so the restart
		// looks like an in-place refresh.
		overridePendingTransition(0, 0); // don't animate closing

		startActivity(intent);
		overridePendingTransition(0, 0); // don't animate opening
	}

	// SHOW METHODS

	public void showAbout() {
		Log.d(TAG, "showAbout()");
		final Intent i = new Intent(this, AboutActivity.class);
		// Passing the flag lets the child screen skip its own prompt while this screen is
		// authorized.
		i.putExtra("KEY_AUTHORIZED", mAuthorized);
		this.startActivityForResult(i, SHOW_ABOUT_REQUEST);
	}

	public void showPremiumShop() {
		Log.d(TAG, "showPremiumShop()");
		final Intent i = new Intent(this, PremiumShopActivity.class);
		i.putExtra("KEY_AUTHORIZED", mAuthorized);
		this.startActivityForResult(i, SHOW_PREMIUM_SHOP_REQUEST);
	}

	public void showPasswordPrompt() {
		Log.d(TAG, "showPasswordPrompt()");
		final Intent i = new Intent(this, PasswordActivity.class);
		// PasswordActivity uses the action to choose between asking for the password and
		// configuring it.
		i.setAction(PasswordActivity.ACTION_PROMPT);
		this.startActivityForResult(i, SHOW_PASSWORD_PROMPT_REQUEST);
	}

	public void showPasswordConfig() {
		Log.d(TAG, "showPasswordConfig()");
		final Intent i = new Intent(this, PasswordActivity.class);
		i.setAction(PasswordActivity.ACTION_CONFIG);
		this.startActivityForResult(i, SHOW_PASSWORD_CONFIG_REQUEST);
	}


	// CALLBACKS

	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(TAG, "onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
		super.onActivityResult(requestCode, resultCode, data);
		// A prompt that is not OK, for example one closed with back, ends the whole settings
		// screen instead of leaving it open unauthorized.
		if (SHOW_PASSWORD_PROMPT_REQUEST == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				mAuthorized = true;
			} else {
				// go back to dashboard and close whole preferences
				final Intent i = new Intent();
				i.putExtra("KEY_AUTHORIZED", false);
				setResult(Activity.RESULT_CANCELED, i);
				finish();
			}
		} else if (SHOW_PASSWORD_CONFIG_REQUEST == requestCode) {
			// After password configuration the user counts as authorized whatever resultCode is
			// returned.
			mAuthorized = true;
		} else if (
				SHOW_ABOUT_REQUEST == requestCode ||
				SHOW_PREMIUM_SHOP_REQUEST == requestCode
				) {
			// Only an explicit KEY_AUTHORIZED false closes settings. A child left with back sends
			// no data, so data is null and the flag becomes true.
			if (data != null && data.hasExtra("KEY_AUTHORIZED") && ! data.getBooleanExtra("KEY_AUTHORIZED", false)) {
				// close preferences
				final Intent i = new Intent();
				i.putExtra("KEY_AUTHORIZED", false);
				setResult(Activity.RESULT_CANCELED, i);
				finish();
			} else {
				mAuthorized = true;
			}
		}
	}

}
