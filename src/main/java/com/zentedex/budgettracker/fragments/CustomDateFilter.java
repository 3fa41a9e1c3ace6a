/*
 * Lets the user pick a from/till date range for either the transactions list or the reports,
 * chosen by EMode, and stores it in the default shared preferences. The range comes from the
 * arguments or saved state in onCreate. On a fresh start onActivityCreated replaces it with the
 * stored range, or today's range. It then changes through DatePicker dialogs that report back
 * through onActivityResult. The host activity is cast to ICommonFragmentCallback in onAttach and
 * supplies the ad view, back navigation and listener registration; onCreateView registers the
 * listeners and onDestroyView unregisters them. Done runs check() and then save() before going
 * back, while Cancel goes back without writing anything.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.CommonUtils;
import com.zentedex.budgettracker.util.Log;

import java.util.Calendar;

/**
 * Shows the date-range form with a custom done/cancel action bar and an optional ad strip at the
 * bottom of the layout.
 */
public class CustomDateFilter extends Fragment implements IBackPressListener,
                                                                                View.OnClickListener,
                                                                                IAdLoadedListener
{
   public static final String           TAG                                    = "CustomDateFilter";
   /**
    * Bundle keys used both for the fragment arguments and for the saved instance state, so
    * onCreate reads both sources the same way.
    */
   public static final String           KEY_MODE                               = "KEY_MODE";
   public static final String           KEY_SELECTED_DATE_FROM                 =
                                                                                 "KEY_SELECTED_DATE_FROM";
   public static final String           KEY_SELECTED_DATE_TILL                 =
                                                                                 "KEY_SELECTED_DATE_TILL";

   /**
    * Set to true by save() next to the matching date pair; this class writes them but never reads
    * or clears them.
    */
   public static final String           PREF_IS_TRANSACTION_DATE_FILTER_UPDATED =
                                                                                 "PREF_IS_TRANSACTION_DATE_FILTER_UPDATED";
   public static final String           PREF_IS_REPORTS_DATE_FILTER_UPDATED    =
                                                                                 "PREF_IS_REPORTS_DATE_FITER_UPDATED";

   /**
    * Stored range for each mode, read in onActivityCreated and written in save(); transactions and
    * reports keep separate pairs, so one filter never changes the other.
    */
   public static final String           PREF_KEY_KEY_SELECTED_TRANSACTION_DATE_FROM =
                                                                                 "PREF_KEY_KEY_SELECTED_TRANSACTION_DATE_FROM";
   public static final String           PREF_KEY_KEY_SELECTED_TRANSACTION_DATE_TILL =
                                                                                 "PREF_KEY_KEY_SELECTED_TRANSACTION_DATE_TILL";
   public static final String           PREF_KEY_KEY_SELECTED_REPORTS_DATE_FROM =
                                                                                 "PREF_KEY_KEY_SELECTED_REPORTS_DATE_FROM";
   public static final String           PREF_KEY_KEY_SELECTED_REPORTS_DATE_TILL =
                                                                                 "PREF_KEY_KEY_SELECTED_REPORTS_DATE_TILL";

   /**
    * Chooses which preference keys and which header text the fragment uses.
    */
   public enum EMode
   {
      TRANSACTIONS,
      REPORTS
   };

   private LinearLayout                 mBottomLinearLayout;
   private TextView                     mHeaderTitleTextView;
   private Button                       mDateFromButton;
   private Button                       mDateTillButton;

   private ICommonFragmentCallback      callbackActivity;

   private EMode                        mMode;
   /**
    * Selected range as epoch milliseconds, compared in check() and written in save().
    */
   private long                         mSelectedDateFrom;
   private long                         mSelectedDateTill;

   /**
    * Request codes passed to DatePicker through setTargetFragment, which tell onActivityResult
    * which end of the range a result belongs to.
    */
   private final static int             FROM_DATE_PICKER_ID                    = 0;
   private final static int             TILL_DATE_PICKER_ID                    = 1;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setHasOptionsMenu(false);

      // A fresh start reads the caller's arguments, and a recreation reads what
      // onSaveInstanceState wrote. KEY_MODE must be present in either, because valueOf throws on a
      // null or unknown name.
      if (null == savedInstanceState) {
         final Bundle arguments = getArguments();
         mMode = EMode.valueOf(arguments.getString(KEY_MODE));
         // Missing dates default to -1 here, but on a fresh start onActivityCreated overwrites
         // both with the stored range or today's range.
         mSelectedDateFrom = arguments.getLong(KEY_SELECTED_DATE_FROM, -1);
         mSelectedDateTill = arguments.getLong(KEY_SELECTED_DATE_TILL, -1);

      } else {
         mMode = EMode.valueOf(savedInstanceState.getString(KEY_MODE));
         mSelectedDateFrom = savedInstanceState.getLong(KEY_SELECTED_DATE_FROM);
         mSelectedDateTill = savedInstanceState.getLong(KEY_SELECTED_DATE_TILL);
      }
   }

   @Override
   public void onAttach(Activity activity) {
      Log.d(TAG, "onAttach()");

      super.onAttach(activity);
      // Throws ClassCastException if the host activity does not implement ICommonFragmentCallback.
      callbackActivity = (ICommonFragmentCallback) activity;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Log.d(TAG, "onCreateView()");

      // The custom action bar is installed before the layout is inflated and is removed again by
      // hideEditBar from onDestroyView.
      showEditBar(inflater);
      final View view = inflater.inflate(R.layout.fragment_custom_date_filter, container, false);

      // Paired with the unregister calls in onDestroyView.
      callbackActivity.registerBackPressListener(this);
      callbackActivity.registerAdLoadedListener(this);

      mHeaderTitleTextView = (TextView) view.findViewById(R.id.headerTitleTextView);
      mDateFromButton = (Button) view.findViewById(R.id.dateFromButton);
      mDateTillButton = (Button) view.findViewById(R.id.dateTillButton);
      mBottomLinearLayout = (LinearLayout) view.findViewById(R.id.bottomLinearLayout);

      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      Log.d(TAG, "onActivityCreated()");

      super.onActivityCreated(savedInstanceState);

      getActivity().setTitle(R.string.custom_date_filter_title);

      // Only on a fresh start: after a recreation the dates restored in onCreate are kept,
      // including picker choices that were not saved yet.
      if (null == savedInstanceState) {
         // When nothing is stored yet, the fallback is today, from the start to the end of the
         // current day.
         long now = Calendar.getInstance().getTimeInMillis();
         long defaultFrom = CommonUtils.getTimestampRoundedByDayBegin(now);
         long defaultTill = CommonUtils.getTimestampRoundedByDayEnd(now);

         final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

         if (EMode.TRANSACTIONS == mMode) {
            mSelectedDateFrom = prefs.getLong(PREF_KEY_KEY_SELECTED_TRANSACTION_DATE_FROM,
                                              defaultFrom);
            mSelectedDateTill = prefs.getLong(PREF_KEY_KEY_SELECTED_TRANSACTION_DATE_TILL,
                                              defaultTill);

         } else if (EMode.REPORTS == mMode) {
            mSelectedDateFrom = prefs.getLong(PREF_KEY_KEY_SELECTED_REPORTS_DATE_FROM,
                                              defaultFrom);
            mSelectedDateTill = prefs.getLong(PREF_KEY_KEY_SELECTED_REPORTS_DATE_TILL,
                                              defaultTill);
         }
      }

      if (EMode.TRANSACTIONS == mMode) {
         mHeaderTitleTextView.setText(R.string.header_transaction_date_filter);

      } else if (EMode.REPORTS == mMode) {
         mHeaderTitleTextView.setText(R.string.header_reports_date_filter);
      }

      // Labels are refreshed after the dates are settled, so they show the stored, default or
      // restored values.
      refreshDateFromButtonLabel();
      refreshDateTillButtonLabel();

      mDateFromButton.setOnClickListener(this);
      mDateTillButton.setOnClickListener(this);
   }

   private void showAd() {
      Log.d(TAG, "showAd()");

      // The ad strip is shown only when the "soundswitcher" preference is false and the host has
      // an ad view that reports as loaded; in every other case the strip is hidden.
      if (false == PreferenceManager.getDefaultSharedPreferences(getActivity())
                                    .getBoolean("soundswitcher", false)) {
         if (null != callbackActivity.getAdView() && callbackActivity.isAdLoaded()) {
            // Clearing the layout first keeps the same ad view from being added to it twice, which
            // Android rejects for a view that already has a parent.
            hideAd();
            mBottomLinearLayout.addView(callbackActivity.getAdView());
            mBottomLinearLayout.setVisibility(View.VISIBLE);
         } else {
            mBottomLinearLayout.setVisibility(View.GONE);
         }

      } else {
         mBottomLinearLayout.setVisibility(View.GONE);
      }
   }

   private void hideAd() {
      Log.d(TAG, "hideAd()");

      // Removes every child of the strip, not only the ad view; nothing happens when there is no
      // ad view or the strip is already empty.
      if (null != callbackActivity.getAdView() && mBottomLinearLayout.getChildCount() > 0) {
         mBottomLinearLayout.removeAllViews();
      }
   }

   @Override
   public void adLoaded() {
      Log.d(TAG, "adLoaded()");
      showAd();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      Log.d(TAG, "onConfigurationChanged()");
      super.onConfigurationChanged(newConfig);
      // Detaching and re-adding the ad view lets it lay out again for the new configuration.
      hideAd();
      showAd();
   }

   private void showEditBar(LayoutInflater inflater) {
      final View customActionBarView = inflater.inflate(R.layout.actionbar_custom_view_done_cancel,
                                                        null);
      final TextView textView = (TextView) customActionBarView.findViewById(R.id.actionbar_done_title);
      textView.setText(R.string.actionbar_select);
      // Done and cancel both go to this fragment's onClick, which tells them apart by view id.
      customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(this);
      customActionBarView.findViewById(R.id.actionbar_cancel).setOnClickListener(this);

      final ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
      // The second argument is the mask: of the four masked flags only DISPLAY_SHOW_CUSTOM ends up
      // on, so home, up and title are hidden while the custom view is shown.
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                                  ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                                  | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
      actionBar.setCustomView(customActionBarView,
                              new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                                                         ActionBar.LayoutParams.MATCH_PARENT));
   }

   private void hideEditBar() {
      final ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
      // Turns home, up and title back on and clears DISPLAY_SHOW_CUSTOM, undoing showEditBar.
      actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
                                  | ActionBar.DISPLAY_SHOW_TITLE);
      actionBar.setCustomView(null);
   }

   /**
    * Called after every change to mSelectedDateFrom, so the button text matches the value check()
    * and save() will use.
    */
   private void refreshDateFromButtonLabel() {
      mDateFromButton.setText(CommonUtils.formatDateLong(getActivity(), mSelectedDateFrom));
   }

   private void refreshDateTillButtonLabel() {
      mDateTillButton.setText(CommonUtils.formatDateLong(getActivity(), mSelectedDateTill));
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

      // Undoes on the host everything set up for this view: the action bar, the back-press and ad
      // listeners, and any back-press blocking.
      hideEditBar();
      callbackActivity.unregisterBackPressListener(this);
      callbackActivity.setBlockBackPress(false);
      callbackActivity.unregisterAdLoadedListener(this);
   }

   @Override
   public void onDestroy() {
      Log.d(TAG, "onDestroy()");

      super.onDestroy();
   }

   @Override
   public void onPause() {
      Log.d(TAG, "onPause()");

      super.onPause();
      // The ad view is taken out of this layout while paused and put back by showAd in onResume.
      hideAd();
   }

   @Override
   public void onResume() {
      Log.d(TAG, "onResume()");

      super.onResume();
      GATracker.trackScreen(TrackedScreen.CUSTOM_DATE_FILTER);

      showAd();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      Log.d(TAG, "onSaveInstanceState()");

      super.onSaveInstanceState(outState);

      // These three values are what onCreate reads back when savedInstanceState is not null.
      outState.putString(KEY_MODE, mMode.name());
      outState.putLong(KEY_SELECTED_DATE_FROM, mSelectedDateFrom);
      outState.putLong(KEY_SELECTED_DATE_TILL, mSelectedDateTill);
   }

   @Override
   public void onViewStateRestored(Bundle savedInstanceState) {
      Log.d(TAG, "onViewStateRestored() savedInstanceState=" + savedInstanceState);

      super.onViewStateRestored(savedInstanceState);
   }

   @Override
   public void onClick(View v) {
      Log.d(TAG, "onClick() v=" + v.getId());

      // One click handler serves the two action bar buttons and both date buttons, dispatched by
      // view id.
      if (R.id.actionbar_done == v.getId()) {
         onDoneClicked();

      } else if (R.id.actionbar_cancel == v.getId()) {
         onCancelClicked();

      } else if (R.id.dateFromButton == v.getId()) {
         onDateFromClicked();

      } else if (R.id.dateTillButton == v.getId()) {
         onDateTillClicked();
      }
   }

   private void onDoneClicked() {
      Log.d(TAG, "onDoneClicked()");

      // When the check fails, the screen stays open with the toast and nothing is stored.
      if (check()) {
         save();
         callbackActivity.goBack(this);
      }
   }

   private void onCancelClicked() {
      Log.d(TAG, "onCancelClicked()");
      callbackActivity.goBack(this);
   }

   private void onDateFromClicked() {
      Log.d(TAG, "onDateFromClicked()");

      // The picker opens at the current from date; the target fragment and request code let its
      // result reach onActivityResult here.
      final DialogFragment datePicker = new DatePicker(mSelectedDateFrom);
      datePicker.setTargetFragment(this, FROM_DATE_PICKER_ID);
      datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");
   }

   private void onDateTillClicked() {
      Log.d(TAG, "onDateTillClicked()");

      final DialogFragment datePicker = new DatePicker(mSelectedDateTill);
      datePicker.setTargetFragment(this, TILL_DATE_PICKER_ID);
      datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      Log.d(TAG, "onActivityResult() requestCode=" + requestCode + " resultCode="
                 + resultCode);

      super.onActivityResult(requestCode, resultCode, data);

      // Month is zero-based, as Calendar expects. "From" is set to 00:00:00.000 and "till" to
      // 23:59:59.999. Picking day 5 for both therefore covers the whole of day 5, and check() accepts
      // it.
      if (resultCode == Activity.RESULT_OK) {
         int year = data.getIntExtra(DatePicker.KEY_YEAR, 0);
         int monthOfYear = data.getIntExtra(DatePicker.KEY_MONTH_OF_YEAR, 0);
         int dayOfMonth = data.getIntExtra(DatePicker.KEY_DAY_OF_MONTH, 0);

         // The requestCode is the one set in onDateFromClicked or onDateTillClicked; missing
         // extras would fall back to 0.
         if (requestCode == FROM_DATE_PICKER_ID) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            mSelectedDateFrom = calendar.getTimeInMillis();
            refreshDateFromButtonLabel();

         } else if (TILL_DATE_PICKER_ID == requestCode) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            mSelectedDateTill = calendar.getTimeInMillis();
            refreshDateTillButtonLabel();
         }
      }
   }

   @Override
   public void backPressed() {
      // Only logs; this fragment does nothing else on back press.
      Log.d(TAG, "backPressed()");
   }

   private boolean check() {
      Log.d(TAG, "check()");
      boolean result = true;

      // Equal or increasing bounds pass. For example, from day 6 at 00:00:00.000 and till day 5 at
      // 23:59:59.999 gives from > till, so the toast appears and false is returned.
      if (mSelectedDateFrom > mSelectedDateTill) {
         Toast.makeText(getActivity(), getString(R.string.invalid_end_date), Toast.LENGTH_SHORT).show();
         result = false;
      }

      return result;
   }

   private boolean save() {
      Log.d(TAG, "save()");

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor edit = prefs.edit();

      // Writes the date pair and the updated flag for the current mode only.
      if (EMode.TRANSACTIONS == mMode) {
         edit.putLong(PREF_KEY_KEY_SELECTED_TRANSACTION_DATE_FROM, mSelectedDateFrom);
         edit.putLong(PREF_KEY_KEY_SELECTED_TRANSACTION_DATE_TILL, mSelectedDateTill);
         edit.putBoolean(PREF_IS_TRANSACTION_DATE_FILTER_UPDATED, true);

      } else if (EMode.REPORTS == mMode) {
         edit.putLong(PREF_KEY_KEY_SELECTED_REPORTS_DATE_FROM, mSelectedDateFrom);
         edit.putLong(PREF_KEY_KEY_SELECTED_REPORTS_DATE_TILL, mSelectedDateTill);
         edit.putBoolean(PREF_IS_REPORTS_DATE_FILTER_UPDATED, true);
      }

      // commit() writes synchronously, so the values are stored before goBack runs in
      // onDoneClicked; its result is ignored and the method returns true in every case.
      edit.commit();
      return true;
   }
}
