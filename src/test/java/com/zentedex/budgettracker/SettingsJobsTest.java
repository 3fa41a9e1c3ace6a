/*
 * Robolectric tests that drive the main PocketBudget screen through AppDriver into the settings
 * screen, then check that the theme, transition and screenshot preferences change the app. The
 * helpers start the settings from the main menu and build the settings activity from the captured
 * intent. They change a preference the way a tap does, by asking its change listener before
 * setting the value. The theme test passes the settings' result back to the main activity so its
 * restart can be followed, while the checkbox test checks the effects on a second AppDriver's
 * activity.
 */
package com.zentedex.budgettracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.WindowManager;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/** Chooses the settings in the main menu; returns the start it makes. */
	static IntentForResult startSettings(AppDriver app) {
		app.menu(R.id.action_settings_drawer_invisible);
		IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(PreferencesActivity11.class.getName(), started.intent.getComponent().getClassName());
		// Only the presence of the KEY_AUTHORIZED extra is checked, not its value.
		assertTrue(started.intent.hasExtra(PocketBudget.KEY_AUTHORIZED));
		return started;
	}

	/** Opens the settings from the main menu and returns the screen. */
	static PreferencesActivity11 openSettings(AppDriver app) {
		// Building from the exact intent the menu started lets its extras reach the settings
		// screen; setup() takes the activity through create, start and resume.
		PreferencesActivity11 settings = Robolectric.buildActivity(PreferencesActivity11.class, startSettings(app).intent).setup().get();
		app.idle();
		return settings;
	}

	static PreferenceFragment preferences(Activity settings) {
		// The cast fails if another kind of fragment sits in content_frame, and the method returns
		// null if none does.
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Ticks a checkbox preference as a tap on it does. */
	static void tick(Activity settings, String key) {
		CheckBoxPreference box = (CheckBoxPreference) preferences(settings).findPreference(key);
		// The new state is the inverse of the current one, so each call flips the box once.
		boolean checked = !box.isChecked();
		// A listener that refuses leaves the box unchanged, just as a refused tap would.
		if (accepts(box, checked)) {
			box.setChecked(checked);
		}
	}

	/** What Preference.callChangeListener does on a tap: asks the change listener, if any. */
	static boolean accepts(Preference preference, Object value) {
		Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
		// With no listener any value is accepted; otherwise the listener's boolean decides.
		return null == listener || listener.onPreferenceChange(preference, value);
	}

	/** A theme change in the settings restarts them, and PocketBudget restarts in the new theme on their result. */
	@Test
	public void themeSwitchRestartsInOtherTheme() {
		AppDriver app = new AppDriver();
		// The default theme resolves defaultTextColor to text_dark.
		assertEquals(R.color.text_dark, themeColor(app.activity));
		IntentForResult started = startSettings(app);
		PreferencesActivity11 settings = Robolectric.buildActivity(PreferencesActivity11.class, started.intent).setup().get();

		ListPreference theme = (ListPreference) preferences(settings).findPreference(PocketBudget.PREF_KEY_ACTUAL_THEME_NAME);
		if (accepts(theme, "LIGHT")) {
			theme.setValue("LIGHT");
		}
		// Accepting the new theme finishes the settings and starts a fresh settings activity in
		// its place.
		assertTrue(settings.isFinishing());
		Intent settingsAgain = shadowOf(settings).getNextStartedActivity();
		assertEquals(PreferencesActivity11.class.getName(), settingsAgain.getComponent().getClassName());

		// Hands the settings' result code and intent back to the main activity under the original
		// request code, as the system does when the settings finish.
		shadowOf(app.activity).callOnActivityResult(started.requestCode, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertTrue(app.activity.isFinishing());
		Intent restarted = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(PocketBudget.class.getName(), restarted.getComponent().getClassName());
		PocketBudget again = Robolectric.buildActivity(PocketBudget.class, restarted).setup().get();
		// The PocketBudget built from the restart intent resolves the same attribute to
		// text_light.
		assertEquals(R.color.text_light, themeColor(again));
	}

	/** Animated transitions and the screenshot flag follow their checkboxes. */
	@Test
	public void transitionsAndScreenshotsFollowCheckboxes() {
		AppDriver app = new AppDriver();
		// By default the window has FLAG_SECURE and About's view has an enter animation.
		assertSecure(app.activity, true);
		assertNotNull(aboutEnterAnimation(app));

		PreferencesActivity11 settings = openSettings(app);
		assertSecure(settings, true);
		// Each tick flips its default, which turns animations off and screenshots on.
		tick(settings, PocketBudget.PREF_KEY_ANIMATED_TRANSITIONS);
		tick(settings, PocketBudget.PREF_SCREENSHOTS_ALLOWED);

		app = new AppDriver();
		// The new main activity has no FLAG_SECURE, and About's view gets no animation.
		assertSecure(app.activity, false);
		assertNull(aboutEnterAnimation(app));
	}

	/** Opens About from the main menu and returns its view's animation before any frame runs. */
	private static Animation aboutEnterAnimation(AppDriver app) {
		shadowOf(app.activity).clickMenuItem(R.id.action_about_drawer_invisible);
		// Committing the transaction at once gives About its view before any frame can run and
		// clear its animation.
		app.activity.getSupportFragmentManager().executePendingTransactions();
		return app.screen().getView().getAnimation();
	}

	private static int themeColor(Activity activity) {
		TypedValue value = new TypedValue();
		// With resolveRefs set to true, resourceId holds the color resource the attribute points
		// to, so callers compare R.color ids rather than color values.
		activity.getTheme().resolveAttribute(R.attr.defaultTextColor, value, true);
		return value.resourceId;
	}

	private static void assertSecure(Activity activity, boolean secure) {
		int flags = activity.getWindow().getAttributes().flags;
		// Tests only the FLAG_SECURE bit, so other window flags do not affect the result.
		assertEquals(secure, 0 != (flags & WindowManager.LayoutParams.FLAG_SECURE));
	}
}
