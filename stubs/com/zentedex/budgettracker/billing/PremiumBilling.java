package com.zentedex.budgettracker.billing;

import android.app.Activity;

/**
 * Stands in for the app-store billing service, which cannot be had here. Every purchase answers
 * unpaid; it records nothing.
 */
public class PremiumBilling {

	/**
	 * Asks for the premium content purchase; true only when it is paid.
	 */
	public static boolean purchasePremium(Activity activity) {
		return false;
	}
}
