package com.zentedex.budgettracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordJobTest {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Sets the premium flag, as only a test may. */
	static void setPremium() {
		prefs().edit().putBoolean(PocketBudget.PREF_KEY_SOUND_SWITCHER, true).commit();
	}

	/** Settings, then a tap on the password lock entry: the password screen in config mode. */
	static PasswordActivity openPasswordConfig(AppDriver app) {
		PreferencesActivity11 settings = SettingsJobsTest.openSettings(app);
		Preference lock = SettingsJobsTest.preferences(settings).findPreference("selected_premium_content_password_lock");
		assertTrue(lock.isEnabled());
		lock.getOnPreferenceClickListener().onPreferenceClick(lock);
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(PasswordActivity.ACTION_CONFIG, started.intent.getAction());
		return Robolectric.buildActivity(PasswordActivity.class, started.intent).setup().get();
	}

	/** Turns the lock on with the given password through the settings. */
	static void setPassword(AppDriver app, String password) {
		PasswordActivity config = openPasswordConfig(app);
		((EditText) config.findViewById(R.id.passwordEditText)).setText(password);
		((EditText) config.findViewById(R.id.passwordConfirmEditText)).setText(password);
		config.findViewById(R.id.passwordActiveCheckbox).performClick();
		assertTrue(prefs().getBoolean(PocketBudget.PREF_PASSWORD_LOCK_ACTIVE, false));
	}

	/**
	 * Enters the passwords in turn into the prompt the host has just started, until it closes, and
	 * hands its result back to the host; returns the result code.
	 */
	static int answerPrompt(Activity host, String... passwords) {
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(PasswordActivity.ACTION_PROMPT, started.intent.getAction());
		PasswordActivity prompt = Robolectric.buildActivity(PasswordActivity.class, started.intent).setup().get();
		for (int i = 0; i < passwords.length && !prompt.isFinishing(); i++) {
			((EditText) prompt.findViewById(R.id.passwordEditText)).setText(passwords[i]);
			prompt.findViewById(R.id.enterPasswordButton).performClick();
		}
		assertTrue(prompt.isFinishing());
		shadowOf(host).callOnActivityResult(started.requestCode, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
		return shadowOf(prompt).getResultCode();
	}

	/** The host has started no password prompt (the started list is shared by all activities). */
	static void assertNoPrompt(Activity host) {
		IntentForResult next;
		while (null != (next = shadowOf(host).getNextStartedActivityForResult())) {
			assertFalse(PasswordActivity.ACTION_PROMPT.equals(next.intent.getAction()));
		}
	}

	/** Sets a password (refusing an empty one and a mismatch); back in the app the prompt lets in only the right one. */
	@Test
	public void passwordSetThenPromptedOnReturn() {
		setPremium();
		AppDriver app = new AppDriver();
		PasswordActivity config = openPasswordConfig(app);
		CheckBox active = (CheckBox) config.findViewById(R.id.passwordActiveCheckbox);
		active.performClick();
		assertEquals(config.getString(R.string.password_cant_be_empty), ShadowToast.getTextOfLatestToast());
		((EditText) config.findViewById(R.id.passwordEditText)).setText("2468");
		((EditText) config.findViewById(R.id.passwordConfirmEditText)).setText("2469");
		active.performClick();
		assertEquals(config.getString(R.string.password_dont_match), ShadowToast.getTextOfLatestToast());
		assertFalse(active.isChecked());
		assertFalse(prefs().getBoolean(PocketBudget.PREF_PASSWORD_LOCK_ACTIVE, false));
		((EditText) config.findViewById(R.id.passwordConfirmEditText)).setText("2468");
		active.performClick();
		assertEquals(config.getString(R.string.password_activated), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean(PocketBudget.PREF_PASSWORD_LOCK_ACTIVE, false));

		app.controller.pause().stop().restart().start().resume().pause();
		assertEquals(Activity.RESULT_OK, answerPrompt(app.activity, "1111", "2468"));
		assertEquals(config.getString(R.string.password_incorrect), ShadowToast.getTextOfLatestToast());
		app.controller.resume();
		assertNoPrompt(app.activity);
		assertFalse(app.activity.isFinishing());
	}

	/** The lock needs premium content; once on, unticking it turns it off and the app asks no more. */
	@Test
	public void lockNeedsPremiumAndTurnsOff() {
		AppDriver app = new AppDriver();
		PreferencesActivity11 settings = SettingsJobsTest.openSettings(app);
		assertFalse(SettingsJobsTest.preferences(settings).findPreference("selected_premium_content_password_lock").isEnabled());

		setPremium();
		setPassword(app, "2468");
		PasswordActivity config = openPasswordConfig(app);
		CheckBox active = (CheckBox) config.findViewById(R.id.passwordActiveCheckbox);
		assertTrue(active.isChecked());
		active.performClick();
		assertEquals(config.getString(R.string.password_deactivated), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean(PocketBudget.PREF_PASSWORD_LOCK_ACTIVE, false));

		app.controller.pause().stop().restart().start().resume();
		assertNoPrompt(app.activity);
	}
}
