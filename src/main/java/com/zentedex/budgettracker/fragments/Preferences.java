/*
 * Shows the settings screen from R.xml.preferences and, on each resume, attaches click and change
 * handlers for the password lock, about, premium shop and theme entries. Several handlers cast the
 * host to PreferencesActivity11 and ask it to show another screen or to restart. The password lock
 * entry depends on the stored soundswitcher flag. When it is true, the entry is enabled, its
 * summary says whether the lock is active, and it opens the password config. Otherwise it is
 * disabled and leads to the premium shop. mPrefs is set in onActivityCreated, which runs before
 * onResume reads it.
 */
package com.zentedex.budgettracker.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.zentedex.budgettracker.PreferencesActivity11;
import com.zentedex.budgettracker.PremiumShopActivity;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.navigation.EPBThemes;
import com.zentedex.budgettracker.util.Log;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Preferences extends PreferenceFragment {

	public static final String TAG = "Preferences";

	/**
	 * Default shared preferences; read in onResume and edited by the theme listener.
	 */
	private SharedPreferences mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);

		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		// onResume comes after this call in the fragment lifecycle and needs mPrefs to be set
		// already.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

		// The handlers and summaries are set up again on every resume, so the lock summary
		// reflects any change made in the password screen once the user comes back.
		Preference preference = findPreference("selected_premium_content_password_lock");
		if (mPrefs.getBoolean("soundswitcher", false)) {
			if (preference != null) {
				preference.setEnabled(true);

				// The stored activation flag defaults to false, which gives the Disabled summary
				// when nothing has been stored yet.
				Boolean isPasswordActivated = mPrefs.getBoolean("password_auth_password_activated", false);
				preference.setSummary(isPasswordActivated ? R.string.enabled : R.string.disabled);

				preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Log.d(TAG, "onPreferenceClick() preference=" + preference);

						((PreferencesActivity11) getActivity()).showPasswordConfig();

						return true;
					}
				});
			}

		} else {
			if (preference != null) {
				preference.setEnabled(false);
				preference.setSummary(R.string.premium_content_is_required);

				// Opens PremiumShopActivity directly with an explicit intent instead of going
				// through the host activity.
				preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Log.d(TAG, "onPreferenceClick() preference=" + preference);

						Intent i = new Intent(getActivity(), PremiumShopActivity.class);
						startActivity(i);

						return true;
					}
				});
			}

		}

		preference = findPreference("selected_about");
		if (preference != null) {

			preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Log.d(TAG, "onPreferenceClick() preference=" + preference);

					((PreferencesActivity11) getActivity()).showAbout();

					return true;
				}
			});
		}

		preference = findPreference("selected_premium_content");
		if (preference != null) {
			preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Log.d(TAG, "onPreferenceClick() preference=" + preference);

					((PreferencesActivity11) getActivity()).showPremiumShop();

					return true;
				}
			});
		}

		preference = findPreference("PREF_KEY_ACTUAL_THEME_NAME");
		if (preference != null) {

			// Maps the stored theme name back to EPBThemes and uses DARK when nothing is stored; a
			// name that is not in the enum makes valueOf throw.
			EPBThemes theme = EPBThemes.valueOf(mPrefs.getString("PREF_KEY_ACTUAL_THEME_NAME",
					EPBThemes.DARK.name()));
			preference.setSummary(theme.getTitleResId());

			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					Log.d(TAG, "onPreferenceChange() preference=" + preference + " newValue=" + newValue);

					SharedPreferences.Editor edit = mPrefs.edit();
					// The restart flag is committed synchronously before restartActivity is
					// called. Returning true lets the preference save newValue.
					edit.putBoolean("PREF_TRIGGER_RESTART_ACTIVITY", true);
					edit.commit();

					((PreferencesActivity11) getActivity()).restartActivity();

					return true;
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView()");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}

}
