/*
 * Asks the user to confirm, then writes each row of StatisticalData's recurring and
 * single-transaction export cursors into one CSV file on external storage, and shows the outcome
 * in the same dialog. Pressing Export hides the dialog and starts the inner AsyncTask. Its
 * background work calls publishProgress once so that the UI thread can show a progress dialog.
 * onPostExecute then closes that dialog, swaps Export and Cancel for Close, and shows the dialog
 * again with a success or error message. The fragment and the task share mDbExport2CSV and mPd,
 * and onDestroyView cancels the task and closes the progress dialog.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.StatisticalData;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.util.BudgetCurrency;
import com.zentedex.budgettracker.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * One AlertDialog serves first as the confirmation prompt and then as the result display. It is
 * hidden rather than dismissed during the export, so the fragment and its dialog are still there
 * when onPostExecute runs.
 */
public class ExportToCSV extends DialogFragment {
   public static final String TAG = "ExportToCSV";
   /**
    * The confirmation message and doInBackground each build the same folder path around this name,
    * so a change to the folder must be made in both places.
    */
   public static final String EXPORT_CSV_FILE = "budgettracker.csv";

   private ICommonFragmentCallback callbackActivity;

   /**
    * The running or finished export task. It is null before the first Export press and after
    * cancelDbExport2CSV clears it.
    */
   private DbExport2CSV mDbExport2CSV;
   /**
    * Created on the UI thread by the task's onProgressUpdate, and closed by onPostExecute or by
    * cancelDbExport2CSV when the view is destroyed.
    */
   private ProgressDialog mPd;

   // constructor
   public ExportToCSV() {
      // empty
   }

