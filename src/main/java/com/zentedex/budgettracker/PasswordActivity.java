/*
 * Hosts the Password fragment in configuration or prompt mode, chosen by the intent action, and
 * reports the outcome to the caller as an activity result. onCreate applies the stored theme and
 * the screenshot block, then restores mBlockBackPress. It then picks the mode and passes it to the
 * fragment as KEY_MODE. The fragment calls back through IPasswordCallback: a correct password
 * finishes with RESULT_OK and a wrong one with RESULT_CANCELED. Through the same interface the
 * fragment registers back-press listeners and can block back navigation, and onBackPressed
 * notifies the listeners before it checks that block.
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

import com.zentedex.budgettracker.fragments.IBackPressListener;
import com.zentedex.budgettracker.fragments.Password;
import com.zentedex.budgettracker.navigation.EPBThemes;
import com.zentedex.budgettracker.util.Log;

import java.util.HashSet;

public class PasswordActivity extends ActionBarActivity implements Password.IPasswordCallback {

	private static final String TAG = "PasswordActivity";

	// intent actions (ACTION_CONFIG is used as default)
	public static final String ACTION_CONFIG = "ACTION_CONFIG";
	/**
	 * AboutActivity and PreferencesActivity send this action to ask for the password;
	 * PreferencesActivity.showPasswordConfig sends ACTION_CONFIG.
	 */
	public static final String ACTION_PROMPT = "ACTION_PROMPT";

	// state vars
	private HashSet<IBackPressListener> mBackPressListeners = new HashSet<IBackPressListener>();

	/**
	 * Set only by the fragment through setBlockBackPress; it is saved under KEY_BLOCK_BACK_PRESS
	 * so it survives recreation.
	 */
	private volatile boolean mBlockBackPress;
	private static final String KEY_BLOCK_BACK_PRESS = "KEY_BLOCK_BACK_PRESS";

	@Override protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// set theme
		Log.d(TAG, "restored theme name key: " + prefs.getString("PREF_KEY_ACTUAL_THEME_NAME", EPBThemes.DARK.name()));
		final EPBThemes EPBTheme = EPBThemes.valueOf(prefs.getString("PREF_KEY_ACTUAL_THEME_NAME", EPBThemes.DARK.name()));
		Log.d(TAG, "restored theme name: " + EPBTheme.name());
		setTheme(EPBTheme.getThemeResId());

		// screenshots
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!prefs.getBoolean("checkboxPrefScreenshotsAllowed", false)) {
				Log.d(TAG, "disabling screenshots");
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
			}
		}

		// set layout
		setContentView(R.layout.widget_main);

		// restore
		if (null == savedInstanceState) {
			// A fresh launch always starts with back navigation allowed.
			mBlockBackPress = false;
		} else {
            mBlockBackPress = savedInstanceState.getBoolean(KEY_BLOCK_BACK_PRESS, false);
		}

		// preferences activity uses this activity for password activation in preferences
		final Intent i = this.getIntent();
		// A null intent or null action falls back to CONFIG. Any other string matches neither
		// branch below, so the fragment gets no KEY_MODE and the up button is left as it is.
		final String action = (null != i && null != i.getAction()) ? i.getAction() : ACTION_CONFIG;

		// determine Fragment to be used
		final Password passwordLock = new Password();
		final Bundle args = new Bundle();
		// Configuration mode can be left with the up button; prompt mode hides it, so the only way
		// out is back or the fragment's own result.
		if (ACTION_CONFIG.equals(action)) {
			// enable the up button in the action bar
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			args.putString("KEY_MODE", Password.EMode.CONFIG.name());
		} else if (ACTION_PROMPT.equals(action)) {
			// do not enable the up button in the action bar
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);

			args.putString("KEY_MODE", Password.EMode.PROMPT.name());
		}
		// The mode travels as the enum's name() string, so the fragment has to parse it with the
		// same enum.
		passwordLock.setArguments(args);

		// add fragment
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, passwordLock)
				.commit();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		switch(item.getItemId()) {
			case android.R.id.home:
				// Up is routed through onBackPressed, so the listeners and the back-press block
				// apply to it as well.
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
		outState.putBoolean(KEY_BLOCK_BACK_PRESS, mBlockBackPress);
	}

	@Override protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		// The listeners are notified even when the back press is blocked. HashSet iteration order
		// is unspecified, so no listener can rely on running first.
		if (null != mBackPressListeners && mBackPressListeners.size() > 0) {
			for (final IBackPressListener listener : mBackPressListeners) {
				listener.backPressed();
			}
		}

		// When blocked, the activity stays open and the default back handling never runs.
		if (mBlockBackPress) {
			return;
		}

		super.onBackPressed();
	}

	// INTERFACE METHODS

	@Override
	public void incorrectPasswordEntered() {
		Log.d(TAG, "incorrectPasswordEntered()");

		// go back to dashboard
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void correctPasswordEntered() {
		Log.d(TAG, "correctPasswordEntered()");

		// Callers set mAuthorized to true on RESULT_OK.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

	@Override
	public void registerBackPressListener(final IBackPressListener listener) {
		Log.d(TAG, "registerBackPressListener() listener=" + listener);

		// The set keeps a listener added twice only once; removing one that was never registered
		// does nothing.
		this.mBackPressListeners.add(listener);
	}

	@Override
	public void unregisterBackPressListener(final IBackPressListener listener) {
		Log.d(TAG, "unregisterBackPressListener() listener=" + listener);

		this.mBackPressListeners.remove(listener);
	}


	@Override
	public void setBlockBackPress(boolean blockBackPress) {
		Log.d(TAG, "setBlockBackPress() blockBackPress=" + (blockBackPress ? "true" : "false"));

		mBlockBackPress = blockBackPress;
	}

}
