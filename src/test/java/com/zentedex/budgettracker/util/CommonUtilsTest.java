/*
 * Checks CommonUtils date formatting, rounding to the day and amount normalising under a fixed US
 * English locale, with the default time zone used for both expected and actual values.
 */
package com.zentedex.budgettracker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class CommonUtilsTest {

	@Test
	public void formatsDatesAndRoundsToTheDay() {
		Context context = RuntimeEnvironment.getApplication();
		// The GregorianCalendar month is zero-based, so 2 is March. The extra 123 ms checks that
		// day rounding also clears milliseconds.
		long moment = new GregorianCalendar(2015, 2, 7, 14, 5, 30).getTimeInMillis() + 123;

		assertEquals("3/7/15", CommonUtils.formatDate(context, moment));
		assertEquals("March 7, 2015", CommonUtils.formatDateLong(context, moment));
		// Only the start is checked, so whatever follows 2:05 is left open.
		assertTrue(CommonUtils.formatTime(context, moment).startsWith("2:05"));

		assertEquals(new GregorianCalendar(2015, 2, 7).getTimeInMillis(), CommonUtils.getTimestampRoundedByDayBegin(moment));
		// The end of the day is 23:59:59 plus 999 ms, the last millisecond before the next
		// midnight.
		assertEquals(new GregorianCalendar(2015, 2, 7, 23, 59, 59).getTimeInMillis() + 999, CommonUtils.getTimestampRoundedByDayEnd(moment));
	}

	@Test
	public void amountPolisherNormalizesOrRejects() {
		// Surrounding spaces are trimmed and trailing fraction zeros dropped, down to an integer
		// when the fraction is all zeros.
		assertEquals("12.5", CommonUtils.amountPolisher(" 12.50 "));
		assertEquals("1200", CommonUtils.amountPolisher("1200.00"));
		assertEquals("0", CommonUtils.amountPolisher("0.00"));
		// Empty input and non-numeric input both give the empty string.
		assertEquals("", CommonUtils.amountPolisher(""));
		assertEquals("", CommonUtils.amountPolisher("12a"));
	}
}