   // fragment lifecycle
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(false);
      // No export is running yet, so cancelDbExport2CSV has nothing to cancel until
      // onExportClicked assigns a task.
      mDbExport2CSV = null;
   }

   @Override
   public void onAttach(Activity activity) {
      Log.d(TAG, "onAttach()");
      super.onAttach(activity);
      // The host activity must implement ICommonFragmentCallback, or this cast throws
      // ClassCastException.
      callbackActivity = ((ICommonFragmentCallback) activity);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Log.d(TAG, "onCreateDialog()");
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.export_to_csv);
      // The path shown is the external storage root plus the app folder plus EXPORT_CSV_FILE,
      // which is the same file that doInBackground writes.
      builder.setMessage(getActivity().getString(R.string.export_csv_confirmation, Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.zentedex.budgettracker/" + EXPORT_CSV_FILE));

      // onStart replaces the click listeners of the Cancel and Export buttons directly on their
      // Button views. As a result a click no longer dismisses the dialog on its own, which lets
      // onExportClicked hide it instead.
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // do nothing since onCancelClicked inside onStart() will be called
         }
      });
      builder.setPositiveButton(R.string.export, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // do nothing since onExportClicked inside onStart() will be called
         }
      });
      // Close is the one button whose builder listener acts. It stays hidden until an export has
      // finished, and then it dismisses the fragment.
      builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dismiss();
         }
      });
      return builder.create();
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      Log.d(TAG, "onActivityCreated()");
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void onStart() {
      Log.d(TAG, "onStart()");
      super.onStart();

      // getDialog returns null when the fragment is not shown as a dialog, and then no button
      // wiring is done.
      AlertDialog d = (AlertDialog) getDialog();
      if (d != null) {
         // The buttons exist only after super.onStart has shown the dialog, which is why they are
         // wired here and not in onCreateDialog.
         Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
         positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onExportClicked();
            }
         });
         Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
         negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onCancelClicked();
            }
         });

         // hide the neutral button at first
         Button neutral = d.getButton(AlertDialog.BUTTON_NEUTRAL);
         // Stays hidden until onPostExecute reveals it and hides Export and Cancel; a later start
         // keeps it shown then.
         neutral.setVisibility(View.GONE == positiveButton.getVisibility() ? View.VISIBLE : View.GONE);
      }
   }

   @Override
   public void onDetach() {
      Log.d(TAG, "onDetach()");
      super.onDetach();
   }

   @Override
   public void onDestroyView() {
      Log.d(TAG, "onDestroyView()");
      super.onDestroyView();
      // Cancelling here means AsyncTask skips onPostExecute, so a finished export never tries to
      // update a dialog whose view is gone.
      cancelAllTasks();
   }

   @Override
   public void onResume() {
      Log.d(TAG, "onResume()");
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      Log.d(TAG, "onSaveInstanceState()");
      super.onSaveInstanceState(outState);
   }

   @Override
   public void onViewStateRestored(Bundle savedInstanceState) {
      Log.d(TAG, "onViewStateRestored() savedInstanceState=" + savedInstanceState);
      super.onViewStateRestored(savedInstanceState);
   }

   // private methods
   private void onCancelClicked() {
      Log.d(TAG, "onCancelClicked()");

      AlertDialog d = (AlertDialog) getDialog();
      // d is non-null here because this is reached only from the button that onStart found on it.
      d.dismiss();
   }

   private void onExportClicked() {
      Log.d(TAG, "onExportClicked()");

      // hide keeps the dialog and the fragment alive so onPostExecute can change the buttons and
      // text and show it again, whereas dismiss would remove the fragment.
      getDialog().hide();
      // A new task is created for each press because an AsyncTask instance can be executed only
      // once.
      mDbExport2CSV = new DbExport2CSV(getActivity());
      mDbExport2CSV.execute();
      Log.d(TAG, "mDbExport2CSV executing");
   }

   private void cancelAllTasks() {
      Log.d(TAG, "cancelAllTasks()");

      cancelDbExport2CSV();
   }

   private void cancelDbExport2CSV() {
      Log.d(TAG, "cancelDbExport2CSV()");

      if (mDbExport2CSV!=null) {
         // cancel(true) also interrupts the background thread if it is running, and AsyncTask then
         // calls onCancelled instead of onPostExecute.
         if (mDbExport2CSV.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(TAG, "mDbExport2CSV cancel request");
            mDbExport2CSV.cancel(true);
         }
         // Cleared whether or not the task had finished, so a later call does nothing to it.
         mDbExport2CSV = null;
      }
      if (mPd != null) {
         mPd.dismiss();
      }
   }


   // Uses an AsyncTask to create a csv file on a background thread.
   private class DbExport2CSV extends AsyncTask<String, String, String> {
      private static final String TAG = "DbExport2CSV";
      /**
       * The activity passed in from onExportClicked, used for the progress dialog and for the
       * device's date format.
       */
      private Context context;

      private DbExport2CSV(Context context) {
         this.context = context;
      }

      @Override
      protected void onPreExecute() {
         Log.d(TAG, "onPreExecute()");
         super.onPreExecute();
      }

      /**
       * Returns the CSV's absolute path, or null when the task was cancelled before starting, when
       * external storage is not writable, or when any exception is thrown while writing.
       * onPostExecute picks the success or error message from that value.
       */
      @Override
      protected String doInBackground(String... args) {
         Log.d(TAG, "doInBackground()");
         if (isCancelled()) {
            return null;
         }

         // Called with no values only to trigger onProgressUpdate on the UI thread, where the
         // progress dialog can be created.
         publishProgress();
         try {
            File exportDir = new File(Environment.getExternalStorageDirectory(), "com.zentedex.budgettracker");
            if (!Environment.getExternalStorageDirectory().canWrite()) {
               return null;
            }
            if (!exportDir.exists()) {
               exportDir.mkdirs();
            }

            File csvFile = new File(exportDir, EXPORT_CSV_FILE);
            // A previous export is replaced, not appended to.
            if (csvFile.exists()) {
               csvFile.delete();
            }
            boolean createResult = csvFile.createNewFile();
            Log.d(TAG, "csv file create result = " + createResult);

            // The FileWriter uses the platform default charset. Rows collect in an 8192-character
            // buffer and reach the file on flush and close.
            BufferedWriter fwBuffered = new BufferedWriter(new FileWriter(csvFile), 8192);


            // ***********************
            // *** write Recurring ***
            // ***********************
            StatisticalData stats = new StatisticalData();
            // This one cursor variable is reused, first for recurring rows and then for single
            // transactions, so recurring lines come before single ones in the file.
            Cursor c;
            try {
            c = stats.getRecurringCSVExport(context);
            // A null cursor leaves the recurring section empty and the export continues with
            // single transactions.
            if (c != null) {
               Log.i(TAG, "recurring number of rows: " + c.getCount());
               try {

               if (c.moveToFirst()) {
                  do {
                     // A ttype that matches neither EXPENSE nor INCOME leaves the type field empty
                     // and unquoted, so the line has two adjacent commas at that position.
                     int ttype = c.getInt(c.getColumnIndex("ttype"));
                     String ttypeStr = "";
                     if (TransactionElement.ETransactionType.EXPENSE.getType() == ttype) {
                        ttypeStr = "\"" + getString(R.string.expense) + "\"";
                     } else if (TransactionElement.ETransactionType.INCOME.getType() == ttype) {
                        ttypeStr = "\"" + getString(R.string.income) + "\"";
                     }

                     BudgetCurrency currency = new BudgetCurrency();
                     // Going through String.valueOf gives the BigDecimal the double's short
                     // decimal text. stripTrailingZeros and toPlainString then turn a stored 12.5
                     // into 12.5 and 100.0 into 100, not 1E+2.
                     BigDecimal tvalueDecimal = new BigDecimal(String.valueOf(c.getDouble(c.getColumnIndex("tvalue"))));
                     String tvalue = "\"" + tvalueDecimal.stripTrailingZeros().toPlainString() + "\"";
                     String anameTmp = c.getString(c.getColumnIndex("aname"));
                     // Embedded quotes are doubled and the whole field is wrapped in quotes, the
                     // usual CSV escaping. For example, A"B is written as "A""B", and any commas
                     // inside stay in one field.
                     String aname = "\"" + anameTmp.replace("\"", "\"\"") + "\"";
                     String tdescTmp = c.getString(c.getColumnIndex("tdesc"));
                     String tdesc = "\"" + tdescTmp.replace("\"", "\"\"") + "\"";
                     String bnameTmp = c.getString(c.getColumnIndex("bname"));
                     String bname = "\"" + bnameTmp.replace("\"", "\"\"") + "\"";
                     long tdateStartTmp = c.getLong(c.getColumnIndex("tdate_start"));
                     Calendar cal = Calendar.getInstance();
                     cal.setTimeInMillis(tdateStartTmp);
                     java.text.DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.SHORT);
                     df.setCalendar(cal);
                     // The date text comes from the device's chosen date format in the default
                     // time zone of Calendar.getInstance().
                     String timeStartString = android.text.format.DateFormat.getDateFormat(context).format(cal.getTime());
                     String tdateStart = "\"" + timeStartString.replace("\"", "\"\"") + "\"";
                     long tdateEndTmp = c.getLong(c.getColumnIndex("tdate_end"));
                     cal = Calendar.getInstance();
                     cal.setTimeInMillis(tdateEndTmp);
                     df = DateFormat.getDateInstance(java.text.DateFormat.SHORT);
                     df.setCalendar(cal);
                     String timeEndString = android.text.format.DateFormat.getDateFormat(context).format(cal.getTime());
                     String tdateEnd = "\"" + timeEndString.replace("\"", "\"\"") + "\"";

                     // recurring_type
                     int repeatType = c.getInt(c.getColumnIndex("trepeat_type"));
                     // The repeat type number becomes its localized title through
                     // ETransactionRecurrency.getTitle and is then escaped like the other text
                     // fields.
                     String repeatTypeString = TransactionElement.ETransactionRecurrency.getTitle(context, repeatType);
                     repeatTypeString = "\"" + repeatTypeString.replace("\"", "\"\"") + "\"";

                     Log.i(TAG, "csv export recurring line:\n\t" +
                           "budget = " + bname + "\n\t" +
                           "date start = " + tdateStart + "\n\t" +
                           "date end = " + tdateEnd + "\n\t" +
                           "recurring_type = " + repeatTypeString + "\n\t" +
                           "category = " + aname + "\n\t" +
                           "type = " + ttypeStr + "\n\t" +
                           "amount = " + tvalue + "\n\t" +
                           "desc = " + tdesc);

                     // A recurring line has nine fields: marker, budget, start date, end date,
                     // repeat type, category, type, amount and description. A single-transaction
                     // line has seven.
                     fwBuffered.write( "\"" + getString(R.string.csv_recurring) + "\"" + "," +
                           bname + "," +
                           tdateStart + "," +
                           tdateEnd + "," +
                           repeatTypeString + "," +
                           aname + "," +
                           ttypeStr + "," +
                           tvalue + "," +
                           tdesc + "\n");

                  } while (c.moveToNext());
               }

               } finally {
               // this gets called even if there is an exception somewhere above
               if (c != null) {
                  c.close();
               }
               }
            }
            } catch (Exception e) {
               // The transactions section is skipped, so the writer is closed here and not flushed
               // below.
               fwBuffered.close();
               fwBuffered = null;
               // Rethrown to the outer catch, which logs it and returns null, so onPostExecute
               // shows the error message.
               throw e;
            } finally {
               // Pushes the recurring lines into the file before the second query runs.
               if (fwBuffered != null) {
                  Log.i(TAG, "csv file flush()");
                  fwBuffered.flush();
               }
            }



            // ***********************
            // *** write Transactions ***
            // ***********************
            try {
            // Each row is handled as in the recurring section, except that one tdate column
            // replaces the start date, end date and repeat type.
            c = stats.getCSVExport(context);
            if (c != null) {
               Log.i(TAG, "number of rows: " + c.getCount());
               try {

               if (c.moveToFirst()) {
                  do {
                     int ttype = c.getInt(c.getColumnIndex("ttype"));
                     String ttypeStr = "";
                     if (TransactionElement.ETransactionType.EXPENSE.getType() == ttype) {
                        ttypeStr = "\"" + getString(R.string.expense) + "\"";
                     } else if (TransactionElement.ETransactionType.INCOME.getType() == ttype) {
                        ttypeStr = "\"" + getString(R.string.income) + "\"";
                     }

                     BudgetCurrency currency = new BudgetCurrency();
                     BigDecimal tvalueDecimal = new BigDecimal(String.valueOf(c.getDouble(c.getColumnIndex("tvalue"))));
                     String tvalue = "\"" + tvalueDecimal.stripTrailingZeros().toPlainString() + "\"";
                     String anameTmp = c.getString(c.getColumnIndex("aname"));
                     String aname = "\"" + anameTmp.replace("\"", "\"\"") + "\"";
                     String tdescTmp = c.getString(c.getColumnIndex("tdesc"));
                     String tdesc = "\"" + tdescTmp.replace("\"", "\"\"") + "\"";
                     String bnameTmp = c.getString(c.getColumnIndex("bname"));
                     String bname = "\"" + bnameTmp.replace("\"", "\"\"") + "\"";
                     long tdateTmp = c.getLong(c.getColumnIndex("tdate"));
                     Calendar cal = Calendar.getInstance();
                     cal.setTimeInMillis(tdateTmp);
                     java.text.DateFormat df = DateFormat.getDateInstance(java.text.DateFormat.SHORT);
                     df.setCalendar(cal);
                     String timeString = android.text.format.DateFormat.getDateFormat(context).format(cal.getTime());
                     String tdate = "\"" + timeString.replace("\"", "\"\"") + "\"";

                     Log.i(TAG, "csv export line:\n\t" +
                           "budget = " + bname + "\n\t" +
                           "date = " + tdate + "\n\t" +
                           "category = " + aname + "\n\t" +
                           "type = " + ttypeStr + "\n\t" +
                           "amount = " + tvalue + "\n\t" +
                           "desc = " + tdesc);

                     // Field order: marker, budget, date, category, type, amount, description.
                     fwBuffered.write("\"" + getString(R.string.csv_single) + "\"" + "," +
                           bname + "," +
                           tdate + "," +
                           aname + "," +
                           ttypeStr + "," +
                           tvalue + "," +
                           tdesc + "\n");

                  } while (c.moveToNext());
               }

               } finally {
               // this gets called even if there is an exception somewhere above
               if (c != null) {
                  c.close();
               }
               }
            }
            } finally {
               // The writer is flushed and closed whether or not this section throws. An exception
               // still reaches the outer catch and yields null.
               if (fwBuffered != null) {
                  Log.i(TAG, "csv file close()");
                  fwBuffered.flush();
                  fwBuffered.close();
               }
            }

            // The file exists - lets return its full path
            return csvFile.getAbsolutePath();
         }
         catch (Exception e) {
            // Only the exception's text is logged, and the caller sees just the null result.
            Log.e(TAG, e.toString());
            return null;
         }
      }

      @Override
      protected void onProgressUpdate(String... progress) {
         // An indeterminate progress dialog with no title. It is kept in mPd so that onPostExecute
         // or cancelDbExport2CSV can close it.
         mPd = ProgressDialog.show(context, null, getString(R.string.exporting_to_csv), true);
      }

      /**
       * Runs on the UI thread only for a task that was not cancelled, and reuses the hidden
       * confirmation dialog to show the result.
       */
      @Override
      protected void onPostExecute(String absoluteFileNameStr) {
         Log.d(TAG, "onPostExecute()");
         super.onPostExecute(absoluteFileNameStr);

         // dismiss the progress dialog
         if (mPd != null) {
            mPd.dismiss();
         }

         // update the alert dialog
         AlertDialog d = (AlertDialog) getDialog();
         // show and hide appropriate buttons
         Button neutral = d.getButton(AlertDialog.BUTTON_NEUTRAL);
         // Only Close remains after an export, whatever its outcome.
         neutral.setVisibility(View.VISIBLE);
         Button positive = d.getButton(AlertDialog.BUTTON_POSITIVE);
         positive.setVisibility(View.GONE);
         Button negative = d.getButton(AlertDialog.BUTTON_NEGATIVE);
         negative.setVisibility(View.GONE);
         // update the alert dialog title/message
         if (absoluteFileNameStr != null) {
            d.setTitle(getString(R.string.export_csv_successful));
            d.setMessage(getString(R.string.export_csv_successful_message, absoluteFileNameStr));
         } else {
            d.setTitle(getString(R.string.error));
            d.setMessage(getString(R.string.export_csv_not_successful_message));
         }
         // Brings back the dialog that onExportClicked hid.
         d.show();
      }

      @Override
      protected void onCancelled() {
         Log.d(TAG, "onCancelled()");
         super.onCancelled();
      }
   }
}
