/*
 * Tests the premium shop reached from the drawer's premium entry. openShop checks that this entry
 * starts PremiumShopActivity for a result. Each test builds the shop from that intent, presses
 * buy, then hands the shop's result code and intent back to the main activity with
 * callOnActivityResult. With the shop's own billing, the purchase stays unpaid and the entry
 * stays. With ShadowPaidBilling installed through @Config, the purchase succeeds, the premium flag
 * is set and the entry leaves the drawer.
 */
package com.zentedex.budgettracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentedex.budgettracker.billing.PremiumBilling;
import com.zentedex.budgettracker.fragments.ETopFragments;
import com.zentedex.budgettracker.navigation.NavigationDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PremiumShopJobTest {

	/** Opens the shop from the drawer's premium entry. */
	private static IntentForResult openShop(AppDriver app) {
		app.drawer(ETopFragments.PREMIUM_CONTENT);
		// The premium entry starts an activity for a result instead of showing a screen; the
		// intent is taken from the shadow's list.
		IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(PremiumShopActivity.class.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	private static boolean drawerHasPremium(AppDriver app) {
		ListView list = (ListView) app.view(R.id.left_drawer_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Drawer items are compared with the enum constant by identity, on their id.
			if (ETopFragments.PREMIUM_CONTENT == ((NavigationDrawerItem) list.getAdapter().getItem(i)).getId()) {
				return true;
			}
		}
		return false;
	}

	/** The shop's buy answers unpaid; back in the app the premium entry stays. */
	@Test
	public void buyAnswersUnpaidAndEntryStays() {
		AppDriver app = new AppDriver();
		IntentForResult started = openShop(app);
		PremiumShopActivity shop = Robolectric.buildActivity(PremiumShopActivity.class, started.intent).setup().get();
		shop.findViewById(R.id.premiumBuyButton).performClick();
		TextView result = (TextView) shop.findViewById(R.id.premiumResultTextView);
		assertEquals(View.VISIBLE, result.getVisibility());
		assertEquals(shop.getString(R.string.premium_purchase_not_completed), result.getText().toString());
		// Reads the flag under the same key PasswordJobTest.setPremium writes; an unpaid buy
		// leaves it false.
		assertFalse(PasswordJobTest.prefs().getBoolean(PocketBudget.PREF_KEY_SOUND_SWITCHER, false));

		// Back closes the shop, and its result is then delivered to the main activity by hand.
		shop.onBackPressed();
		assertTrue(shop.isFinishing());
		shadowOf(app.activity).callOnActivityResult(started.requestCode, shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
		assertFalse(app.activity.isFinishing());
		assertTrue(drawerHasPremium(app));
	}

	/** Billing that answers paid, for the test alone. */
	@Implements(PremiumBilling.class)
	public static class ShadowPaidBilling {
		@Implementation
		public static boolean purchasePremium(Activity activity) {
			return true;
		}
	}

	/** A paid purchase sets the premium flag and closes the shop; back in the app the entry is dropped. */
	@Test
	@Config(shadows = ShadowPaidBilling.class)
	public void paidPurchaseDropsPremiumEntry() {
		AppDriver app = new AppDriver();
		IntentForResult started = openShop(app);
		PremiumShopActivity shop = Robolectric.buildActivity(PremiumShopActivity.class, started.intent).setup().get();
		shop.findViewById(R.id.premiumBuyButton).performClick();
		assertTrue(shop.isFinishing());
		assertTrue(PasswordJobTest.prefs().getBoolean(PocketBudget.PREF_KEY_SOUND_SWITCHER, false));
		shadowOf(app.activity).callOnActivityResult(started.requestCode, shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
		assertFalse(drawerHasPremium(app));
		// After the drop, the drawer holds exactly one row fewer than there are ETopFragments
		// values.
		assertEquals(ETopFragments.values().length - 1, ((ListView) app.view(R.id.left_drawer_list)).getAdapter().getCount());
	}
}
