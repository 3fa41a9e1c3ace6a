/*
 * Shows the settings from an XML preference resource, behind the same password authorization as
 * AboutActivity. It also opens the About, premium shop and password-config screens. mAuthorized is
 * restored from the intent or saved state. onResume grants it when protection is off or a one-shot
 * widget flag is set, and otherwise prompts for the password; onPause clears it. onResume also
 * rebinds the click listeners of the password-lock, About and shop entries each time. Child
 * screens get the current mAuthorized as KEY_AUTHORIZED, and onActivityResult uses the request
 * code to decide between granting access and finishing with RESULT_CANCELED.
 */
package com.zentedex.budgettracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.Log;

public class PreferencesActivity extends PreferenceActivity {

	// logger
	private static final String TAG = "PreferencesActivity";

	// requests
	private final static int SHOW_PASSWORD_PROMPT_REQUEST = 0;
	/**
	 * Request codes must stay distinct, because onActivityResult branches on them.
	 */
	private final static int SHOW_PASSWORD_CONFIG_REQUEST = 1;
	private final static int SHOW_ABOUT_REQUEST = 2;
	private final static int SHOW_PREMIUM_SHOP_REQUEST = 3;


	private volatile boolean mAuthorized;

	@Override protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// old school preferences
		Log.d(TAG, "old school preferences");
		addPreferencesFromResource(R.xml.preferences);


		// With no saved state the flag comes from the intent, which restartActivity fills in;
		// otherwise the saved bundle is used.
		if (null == savedInstanceState) {
			final Intent i = this.getIntent();
			// restore mAuthorized param from intent
			if (i!=null && i.hasExtra("KEY_AUTHORIZED")) mAuthorized = i.getBooleanExtra("KEY_AUTHORIZED", false);
		} else {
            mAuthorized = savedInstanceState.getBoolean("KEY_AUTHORIZED", false);
		}

	}

	@Override protected void onSaveInstanceState(final Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		outState.putBoolean("KEY_AUTHORIZED", mAuthorized);
	}

	@Override protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		// Runs on every resume, including each return from a child screen.
		GATracker.trackScreen(TrackedScreen.SETTINGS);

		// access check
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean passwordProtectionActivated = prefs.getBoolean("password_auth_password_activated", false);
		if (passwordProtectionActivated) {
			if (!mAuthorized) {
				// vhodna chvilka na zistenie, ci nepozadal o autorizaciu widget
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

		// enable/disable premium content password lock feature
		final Preference pref = findPreference("selected_premium_content_password_lock");
		// The soundswitcher preference gates the password-lock entry. When it is true, the entry
		// is enabled, its summary shows whether protection is active, and a click opens config
		// mode. When it is false, the entry is disabled, its summary says premium content is
		// needed, and its click listener opens the shop.
		if (prefs.getBoolean("soundswitcher", false)) {
			if (pref != null) {
				pref.setEnabled(true);
				pref.setSummary(prefs.getBoolean("password_auth_password_activated", false) ? R.string.enabled : R.string.disabled);
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(final Preference preference) {
						Log.d(TAG, "onPreferenceClick() preference=" + preference);
						showPasswordConfig();
						return true;
					}
				});
			}
		} else {
			if (pref != null) {
				pref.setEnabled(false);
				pref.setSummary(R.string.premium_content_is_required);
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(final Preference preference) {
						Log.d(TAG, "onPreferenceClick() preference=" + preference);

						// show the purchase tab instead
						startActivity(new Intent(getBaseContext(), PremiumShopActivity.class));
						return true;
					}
				});
			}
		}

		// show about screen
		final Preference about_pref = findPreference("selected_about");
		// findPreference returns null when the key is absent from the resource, so each binding is
		// skipped in that case.
		if (about_pref != null) {
			about_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(final Preference preference) {
					Log.d(TAG, "onPreferenceClick() preference=" + preference);
					showAbout();
					return true;
				}
			});
		}

		// show premium shop
		final Preference purchase_pref = findPreference("selected_premium_content");
		if (purchase_pref != null) {
			purchase_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(final Preference preference) {
					Log.d(TAG, "onPreferenceClick() preference=" + preference);
					showPremiumShop();
					return true;
				}
			});
		}
	}

	@Override protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
		mAuthorized = false;
	}

	@Override protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}


	// RESTART ACTIVITY

	public void restartActivity() {
		// Reuses the launching intent and adds the current mAuthorized, so the new instance reads
		// it in onCreate when savedInstanceState is null.
		final Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// pass mAuthorized param to the restarted activity
		intent.putExtra("KEY_AUTHORIZED", mAuthorized);

		finish();
		// Both overridePendingTransition(0, 0) calls must come right after finish and after
		// startActivity, so the restart shows no animation.
		overridePendingTransition(0, 0); // don't animate closing

		startActivity(intent);
		overridePendingTransition(0, 0); // don't animate opening
	}

	// SHOW METHODS

	public void showAbout() {
		Log.d(TAG, "showAbout()");
		final Intent i = new Intent(this, AboutActivity.class);
		// AboutActivity restores its own mAuthorized from this extra in onCreate.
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
		i.setAction(PasswordActivity.ACTION_PROMPT);
		this.startActivityForResult(i, SHOW_PASSWORD_PROMPT_REQUEST);
	}

	public void showPasswordConfig() {
		Log.d(TAG, "setShowPasswordConfigRequest()");
		final Intent i = new Intent(this, PasswordActivity.class);
		i.setAction(PasswordActivity.ACTION_CONFIG);
		// This request always grants access on return, whatever the result code.
		this.startActivityForResult(i, SHOW_PASSWORD_CONFIG_REQUEST);
	}


	// CALLBACKS

	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(TAG, "onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
		super.onActivityResult(requestCode, resultCode, data);
		// The result arrives before onResume, so granting access here stops onResume from
		// prompting again.
		if (SHOW_PASSWORD_PROMPT_REQUEST == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				mAuthorized = true;
			} else {
				// go back to dashboard and close whole preferences
				final Intent i = new Intent();
				setResult(Activity.RESULT_CANCELED, i);
				i.putExtra("KEY_AUTHORIZED", false);
				finish();
			}
		} else if (SHOW_PASSWORD_CONFIG_REQUEST == requestCode) {
			mAuthorized = true;
		} else if (
				SHOW_ABOUT_REQUEST == requestCode ||
				SHOW_PREMIUM_SHOP_REQUEST == requestCode
				) {
			// Only an explicit KEY_AUTHORIZED=false closes this screen. For example, a failed
			// prompt in AboutActivity returns false, so this screen closes too, while leaving
			// About with back returns null data and access is granted.
			if (data != null && data.hasExtra("KEY_AUTHORIZED") && ! data.getBooleanExtra("KEY_AUTHORIZED", false)) {
				// close preferences
				final Intent i = new Intent();
				setResult(Activity.RESULT_CANCELED, i);
				// The same Intent object was already passed to setResult, so this extra goes back
				// to the caller with the result.
				i.putExtra("KEY_AUTHORIZED", false);
				finish();
			} else {
				mAuthorized = true;
			}

		}
	}


}
