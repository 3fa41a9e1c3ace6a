package com.zentedex.budgettracker.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;

import com.zentedex.budgettracker.provider.ColumnMetadata;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers shared by the screens.
 */
public class CommonUtils {
	private static final String TAG = "CommonUtils";

	/**
	 * True when a row of the uri's table holds the value in the column. Unless caseSensitive, a
	 * value that differs only in case counts too, compared with toUpperCase as the edit screens
	 * compare names.
	 */
	public static boolean recordExists(Context context, Uri uri, ColumnMetadata column, String value, boolean caseSensitive) {
		Cursor c = context.getContentResolver().query(uri, new String[] { column.getName() }, null, null, null);
		if (c == null) {
			return false;
		}
		try {
			while (c.moveToNext()) {
				String stored = c.getString(0);
				if (caseSensitive ? value.equals(stored) : value.toUpperCase().equals(stored.toUpperCase())) {
					return true;
				}
			}
		} finally {
			c.close();
		}
		return false;
	}

	/** Short date in the user's date format. */
	public static String formatDate(Context context, long timestamp) {
		return DateFormat.getDateFormat(context).format(new Date(timestamp));
	}

	/** Long date in the user's date format. */
	public static String formatDateLong(Context context, long timestamp) {
		return DateFormat.getLongDateFormat(context).format(new Date(timestamp));
	}

	/** Time in the user's 12 or 24 hour format. */
	public static String formatTime(Context context, long timestamp) {
		return DateFormat.getTimeFormat(context).format(new Date(timestamp));
	}

	/** 00:00:00.000 of the timestamp's day. */
	public static long getTimestampRoundedByDayBegin(long timestamp) {
		return roundedByDay(timestamp, 0, 0, 0, 0);
	}

	/** 23:59:59.999 of the timestamp's day. */
	public static long getTimestampRoundedByDayEnd(long timestamp) {
		return roundedByDay(timestamp, 23, 59, 59, 999);
	}

	private static long roundedByDay(long timestamp, int hour, int minute, int second, int millisecond) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, millisecond);
		return cal.getTimeInMillis();
	}

	/**
	 * Amount typed by the user as a plain decimal string without trailing zeros ("0" for zero), or
	 * "" when the input is empty or no number.
	 */
	public static String amountPolisher(String amount) {
		BigDecimal value;
		try {
			value = new BigDecimal(amount.trim());
		} catch (NumberFormatException e) {
			Log.e(TAG, String.valueOf(e));
			return "";
		}
		return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
	}
}
