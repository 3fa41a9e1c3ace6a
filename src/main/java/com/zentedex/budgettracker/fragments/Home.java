/*
 * Shows the home screen for the budget whose id is stored in shared preferences: its name, current
 * and future balance, a pie chart of expense categories, the last backup time and an ad view
 * supplied by the activity. When no budget exists, a different layout is inflated whose only
 * action opens budget creation. budgetSelected runs from onActivityCreated and again whenever the
 * activity reports a new selection. It hides the result rows, cancels running work and starts two
 * AsyncTasks that share one StatisticalData; each task queries in doInBackground and fills the
 * fragment's views in onPostExecute. Listeners registered with the activity in onCreateView are
 * removed in onDestroyView, and the ad is attached on resume and detached on pause.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieGraph.OnSliceClickedListener;
import com.echo.holographlibrary.PieSlice;
import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.StatisticalData;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.elements.TransactionElement.ETransactionType;
import com.zentedex.budgettracker.fragments.TransactionEdit.EEditMode;
import com.zentedex.budgettracker.fragments.util.ColorProvider;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.HomescreenTrackedEvent;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.BudgetCurrency;
import com.zentedex.budgettracker.util.CommonUtils;
import com.zentedex.budgettracker.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Home extends Fragment implements OnClickListener, IBudgetSelectedListener, IBackupListener, IAdLoadedListener {
	public static final String TAG = "Home";

	/**
	 * Host activity, cast in onAttach; every navigation, dialog, listener registration and ad
	 * lookup goes through it.
	 */
	private ICommonFragmentCallback callbackActivity;

	/**
	 * Id read from PREF_KEY_SELECTED_BUDGET_ID in budgetSelected, defaulting to -1; the detail,
	 * expense and income handlers pass it on unchanged.
	 */
	private long mSelectedBudgetId;

	private ProgressBar mProgressBar;
	private Button mBudgetDetailButton;
	private TextView mBudgetCurrentBalanceTextView;
	private TextView mBudgetFutureBalanceTextView;
	private Button mCreateExpenseButton;
	private Button mCreateIncomeButton;
	private TextView mBudgetNameTextView;
	private PieGraph mPieGraph;
	private ProgressBar mGraphProgressBar;
	private LinearLayout mCurrentBalanceLinearLayout;
	private LinearLayout mFutureBalanceLinearLayout;
	private View mGraphDividerView;
	private LinearLayout mPieGraphLinearLayout;

	private TextView mLastBackupTextView;
	/**
	 * Lines joined into the info box; refreshInfo replaces the list each time, so repeated
	 * refreshes do not pile up old backup lines.
	 */
	private ArrayList<String> mInfoText;
	private View mInfoHeaderDividerView;
	private LinearLayout mInfoLinearLayout;
	private LinearLayout mNoBudgetLinearLayout;

	/**
	 * Ad container, looked up in both layouts, so showAd and hideAd work whether or not a budget
	 * exists.
	 */
	private LinearLayout mBottomLinearLayout;

	/**
	 * Task references stay null when nothing is running; the cancel methods reset them to null
	 * after each cancel.
	 */
	private BudgetBalanceDataFetch mBudgetBalanceDataFetchTask;
	private TopCategoriesDataFetch mTopCategoriesDataFetchTask;

	/** Called when the fragment is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu would not be called and the home menu
		// would not be inflated.
		setHasOptionsMenu(true);

		mBudgetBalanceDataFetchTask = null;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// ICommonFragmentCallback, so the fragment can only be hosted by such an activity.
		callbackActivity = (ICommonFragmentCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		View view;
		// Most view fields are bound only in this branch; with the no-budget layout they stay
		// null, which is why later code checks isAnyBudgetCreated again or null-checks views.
		if (BudgetElement.isAnyBudgetCreated(getActivity())) {
			view = inflater.inflate(R.layout.fragment_home, container, false);

			mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			mBudgetDetailButton = (Button) view
					.findViewById(R.id.budgetDetailButton);
			mBudgetCurrentBalanceTextView = (TextView) view
					.findViewById(R.id.budgetCurrentBalanceTextView);
			mBudgetFutureBalanceTextView = (TextView) view.findViewById(R.id.budgetFutureBalanceTextView);
			mCurrentBalanceLinearLayout = (LinearLayout) view.findViewById(R.id.currentBalanceLinearLayout);
			mFutureBalanceLinearLayout = (LinearLayout) view.findViewById(R.id.futureBalanceLinearLayout);
			mCreateExpenseButton = (Button) view
					.findViewById(R.id.button_create_expense);
			mCreateIncomeButton = (Button) view
					.findViewById(R.id.button_create_income);
			mBudgetNameTextView = (TextView) view.findViewById(R.id.budgetNameTextView);
			mPieGraph = (PieGraph) view.findViewById(R.id.pieGraph);
			mGraphDividerView = view.findViewById(R.id.graphDividerView);
			mPieGraphLinearLayout = (LinearLayout) view.findViewById(R.id.pieGraphLinearLayout);
			mGraphProgressBar = (ProgressBar) view
					.findViewById(R.id.graphProgressBar);
			mLastBackupTextView = (TextView) view
					.findViewById(R.id.lastBackupTextView);
			mInfoHeaderDividerView = view.findViewById(R.id.infoHeaderDividerView);
			mInfoLinearLayout = (LinearLayout) view.findViewById(R.id.infoLinearLayout);
		} else {
			view = inflater.inflate(R.layout.fragment_home_no_budget, container, false);
			mNoBudgetLinearLayout = (LinearLayout) view.findViewById(R.id.noBudgetLinearLayout);
		}
		
		mBottomLinearLayout = (LinearLayout) view.findViewById(R.id.bottomLinearLayout);
		
		// These three registrations are paired with the unregister calls in onDestroyView, so
		// callbacks only arrive while this view exists.
		callbackActivity.registerBudgetSelectedListener(this);
		callbackActivity.registerBackupListener(this);
		callbackActivity.registerAdLoadedListener(this);
		
		return view;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		
		// Same check as in onCreateView; the buttons and rows used below exist only when the
		// budget layout was inflated.
		if (BudgetElement.isAnyBudgetCreated(getActivity())) {		
			mBudgetDetailButton.setOnClickListener(this);
			mCreateExpenseButton.setOnClickListener(this);
			mCreateIncomeButton.setOnClickListener(this);
			mBudgetDetailButton.setEnabled(true);
			
			// Info is filled before the balance tasks start; it reads only preferences and needs
			// no background work.
			refreshInfo();
			budgetSelected();
		} else {
			mNoBudgetLinearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onCreateNewBudgetClicked();
				}
			});
			
		}
	}
	
	/**
	 * Shows the bottom container only when the soundswitcher preference is false and the activity
	 * has a loaded ad view; in every other case the container is set to GONE. Calling hideAd first
	 * empties the container, so the ad view is not added to it a second time when showAd runs
	 * again on resume or after a configuration change.
	 */
	private void showAd() {
		Log.d(TAG, "showAd()");
		if(!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("soundswitcher", false)) {
			//check if the adView is present && the ad is already loaded
			if(callbackActivity.getAdView() != null && callbackActivity.isAdLoaded()) {
				//make sure the ad isn't added to a layout
				hideAd();
				mBottomLinearLayout.addView(callbackActivity.getAdView());
				mBottomLinearLayout.setVisibility(View.VISIBLE);
			}
			else {
				mBottomLinearLayout.setVisibility(View.GONE);
			}
		}
		else {
			mBottomLinearLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Removes every child of the bottom container, not just the ad, and only when the activity has
	 * an ad view.
	 */
	private void hideAd() {
		Log.d(TAG, "hideAd()");
		//check if the adView is present
		if(callbackActivity.getAdView() != null) {
			if(mBottomLinearLayout.getChildCount() > 0) {
				mBottomLinearLayout.removeAllViews();
			}
		}
	}
	
	@Override
	public void adLoaded() {
		Log.d(TAG, "adLoaded()");

		//just show the ad
		showAd();
	}

	/**
	 * Detaching and re-adding lets the ad view be attached again after the configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		
		hideAd();
		showAd();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu()");
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.home, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu()");
		((PocketBudget) getActivity()).isDrawerOpen();
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The ad view belongs to the activity; this fragment hosts it only between onResume and
	 * onPause.
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		
		// hide the ad for the paused fragment
		super.onPause();
		hideAd();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		// Tells the activity which top-level screen is showing before the screen is tracked and
		// the ad is shown.
		callbackActivity.topFragmentResumed(ETopFragments.HOME);
		GATracker.trackScreen(TrackedScreen.HOMESCREEN);
		//show the ad for the resumed fragment
		showAd();
	}

	@Override
	public void onClick(View v) {
		// Matches by view id; only the three budget-layout buttons are given this listener in
		// onActivityCreated.
		if (v.getId() == mBudgetDetailButton.getId()) {
			onBudgetDetailClicked();
		} else if (v.getId() == mCreateExpenseButton.getId()) {
			onCreateExpenseClicked();
		} else if (v.getId() == mCreateIncomeButton.getId()) {
			onCreateIncomeClicked();
		}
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

	private void onBudgetDetailClicked() {
		GATracker.trackEvent(new HomescreenTrackedEvent("budget_detail"));
		callbackActivity.showBudgetDetail(this, mSelectedBudgetId);
	}

	/**
	 * Opens the transaction editor in CREATE mode with transaction id -1, recurrence off and the
	 * current budget; onCreateIncomeClicked builds the same bundle and only the transaction type
	 * differs.
	 */
	private void onCreateExpenseClicked() {
		GATracker.trackEvent(new HomescreenTrackedEvent("expense"));
		Bundle args = new Bundle();
		args.putString("KEY_EDIT_MODE",
				EEditMode.CREATE.name());
		args.putBoolean("KEY_TRANSACTION_RECURRENCY", false);
		args.putLong("KEY_TRANSACTION_ID", -1);
		args.putInt("KEY_TRANSACTION_TYPE",
				ETransactionType.EXPENSE.getType());
		args.putLong("KEY_SELECTED_BUDGET_ID", mSelectedBudgetId);

		callbackActivity.showTransactionCreate(this, false, args);
	}

	private void onCreateIncomeClicked() {
		GATracker.trackEvent(new HomescreenTrackedEvent("income"));
		Bundle args = new Bundle();
		args.putString("KEY_EDIT_MODE",
				EEditMode.CREATE.name());
		args.putBoolean("KEY_TRANSACTION_RECURRENCY", false);
		args.putLong("KEY_TRANSACTION_ID", -1);
		args.putInt("KEY_TRANSACTION_TYPE",
				ETransactionType.INCOME.getType());
		args.putLong("KEY_SELECTED_BUDGET_ID", mSelectedBudgetId);

		callbackActivity.showTransactionCreate(this, false, args);
	}
	
	private void onCreateNewBudgetClicked() {
		callbackActivity.showBudgetCreate(this);
	}

	/**
	 * Needs the views from the budget layout, since it writes to them without null checks. Every
	 * result row and spinner is hidden first, then both running tasks are cancelled so a slower
	 * result for the previously selected budget cannot fill the views afterwards. If the stored id
	 * matches no budget, the method returns with everything still hidden. Otherwise it sets the
	 * name and starts one balance task and one top-categories task for expenses, passing -1 for
	 * both date bounds.
	 */
	@Override
	public void budgetSelected() {
		Log.d(TAG, "budgetSelected()");
		mSelectedBudgetId = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getLong("PREF_KEY_SELECTED_BUDGET_ID", -1);
		Log.d(TAG, "mSelectedBudgetId=" + mSelectedBudgetId);
		
		mCurrentBalanceLinearLayout.setVisibility(View.GONE);
		mFutureBalanceLinearLayout.setVisibility(View.GONE);
		mGraphDividerView.setVisibility(View.GONE);
		mPieGraphLinearLayout.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mGraphProgressBar.setVisibility(View.GONE);
		mGraphProgressBar.setVisibility(View.GONE);

		cancelAllTasks();

		BudgetElement selectedBudget = BudgetElement.getBudget(getActivity(),
				mSelectedBudgetId);
		if(selectedBudget == null) {
			Log.d(TAG, "selectedBudget is null... returning");
			return;
		}
		// One StatisticalData is shared by both tasks, so setShouldInterrupt from either cancel
		// method flags the same object; each selection creates a new one, so an interrupted
		// instance is not reused.
		StatisticalData stats = new StatisticalData();
		
		mBudgetNameTextView.setText(selectedBudget.getName());

		mBudgetBalanceDataFetchTask = new BudgetBalanceDataFetch(getActivity(),
				stats, mSelectedBudgetId, selectedBudget.getInitialBalance(),
				selectedBudget.getCurrency(),
				selectedBudget.getTrailingZeroes());
		Log.d(TAG, "mBudgetBalanceDataFetchTask executing");

		mTopCategoriesDataFetchTask = new TopCategoriesDataFetch(
				getActivity(), stats, mSelectedBudgetId,
				ETransactionType.EXPENSE, -1, -1);
		Log.d(TAG, "mTopCategoriesDataFetchTask executing");

		// From Honeycomb on, plain execute() runs AsyncTasks one after another, so the thread pool
		// executor is used to let the balance and chart queries run at the same time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mBudgetBalanceDataFetchTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

			mTopCategoriesDataFetchTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			mBudgetBalanceDataFetchTask.execute();

			mTopCategoriesDataFetchTask.execute();
		}

	}

	/**
	 * Cancelling here keeps onPostExecute from writing into views that are being torn down; the
	 * unregister calls match the registrations made in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView()");
		super.onDestroyView();
		cancelAllTasks();
		callbackActivity.unregisterBudgetSelectedListener(this);
		callbackActivity.unregisterBackupListener(this);
		callbackActivity.unregisterAdLoadedListener(this);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * A stored timestamp of -1 means no backup has been recorded, and the no-info string is used
	 * instead. Otherwise four parts are joined with single spaces: the last-backup label, the long
	 * date, the at-time label and the time. The line is appended to mInfoText, so refreshInfo must
	 * have created the list first.
	 */
	private void addLastBackupInfo() {
		Log.d(TAG, "addLastBackupInfo()");
		String infoText;
		long lastBackupTimestamp = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getLong("PREF_KEY_LAST_BACKUP_TIMESTAMP", -1);
		if(lastBackupTimestamp != -1) {
			infoText = String.format("%s %s %s %s", 
					getString(R.string.last_backup_on), 
					CommonUtils.formatDateLong(getActivity(), lastBackupTimestamp),
					getString(R.string.at_time),
					CommonUtils.formatTime(getActivity(), lastBackupTimestamp));
		} else {
			infoText = getString(R.string.no_info_about_last_backup);
		}
		mInfoText.add(infoText);
	}
	
	/**
	 * Joins the info lines with newlines, with no trailing newline after the last one, and shows
	 * the info box when at least one line exists.
	 */
	private void showInfo() {
		Log.d(TAG, "showInfo()");
		addLastBackupInfo();
		
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = mInfoText.iterator();
		String s;
		while(it.hasNext()) {
			s = it.next();
			sb.append(s);
			if(it.hasNext()) {
				sb.append("\n");
			}
		}
		
		if(mInfoText.size() > 0) {
			mLastBackupTextView.setText(sb.toString());
			mInfoHeaderDividerView.setVisibility(View.VISIBLE);
			mInfoLinearLayout.setVisibility(View.VISIBLE);
		} else {
			mInfoHeaderDividerView.setVisibility(View.GONE);
			mInfoLinearLayout.setVisibility(View.GONE);
		}

	}
	
	private void refreshInfo() {
		Log.d(TAG, "refreshInfo()");
		mInfoText = new ArrayList<String>();
		showInfo();
	}
	
	/**
	 * The callback may arrive off the main thread, so the refresh is posted to the UI thread. The
	 * budget check is there because the info views exist only in the budget layout, and any
	 * exception thrown during the refresh is swallowed.
	 */
	@Override
	public void backupSuccessful() {
		Log.d(TAG, "backupSuccessful()");
		if (BudgetElement.isAnyBudgetCreated(getActivity())) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
					// refresh the last backup info
					refreshInfo();
					} catch(Exception e) {
						// ignored
					}
				};
			});
		}
	}
	
	private void cancelAllTasks() {
		Log.d(TAG, "cancelAllTasks()");
		cancelBudgetBalanceDataFetchTask();
		cancelTopCategoriesDataFetchTask();
	}

	/**
	 * A task that has not finished is cancelled with interruption, and the shared StatisticalData
	 * is flagged to stop. The reference is cleared in every case. The spinner is null-checked
	 * because this also runs from onDestroyView when the no-budget layout, which has no spinner,
	 * is showing.
	 */
	private void cancelBudgetBalanceDataFetchTask() {
		Log.d(TAG, "cancelBudgetBalanceDataFetchTask()");
		if (mBudgetBalanceDataFetchTask != null) {
			if (mBudgetBalanceDataFetchTask.getStatus() != AsyncTask.Status.FINISHED) {
				Log.d(TAG, "mBudgetBalanceDataFetchTask cancel request");
				mBudgetBalanceDataFetchTask.cancel(true);
				mBudgetBalanceDataFetchTask.getStats().setShouldInterrupt(true);
			}
			mBudgetBalanceDataFetchTask = null;
		}

		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	private void cancelTopCategoriesDataFetchTask() {
		Log.d(TAG, "cancelTopCategoriesDataFetchTask()");
		if (mTopCategoriesDataFetchTask != null) {
			if (mTopCategoriesDataFetchTask.getStatus() != AsyncTask.Status.FINISHED) {
				Log.d(TAG, "cancelTopCategoriesDataFetchTask cancel request");
				mTopCategoriesDataFetchTask.cancel(true);
				mTopCategoriesDataFetchTask.getStats().setShouldInterrupt(true);
			}
			mTopCategoriesDataFetchTask = null;
		}

		if (mGraphProgressBar != null) {
			mGraphProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Computes two balances for one budget off the UI thread and shows them. As an inner class it
	 * writes straight into the fragment's views from onPreExecute and onPostExecute, which run on
	 * the UI thread.
	 */
	private class BudgetBalanceDataFetch extends
			AsyncTask<Void, Void, HashMap<String, BigDecimal>> {

		private final static String TAG = "BudgetBalanceDataFetch";
		private static final String KEY_CURRENT_BALANCE = "KEY_CURRENT_BALANCE";
		private static final String KEY_FUTURE_BALANCE = "KEY_FUTURE_BALANCE";

		private Context context;
		private StatisticalData stats;
		private long budgetId;
		private BigDecimal budgetInitialBalance;
		private String budgetCurrency;
		private int budgetTrailingZeroes;

		public BudgetBalanceDataFetch(Context context, StatisticalData stats,
				long budgetId, BigDecimal budgetInitialBalance,
				String budgetCurrency, int budgetTrailingZeroes) {
			this.context = context;
			this.stats = stats;
			this.budgetId = budgetId;
			this.budgetInitialBalance = budgetInitialBalance;
			this.budgetCurrency = budgetCurrency;
			this.budgetTrailingZeroes = budgetTrailingZeroes;
		}

		/**
		 * Exposed so the fragment's cancel method can flag the shared StatisticalData to
		 * interrupt.
		 */
		public StatisticalData getStats() {
			return stats;
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute()");
			super.onPreExecute();

			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected HashMap<String, BigDecimal> doInBackground(Void... params) {
			Log.d(TAG, "doInBackground()");
			//current balance is calculated considering that future transactions are excluded
			Calendar cal = Calendar.getInstance();
			// Moves the calendar to the last millisecond of today in the default time zone, for
			// example 23:59:59.999, so everything dated today counts toward the current balance
			// and anything later does not.
			cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
			cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
			BigDecimal budgetBalance = stats.countBudgetWithID(context, budgetId,
					TransactionElement.ETransactionType.INCOME.getType(), StatisticalData.ALL_TIME_TIMESTAMP,
					cal.getTimeInMillis());
			// Each query is followed by a cancellation check so a cancelled task stops before
			// starting the next query; once cancelled, AsyncTask calls onCancelled instead of
			// onPostExecute.
			if(isCancelled()) {
				return null;
			}
			budgetBalance = budgetBalance.subtract(stats.countBudgetWithID(
					context, budgetId, TransactionElement.ETransactionType.EXPENSE
							.getType(), StatisticalData.ALL_TIME_TIMESTAMP, cal.getTimeInMillis()));
			if(isCancelled()) {
				return null;
			}
			BigDecimal recurringBudgetBalance = stats
					.countRecurringBudgetWithID(context, budgetId,
							TransactionElement.ETransactionType.INCOME.getType(),
							StatisticalData.ALL_TIME_TIMESTAMP, cal.getTimeInMillis());
			if(isCancelled()) {
				return null;
			}

			recurringBudgetBalance = recurringBudgetBalance
					.subtract(stats.countRecurringBudgetWithID(context,
							budgetId,
							TransactionElement.ETransactionType.EXPENSE
									.getType(), StatisticalData.ALL_TIME_TIMESTAMP, cal.getTimeInMillis()));
			if(isCancelled()) {
				return null;
			}

			// Current balance is non-recurring net plus recurring net plus the initial balance.
			// For example, an initial balance of 100, income 50, expenses 30 and recurring
			// expenses 10 give 100 + 20 - 10 = 110.
			BigDecimal currentBalance = budgetBalance.add(recurringBudgetBalance);
			currentBalance = currentBalance.add(budgetInitialBalance);
			//calculate future balance
			budgetBalance = stats.countBudgetWithID(context, budgetId,
					TransactionElement.ETransactionType.INCOME.getType(), StatisticalData.ALL_TIME_TIMESTAMP, StatisticalData.ALL_TIME_TIMESTAMP);
			if(isCancelled()) {
				return null;
			}
			budgetBalance = budgetBalance.subtract(stats.countBudgetWithID(
					context, budgetId,
					TransactionElement.ETransactionType.EXPENSE.getType(), StatisticalData.ALL_TIME_TIMESTAMP, StatisticalData.ALL_TIME_TIMESTAMP));
			if(isCancelled()) {
				return null;
			}
			recurringBudgetBalance = stats.countRecurringBudgetWithID(context, budgetId,
					TransactionElement.ETransactionType.INCOME.getType(), StatisticalData.ALL_TIME_TIMESTAMP, StatisticalData.ALL_TIME_TIMESTAMP);
			if(isCancelled()) {
				return null;
			}
			
			recurringBudgetBalance = recurringBudgetBalance.subtract(stats.countRecurringBudgetWithID(context,
					budgetId,
					TransactionElement.ETransactionType.EXPENSE.getType(), StatisticalData.ALL_TIME_TIMESTAMP, StatisticalData.ALL_TIME_TIMESTAMP));
			if(isCancelled()) {
				return null;
			}

			Log.d(TAG, "future budget balance: " + budgetBalance + ", recurring budget balance: " + recurringBudgetBalance);
			
			BigDecimal futureBalance = budgetBalance.add(recurringBudgetBalance);
			futureBalance = futureBalance.add(budgetInitialBalance);

			// Both balances are returned in one map under private keys that onPostExecute reads
			// back.
			HashMap<String, BigDecimal> ret = new HashMap<String, BigDecimal>();
			ret.put(KEY_CURRENT_BALANCE, currentBalance);
			ret.put(KEY_FUTURE_BALANCE, futureBalance);

			return ret;
		}

		@Override
		protected void onPostExecute(HashMap<String, BigDecimal> result) {
			Log.d(TAG, "onPostExecute()");
			super.onPostExecute(result);
			// A null result only hides the spinner; both balance rows stay hidden from
			// budgetSelected.
			if (result == null) {
				mProgressBar.setVisibility(View.GONE);
				Log.d(TAG, "finished (value 0)");
				return;
			}
			
			BigDecimal currentBalance = result.get(KEY_CURRENT_BALANCE);
			BigDecimal futureBalance = result.get(KEY_FUTURE_BALANCE);
			// Zero counts as non-negative and gets the income color; only negative balances get
			// the expense color.
			if (currentBalance.signum() >= 0) {
				mBudgetCurrentBalanceTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
			} else {
				mBudgetCurrentBalanceTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
			}
			
			mBudgetCurrentBalanceTextView.setText(BudgetCurrency.getFormattedCurrencyValue(
					currentBalance, budgetCurrency, budgetTrailingZeroes));

			Log.d(TAG, "current balance: " + currentBalance + ", future balance: " + futureBalance);
			mProgressBar.setVisibility(View.GONE);
			mCurrentBalanceLinearLayout.setVisibility(View.VISIBLE);
			
			// compareTo ignores scale, so 10.0 and 10.00 count as equal here.
			// When the two values are equal, the future row stays hidden from budgetSelected.
			if(0 != currentBalance.compareTo(futureBalance)) {
				//currentBalance != futureBalance
				if (futureBalance.signum() >= 0) {
					mBudgetFutureBalanceTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
				} else {
					mBudgetFutureBalanceTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
				}
				
				mBudgetFutureBalanceTextView.setText(BudgetCurrency.getFormattedCurrencyValue(
						futureBalance, budgetCurrency, budgetTrailingZeroes));
				mFutureBalanceLinearLayout.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Only logs; the spinner is hidden by cancelBudgetBalanceDataFetchTask, which is what
		 * cancels this task.
		 */
		@Override
		protected void onCancelled() {
			Log.d(TAG, "onCancelled()");
			super.onCancelled();
		}

	}

	/**
	 * Builds the pie chart of per-category totals for one transaction type. doInBackground merges
	 * standard and recurring amounts per category, sorts them and returns parallel lists.
	 * onPostExecute turns those lists into percentage slices and click messages.
	 */
	private class TopCategoriesDataFetch extends
			AsyncTask<Void, Void, HashMap<String, List>> {

		private final static String TAG = "TopCategoriesDataFetch";
		
		/**
		 * Keys of the result map; every entry is a List, and KEY_AMOUNTS holds a single total.
		 */
		private final static String KEY_VALUES = "KEY_VALUES";
		private final static String KEY_LABELS = "KEY_LABELS";
		private final static String KEY_AMOUNTS = "KEY_AMOUNTS";
		private final static String KEY_CATEGORIES = "KEY_CATEGORIES";
		private final static String KEY_VALUES_FORMATTED = "KEY_VALUES_FORMATTED";

		private Context context;
		private StatisticalData stats;
		private long budgetId;
		private ETransactionType transactionType;
		/**
		 * Passed unchanged to every StatisticalData query; budgetSelected passes -1 for both.
		 */
		private long dateFrom, dateTill;
		/**
		 * One color per slice position; slice i uses color i, and the slice loop never goes past
		 * index 5.
		 */
		private final String[] sliceColors = { "#FF4444", "#FF6363", "#FF8282",
				"#FFA1A1", "#FFC0C0", "#FFDFDF" };

		public TopCategoriesDataFetch(Context context, StatisticalData stats,
				long budgetId, ETransactionType transactionType, long dateFrom,
				long dateTill) {
			this.context = context;
			this.stats = stats;
			this.budgetId = budgetId;
			this.transactionType = transactionType;
			this.dateFrom = dateFrom;
			this.dateTill = dateTill;
		}

		public StatisticalData getStats() {
			return stats;
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute()");
			super.onPreExecute();

			mGraphProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected HashMap<String, List> doInBackground(Void... params) {
			Log.d(TAG, "doInBackground()");
			TreeMap<String, BigDecimal> tmpCategoryValues = new TreeMap<String, BigDecimal>();
			List<KeyValue> sortedCategoryValues = new ArrayList<KeyValue>();
			ArrayList<BigDecimal> values = new ArrayList<BigDecimal>();
			ArrayList<String> labels = new ArrayList<String>();
			ArrayList<String> categories = new ArrayList<String>();
			ArrayList<String> valuesFormatted = new ArrayList<String>();
			BigDecimal value;
			
			// standard transactions
			Cursor c = stats.getByCategoryReportForBudget(context, budgetId,
					transactionType.getType(), dateFrom, dateTill);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						do {
							value = BigDecimal.ZERO;
							// A NULL amount counts as zero. The double is converted through
							// String.valueOf, so 12.5 becomes exactly 12.5 rather than the full
							// binary expansion that the BigDecimal(double) constructor would give.
							if (c.getString(c.getColumnIndex("amount")) != null) {
								value = new BigDecimal(String.valueOf(c.getDouble(c
										.getColumnIndex("amount"))));
							}
							// a space is appended to the account name
							String categoryName = c.getString(c
									.getColumnIndex("account_name"))
									+ " ";
							Log.d(TAG, "category:value = " + categoryName + ":"
									+ value);
							// A repeated category name in this cursor replaces the earlier value
							// rather than adding to it.
							tmpCategoryValues.put(categoryName, value);
							if(isCancelled()) {
								return null;
							}
						} while (c.moveToNext());
					}
				} finally {
					c.close();
				}
			}

			// recurring transactions
			c = stats.getAllRecurringTransactionsForBudget(context, budgetId,
					transactionType.getType(), StatisticalData.ALL_CATEGORIES,
					dateFrom, dateTill);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						do {
							// Each recurring transaction's total within the date bounds is
							// computed separately by its _id.
							value = stats.countRecurringTransactionWithId(
									context, c.getLong(c.getColumnIndex("_id")),
									dateFrom, dateTill);
							// The same trailing space is appended here as for the standard rows,
							// so identical names from both cursors land on the same key.
							String categoryName = c.getString(c
									.getColumnIndex("aname"))
									+ " ";
							Log.d(TAG, "account (recurr):value = "
									+ categoryName + ":" + value);
							// A recurring amount is added to the category's existing total. The
							// sum is stored only when it is non-zero, so a zero sum leaves any
							// earlier entry as it was, and a new zero-value category is not added.
							if (tmpCategoryValues.containsKey(categoryName)) {
								value = value.add(tmpCategoryValues
										.get(categoryName));
							}
							if (value.signum() != 0) {
								tmpCategoryValues.put(categoryName, value);
							}
							Log.d(TAG, "category (recurr 2): value = "
									+ categoryName + ":" + tmpCategoryValues.get(categoryName));
							if(isCancelled()) {
								return null;
							}
						} while (c.moveToNext());
					}
				} finally {
					c.close();
				}
			}

			// The TreeMap is ordered by name; the entries are copied into KeyValue objects so they
			// can be re-sorted by amount.
			Iterator<Map.Entry<String, BigDecimal>> it = tmpCategoryValues
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, BigDecimal> pairs = it.next();
				sortedCategoryValues.add(new KeyValue(pairs.getKey(), pairs
						.getValue()));
				Log.d(TAG, "Hash pre-sorting category:value = "
						+ pairs.getKey() + ":" + pairs.getValue());
			}

			// Sorted by amount, largest first, with ties ordered by name (see KeyValue.compareTo).
			Collections.sort(sortedCategoryValues);

			BudgetElement selectedBudget = BudgetElement.getBudget(context,
					budgetId);
			String selectedBudgetCurrency = selectedBudget.getCurrency();
			int selectedBudgetTrailingZeroes = selectedBudget
					.getTrailingZeroes();
			// Builds parallel lists in sorted order. labels and categories start out identical:
			// labels later gets a percentage appended for slice titles, while categories stays
			// plain for dialog titles.
			Iterator<KeyValue> iter = sortedCategoryValues.iterator();
			while (iter.hasNext()) {
				KeyValue tmpKeyValue = iter.next();
				value = tmpKeyValue.getBigDecimal();
				String accountValueFormatted = BudgetCurrency
						.getFormattedCurrencyValue(value,
								selectedBudgetCurrency,
								selectedBudgetTrailingZeroes);
				values.add(value);
				labels.add(tmpKeyValue.getString());
				categories.add(tmpKeyValue.getString());
				valuesFormatted.add(accountValueFormatted);
				Log.d(TAG, "Hash account:value = " + tmpKeyValue.getString()
						+ ":" + value);
				if(isCancelled()) {
					return null;
				}
			}
			

			// No categories means nothing to chart; the null result makes onPostExecute hide the
			// graph.
			if (values == null || values.size() == 0) {
				return null;
			}

			BigDecimal transactionTypeAmount = BigDecimal.ZERO;
			BigDecimal incomeAmount, recurringIncomeAmount, expenseAmount, recurringExpenseAmount;
			
			incomeAmount = stats.countBudgetWithID(context, budgetId,
					ETransactionType.INCOME.getType(), dateFrom, dateTill);
			Log.d(TAG, "incomeAmount = " + incomeAmount);
			if(isCancelled()) {
				return null;
			}
			
			expenseAmount = stats.countBudgetWithID(context, budgetId,
					ETransactionType.EXPENSE.getType(), dateFrom, dateTill);
			Log.d(TAG, "expenseAmount = " + expenseAmount);
			if(isCancelled()) {
				return null;
			}
			
			recurringIncomeAmount = stats.countRecurringBudgetWithID(context, budgetId,
					ETransactionType.INCOME.getType(), dateFrom, dateTill);
			Log.d(TAG, "recurringIncomeAmount = " + recurringIncomeAmount);
			if(isCancelled()) {
				return null;
			}
			
			recurringExpenseAmount = stats.countRecurringBudgetWithID(context, budgetId,
					ETransactionType.EXPENSE.getType(), dateFrom, dateTill);
			Log.d(TAG, "recurringExpenseAmount = " + recurringExpenseAmount);
			if(isCancelled()) {
				return null;
			}
			
			incomeAmount = incomeAmount.add(recurringIncomeAmount);
			expenseAmount = expenseAmount.add(recurringExpenseAmount);
			
			// The chart's 100% is the total of the chosen type, standard plus recurring, over the
			// same bounds; for any other type it stays zero.
			if (ETransactionType.EXPENSE == transactionType) {
				transactionTypeAmount = expenseAmount;
			} else if (ETransactionType.INCOME == transactionType) {
				transactionTypeAmount = incomeAmount;
			}

			// The single total is wrapped in a list so it fits the map's List value type.
			ArrayList<BigDecimal> amounts = new ArrayList<BigDecimal>();
			amounts.add(transactionTypeAmount);

			HashMap<String, List> ret = new HashMap<String, List>();
			ret.put(KEY_VALUES, values);
			ret.put(KEY_LABELS, labels);
			ret.put(KEY_AMOUNTS, amounts);
			ret.put(KEY_CATEGORIES, categories);
			ret.put(KEY_VALUES_FORMATTED, valuesFormatted);

			return ret;
		}

		@Override
		protected void onPostExecute(HashMap<String, List> result) {
			Log.d(TAG, "onPostExecute()");
			super.onPostExecute(result);
			if (result == null) {				
				mGraphProgressBar.setVisibility(View.GONE);
				mGraphDividerView.setVisibility(View.GONE);
				mPieGraphLinearLayout.setVisibility(View.GONE);
				Log.d(TAG, "finished (value 0)");
				return;
			}

			// The lists come back in the order they were built, so index j refers to the same
			// category in every one of them.
			ArrayList<BigDecimal> values = (ArrayList<BigDecimal>) result
					.get(KEY_VALUES);
			ArrayList<String> labels = (ArrayList<String>) result.get(KEY_LABELS);
			ArrayList<BigDecimal> amounts = (ArrayList<BigDecimal>) result
					.get(KEY_AMOUNTS);
			ArrayList<String> categories = (ArrayList<String>) result
					.get(KEY_CATEGORIES);
			ArrayList<String> valuesFormatted = (ArrayList<String>) result
					.get(KEY_VALUES_FORMATTED);

			BigDecimal transactionTypeAmount = amounts.get(0);
			BudgetElement selectedBudget = BudgetElement.getBudget(context,
					budgetId);
			String selectedBudgetCurrency = selectedBudget.getCurrency();
			int selectedBudgetTrailingZeroes = selectedBudget
					.getTrailingZeroes();
			String transactionTypeAmountFormatted = BudgetCurrency
					.getFormattedCurrencyValue(transactionTypeAmount,
							selectedBudgetCurrency,
							selectedBudgetTrailingZeroes);

			// create arrays sized by the size of 'values' from dataset
			BigDecimal[] graphValues = new BigDecimal[values.size()];
			// Percentages and texts are computed per category. For example, 25 of a total of 80
			// divides to 0.3125 at scale 4 with HALF_EVEN, becomes 31.2500 after multiplying by
			// 100, and shows as 31.25%. Because doubleValue is concatenated, 31.50 shows as 31.5%
			// and 100.00 as 100.0%.
			String[] graphLabels = new String[labels.size()];
			String[] infoMsgs = new String[labels.size()];

			for (int j = 0; j < values.size(); j++) {
				Log.d(TAG, "values[j] bd: " + values.get(j) + ", "
						+ "transactionTypeAmout: " + transactionTypeAmount);
				try {
					// Dividing by a zero total throws ArithmeticException, which the catch below
					// handles.
					graphValues[j] = values.get(j).divide(transactionTypeAmount,
							4, RoundingMode.HALF_EVEN);

					Log.d(TAG, "alValues[j] bd: " + values.get(j) + ", "
							+ "transactionTypeAmout: " + transactionTypeAmount);

					graphValues[j] = graphValues[j].multiply(new BigDecimal(
							"100"));

					Log.d(TAG, "graphValues[j] %: " + graphValues[j]);
					Log.d(TAG, "graphValues[j] % (round): " + graphValues[j]);

					infoMsgs[j] = String.format("%s\n\n(%s of %s)",
							valuesFormatted.get(j),
							graphValues[j].setScale(2, RoundingMode.HALF_EVEN)
									.doubleValue() + "%",
							transactionTypeAmountFormatted);

					graphLabels[j] = labels.get(j)
							+ " ("
							+ graphValues[j].setScale(2, RoundingMode.HALF_EVEN)
									.doubleValue() + "%)";

					Log.d(TAG, "labels[" + j + "]: " + graphLabels[j]);
				} catch (Exception e) {
					// A failed entry gets a zero percentage and an empty message; its graph label
					// is left unset.
					graphValues[j] = BigDecimal.ZERO;
					infoMsgs[j] = ""; 
					e.printStackTrace();
				}

				Log.d(TAG, "values[" + j + "]: " + graphValues[j]);
			}

			final List<String> onClickLabels = new ArrayList<String>();
			final List<String> onClickMsgs = new ArrayList<String>();

			PieSlice slice;
			String otherTitle;
			// Starts at 100 and loses each shown slice's percentage, so what remains is the share
			// of every category after the first five.
			BigDecimal otherPercentage = new BigDecimal(100);
			ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
			
			for (int i = 0; i < graphValues.length; i++) {
				slice = new PieSlice();
				slice.setColor(Color.parseColor(sliceColors[i]));

				// With 8 categories at 30, 20, 15, 10, 8, 7, 6 and 4 percent, indexes 0 to 4
				// become slices and index 5 becomes other with 100 - 83 = 17 percent. With exactly
				// 6 categories, the sixth is shown as its own slice.
				if (i < 5 || ((i == 5) && graphValues.length == 6)) {
					// show up to 6 categories as separate slices
					slice.setTitle(graphLabels[i]);
					slice.setValue(graphValues[i].floatValue());
					slices.add(slice);
					otherPercentage = otherPercentage.subtract(graphValues[i]);

					onClickLabels.add(categories.get(i));
					onClickMsgs.add(infoMsgs[i]);
				} else {
					// more than 6 categories -> the remaining ones are
					// combined into an 'other' slice (100 minus top 5)
					otherTitle = getString(R.string.other) + " ("
							+ otherPercentage.setScale(2, RoundingMode.HALF_EVEN)
									.doubleValue() + "%)";
					slice.setTitle(otherTitle);
					slice.setValue(otherPercentage.floatValue());
					slices.add(slice);

					StringBuilder dialogMsg = new StringBuilder();
					// The other dialog lists every category from index i to the last one,
					// separated by blank lines and without a separator after the last.
					for (int j = i; j < values.size(); j++) {
						dialogMsg.append(String.format("%s %s (%s)",
								categories.get(j),
								valuesFormatted.get(j),
								graphValues[j].setScale(2, RoundingMode.HALF_EVEN)
										.doubleValue() + "%"));

						if (j < values.size() - 1) {
							dialogMsg.append("\n\n");
						}
					}

					onClickLabels.add(getString(R.string.other));
					onClickMsgs.add(dialogMsg.toString());

					break;
				}
			}
			
			// Reads the defaultTextColor theme attribute for the slice text and falls back to
			// white when it is not resolved; the TypedArray is recycled after use.
			TypedValue typedValue = new TypedValue();
			int[] colorAttr = new int[] { R.attr.defaultTextColor };
			TypedArray arr = getActivity().obtainStyledAttributes(
					typedValue.data, colorAttr);
			mPieGraph.setTextColor(arr.getColor(0, Color.WHITE));
			arr.recycle();

			mPieGraph.setThickness(14);
			mPieGraph.setBarThickness(8);
			mPieGraph.setTextFontSize(12);
			mPieGraph.setMaxNumOfTextLines(6);
			mPieGraph.setSlices(slices);

			// onClickLabels and onClickMsgs were filled in the same order as the slices, so the
			// clicked slice index selects its own title and message.
			mPieGraph.setOnSliceClickedListener(new OnSliceClickedListener() {
				@Override
				public void onClick(int index) {
					Log.d(TAG, "PieGraph clicked index="+index);

					String label = onClickLabels.get(index);
					String infoMsg = onClickMsgs.get(index);

					Bundle args = new Bundle();
					args.putString("KEY_INFO_TITLE", label);
					args.putString("KEY_INFO_MESSAGE", infoMsg);

					callbackActivity.showInfoDialog(args);
				}
			});

			// The divider and graph are shown only after the slices are set, replacing the
			// spinner.
			mGraphProgressBar.setVisibility(View.GONE);
			mGraphDividerView.setVisibility(View.VISIBLE);
			mPieGraphLinearLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "onCancelled()");
			super.onCancelled();
		}

	}

	/**
	 * Pairs a category name with its amount so category totals can be sorted by amount.
	 */
	private class KeyValue implements Comparable<KeyValue> {

		private final BigDecimal bdValue;
		private final String strValue;

		public KeyValue(String strVal, BigDecimal bdVal) {
			this.bdValue = bdVal;
			this.strValue = strVal;
		}

		public BigDecimal getBigDecimal() {
			return bdValue;
		}

		public String getString() {
			return strValue;
		}

		/**
		 * Sorts by amount from largest to smallest and, for equal amounts, by name in ascending
		 * order. For 50 against 20, BigDecimal.compareTo returns 1, which is flipped to -1, so 50
		 * comes first. compareTo ignores scale, so 5.0 and 5.00 tie and are ordered by name.
		 */
		@Override
		public int compareTo(KeyValue comparedValue) {
			int compareResult = bdValue.compareTo(comparedValue
					.getBigDecimal());
			if (compareResult == 0) {
				compareResult = strValue.compareTo(comparedValue.getString());
			} else {
				compareResult = (int) (compareResult * -1.0f);
			}
			return compareResult;
		}

		@Override
		public String toString() {
			return bdValue.toString() + " -- " + strValue;
		}

	}
}
