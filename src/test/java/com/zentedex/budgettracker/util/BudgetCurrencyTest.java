/*
 * Checks BudgetCurrency formatting under the US English locale set by Config. With a third
 * argument of 1 two decimals are kept, with 0 trailing zeros are dropped, and "default" takes the
 * locale's dollar sign.
 */
package com.zentedex.budgettracker.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class BudgetCurrencyTest {

	@Test
	public void formatsWithAndWithoutTrailingZeros() {
		BigDecimal value = new BigDecimal("12.50");
		assertEquals("€12.50", BudgetCurrency.getFormattedCurrencyValue(value, "EUR", 1));
		assertEquals("€12.5", BudgetCurrency.getFormattedCurrencyValue(value, "EUR", 0));
		assertEquals("$12.50", BudgetCurrency.getFormattedCurrencyValue(value, "default", 1));
		// With 0, the value 12.00 loses its whole fraction.
		assertEquals("$12", BudgetCurrency.getFormattedCurrencyValue(new BigDecimal("12.00"), "default", 0));
	}
}
