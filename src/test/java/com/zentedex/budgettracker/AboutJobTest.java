/*
 * Robolectric tests of the About screen, reached through AppDriver from the main menu and from
 * settings. Started intents are read back from the activity's shadow in start order, so each click
 * is followed by one getNextStartedActivity call. The second test turns on Robolectric's activity
 * checking to see how the store button behaves when nothing can open it.
 */
package com.zentedex.budgettracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.TextView;

import com.zentedex.budgettracker.fragments.About;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {

	/** About from the main menu shows the version; tell-a-friend and the two links start their intents; settings open it too. */
	@Test
	public void aboutShowsVersionAndLinks() {
		AppDriver app = new AppDriver();
		app.menu(R.id.action_about_drawer_invisible);
		assertTrue(app.screen() instanceof About);
		// The expected line is built from the same format resource, with "1.0" as the version this
		// test run expects.
		String versionLine = app.activity.getString(R.string.app_name_and_version, "1.0");
		assertEquals(versionLine, ((TextView) app.view(R.id.aboutVersionTextView)).getText().toString());

		app.click(R.id.tellFriendButton);
		// The send intent is wrapped in a chooser, so the mail intent is read from the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(app.activity.getString(R.string.tell_a_friend_msg_body), mail.getStringExtra(Intent.EXTRA_TEXT));

		app.click(R.id.twitterIcon);
		Intent twitter = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		assertEquals("http://twitter.com/sampledeveloper", twitter.getDataString());
		app.click(R.id.market_button);
		assertEquals("market://search?q=pub:sampledeveloper", shadowOf(app.activity).getNextStartedActivity().getDataString());

		// The About preference starts AboutActivity for a result; that intent is replayed into a
		// freshly built AboutActivity to check it shows the same line.
		PreferencesActivity11 settings = SettingsJobsTest.openSettings(app);
		Preference about = SettingsJobsTest.preferences(settings).findPreference("selected_about");
		about.getOnPreferenceClickListener().onPreferenceClick(about);
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, started.intent).setup().get();
		assertEquals(versionLine, ((TextView) aboutActivity.findViewById(R.id.aboutVersionTextView)).getText().toString());
	}

	/** With no app-store client the store button opens nothing and About stays. */
	@Test
	public void storeButtonWithoutStoreClient() {
		AppDriver app = new AppDriver();
		app.menu(R.id.action_about_drawer_invisible);
		// From here Robolectric will not start an intent that no known activity resolves.
		shadowOf(app.activity.getApplication()).checkActivities(true);
		app.click(R.id.market_button);
		assertTrue(app.screen() instanceof About);
	}
}
