package com.zentedex.budgettracker.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Formats amounts in a budget's currency: "default" (the currency of the device locale) or a
 * currency code. Codes java.util.Currency does not know (GGP, IMP, JEP, SPL, TVD) use the code as
 * their symbol.
 */
public class BudgetCurrency {
	private static final String TAG = "BudgetCurrency";

	public BudgetCurrency() {
	}

	/** The currency of the code, or null for "default" and unknown codes. */
	private static Currency getCurrency(String code) {
		if ("default".equals(code)) {
			return null;
		}
		try {
			return Currency.getInstance(code);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "unknown currency " + code);
			return null;
		}
	}

	public static String getCurrencySymbol(String code) {
		Currency currency = getCurrency(code);
		if (currency != null) {
			return currency.getSymbol();
		}
		return "default".equals(code) ? DecimalFormatSymbols.getInstance().getCurrencySymbol() : code;
	}

	/**
	 * The value in the device locale's currency format. trailingZeroes 1 keeps the currency's
	 * fraction digits, 0 drops the trailing zeros among them.
	 */
	public static String getFormattedCurrencyValue(BigDecimal value, String code, int trailingZeroes) {
		DecimalFormat format = (DecimalFormat) NumberFormat.getCurrencyInstance();
		Currency currency = getCurrency(code);
		if (currency != null) {
			format.setCurrency(currency);
		} else if (!"default".equals(code)) {
			DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
			symbols.setCurrencySymbol(code);
			format.setDecimalFormatSymbols(symbols);
		}
		if (trailingZeroes == 0) {
			format.setMinimumFractionDigits(0);
		}
		return format.format(value);
	}
}
