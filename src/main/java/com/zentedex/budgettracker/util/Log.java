/*
 * Forwards info, debug and error messages to android.util.Log only while DEBUG is true; with DEBUG
 * false, as here, every call does nothing.
 */
package com.zentedex.budgettracker.util;

public class Log {

    public static final Boolean DEBUG = false;

    public static void i(String TAG, String text) {

        if (DEBUG ) {
            android.util.Log.i(TAG, text);
        }
    }

    public static void d(String TAG, String text) {
        if (DEBUG) {
            android.util.Log.d(TAG, text);
        }
    }

    public static void e(String TAG, String text) {
        if (DEBUG ) {
            android.util.Log.e(TAG, text);
        }
    }

}
