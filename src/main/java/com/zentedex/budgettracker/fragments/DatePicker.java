/*
 * Wraps the platform DatePickerDialog in a support dialog fragment that opens at a given timestamp
 * and hands the picked date back to its target fragment. The caller builds it with a timestamp,
 * sets a target fragment and request code, and shows it. onCreateDialog fills the dialog from that
 * timestamp. onDateSet sends the year, zero-based month and day as Intent extras through the
 * target's onActivityResult.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zentedex.budgettracker.util.Log;

import java.util.Calendar;

public class DatePicker extends DialogFragment
                                              implements android.app.DatePickerDialog.OnDateSetListener
{
   public static final String TAG           = "DatePicker";
   public static final String KEY_YEAR      = "KEY_YEAR";
   public static final String KEY_MONTH_OF_YEAR = "KEY_MONTH_OF_YEAR";
   public static final String KEY_DAY_OF_MONTH = "KEY_DAY_OF_MONTH";

   /**
    * Epoch milliseconds to open the dialog at; 0 means the current date.
    */
   private long               mTimestamp;

   /**
    * Used when the framework recreates the fragment; it leaves the timestamp at 0, so the dialog
    * opens at today.
    */
   public DatePicker() {
      Log.d(TAG, "DatePicker()");

      mTimestamp = 0;
   }

   public DatePicker(long timeInMiliseconds) {
      Log.d(TAG, "DatePicker() timeInMiliseconds=" + timeInMiliseconds);
      mTimestamp = timeInMiliseconds;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      Log.d(TAG, "onAttach()");
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Log.d(TAG, "onCreate() savedInstanceState=" + savedInstanceState);
      super.onCreate(savedInstanceState);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Log.d(TAG, "onCreateDialog() savedInstanceState=" + savedInstanceState);
      // Use the current date as the default date in the picker
      final Calendar c = Calendar.getInstance();

      // Any non-zero value is applied, negative ones included; only 0 keeps the current date.
      if (0 != mTimestamp) {
         c.setTimeInMillis(mTimestamp);
      }

      int year = c.get(Calendar.YEAR);
      int month = c.get(Calendar.MONTH);
      int day = c.get(Calendar.DAY_OF_MONTH);

      // Create a new instance of DatePickerDialog and return it
      return new DatePickerDialog(getActivity(), this, year, month, day);
   }

   public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      Log.d(TAG, "onDateSet() year=" + year + " month=" + monthOfYear + " day=" + dayOfMonth);

      final Intent data = new Intent();
      data.putExtra(KEY_YEAR, year);
      data.putExtra(KEY_MONTH_OF_YEAR, monthOfYear);
      data.putExtra(KEY_DAY_OF_MONTH, dayOfMonth);

      // The result goes to the target as RESULT_OK under the request code from setTargetFragment;
      // dismissing the dialog without setting a date sends nothing.
      getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      Log.d(TAG, "onSaveInstanceState() outState=" + outState);
      super.onSaveInstanceState(outState);
   }

   @Override
   public void onDestroy() {
      Log.d(TAG, "onDestroy()");
      super.onDestroy();
   }
}
