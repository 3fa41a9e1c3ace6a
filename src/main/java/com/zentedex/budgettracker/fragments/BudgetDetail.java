/*
 * Shows the details of one budget. The budget is read by the id from the arguments or the saved
 * state. onActivityCreated fills the fixed fields: name, description, initial balance, currency
 * and trailing-zero flag. It then starts a background StatsDataFetch, which adds income minus
 * expense, one-off and recurring, to the initial balance to get a current and a future balance.
 * When that task finishes on the UI thread it shows the balances and then the newest transaction
 * block. The host activity must implement ICommonFragmentCallback, which supplies navigation, the
 * shared ad view and ad-loaded notifications.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.StatisticalData;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.fragments.util.ColorProvider;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.BudgetCurrency;
import com.zentedex.budgettracker.util.CommonUtils;
import com.zentedex.budgettracker.util.Log;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements OnClickListener only for the newest-transaction detail button. Implements
 * IAdLoadedListener so the host can say when its shared ad has finished loading.
 */
public class BudgetDetail extends Fragment implements View.OnClickListener, IAdLoadedListener {

	public static final String TAG = "BudgetDetail";

	private BudgetElement mBudget;
	/**
	 * The only state saved across recreation; everything else is reloaded from the database by
	 * this id.
	 */
	private long mBudgetId;
	private ICommonFragmentCallback callbackActivity;
	private TextView mBudgetTitleTextView, mBudgetDescriptionTextView, mBudgetCurrencyTextView, mBudgetInitialBalanceTextView, mBudgetTrailingZeroesTextView,
			mCurrentBalanceTextView, mFutureBalanceTextView, mNewestTransactionDateTextView, mNewestTransactionAmountTextView, mNewestTransactionCategoryTextView;
	private ProgressBar mProgressBar;
	private LinearLayout mCurrentBalanceLinearLayout, mFutureBalanceLinearLayout, mNewestTransactionLinearLayout, mBottomLinearLayout;
	private Button mNewestTransactionDetailButton;
	/**
	 * Null when the budget has no transaction; refreshNewestTransaction picks its branch on this.
	 */
	private TransactionElement mNewestTransactionElement;
	public static final String KEY_BUDGET_ID = "KEY_BUDGET_ID";
	/**
	 * Null whenever no fetch is held; cancelStatsDataFetchTask clears it after cancelling, so a
	 * dropped task is never referenced again.
	 */
	private StatsDataFetch mStatsDataFetchTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		mStatsDataFetchTask = null;
		// On first creation the id comes from the arguments under KEY_BUDGET_ID; after recreation
		// it comes from what onSaveInstanceState stored. A missing key yields 0.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			mBudgetId = args.getLong(KEY_BUDGET_ID);
		} else {
			mBudgetId = savedInstanceState.getLong(KEY_BUDGET_ID);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// ICommonFragmentCallback; every later callback goes through this reference.
		callbackActivity = (ICommonFragmentCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");

		View view = inflater.inflate(R.layout.fragment_budget_detail, container, false);
		// Registered here and unregistered in onDestroyView, so adLoaded only arrives while the
		// views looked up below exist.
		callbackActivity.registerAdLoadedListener(this);

		mBudgetTitleTextView = (TextView) view.findViewById(R.id.titleTextView);
		mBudgetDescriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
		mBudgetInitialBalanceTextView = (TextView) view.findViewById(R.id.initialBalanceTextView);
		mBudgetTrailingZeroesTextView = (TextView) view.findViewById(R.id.trailingZeroesTextView);
		mBudgetCurrencyTextView = (TextView) view.findViewById(R.id.currencyTextView);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mCurrentBalanceTextView = (TextView) view.findViewById(R.id.currentBalanceTextView);
		mFutureBalanceTextView = (TextView) view.findViewById(R.id.futureBalanceTextView);
		mNewestTransactionDateTextView = (TextView) view.findViewById(R.id.newestTransactionDateTextView);
		mNewestTransactionAmountTextView = (TextView) view.findViewById(R.id.newestTransactionAmountTextView);
		mNewestTransactionCategoryTextView = (TextView) view.findViewById(R.id.newestTransactionCategoryTextView);
		mNewestTransactionDetailButton = (Button) view.findViewById(R.id.newestTransactionDetailButton);
		mCurrentBalanceLinearLayout = (LinearLayout) view.findViewById(R.id.currentBalanceLinearLayout);
		mFutureBalanceLinearLayout = (LinearLayout) view.findViewById(R.id.futureBalanceLinearLayout);
		mNewestTransactionLinearLayout = (LinearLayout) view.findViewById(R.id.newestTransactionLinearLayout);
		mBottomLinearLayout = (LinearLayout) view.findViewById(R.id.bottomLinearLayout);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		// loadBudgetData returns false after asking the host to go back when no budget matches, so
		// nothing below runs on a null mBudget.
		if (loadBudgetData()) {
			getActivity().setTitle(getString(R.string.budget));
			BigDecimal initialBalance;
			// A zero of any scale, such as 0.00, is replaced by BigDecimal.ZERO (scale 0) before
			// formatting; other values are formatted as stored.
			if (mBudget.getInitialBalance().signum() == 0) {
				initialBalance = BigDecimal.ZERO;
			} else {
				initialBalance = mBudget.getInitialBalance();
			}
			String initialBalanceString = BudgetCurrency.getFormattedCurrencyValue(initialBalance, mBudget.getCurrency(), mBudget.getTrailingZeroes());
			mBudgetTitleTextView.setText(mBudget.getName());
			if (mBudget.getDescription() != null && !mBudget.getDescription().isEmpty()) {
				mBudgetDescriptionTextView.setVisibility(View.VISIBLE);
				mBudgetDescriptionTextView.setText(mBudget.getDescription());
			} else {
				mBudgetDescriptionTextView.setVisibility(View.GONE);
			}
			mBudgetInitialBalanceTextView.setText(initialBalanceString);
			String currency;
			// The stored currency "default", in any letter case, is shown as the localized
			// default-currency label rather than as the raw word.
			if ("default".equalsIgnoreCase(mBudget.getCurrency())) {
				currency = getString(R.string.default_currency);
			} else {
				currency = mBudget.getCurrency();
			}
			mBudgetCurrencyTextView.setText(currency);
			// Trailing zeroes are stored as an int flag; only 1 reads as yes, and any other value
			// reads as no.
			mBudgetTrailingZeroesTextView.setText(mBudget.getTrailingZeroes() == 1 ? getString(R.string.yes) : getString(R.string.no));
			// Balances and the newest transaction are not filled here; they appear when the
			// started task delivers its result.
			refreshBudgetData();
		}
	}

	/**
	 * Moves the host's shared ad view into the bottom layout when an ad has loaded and the
	 * "soundswitcher" preference is false (its default). Otherwise the bottom area is collapsed.
	 */
	private void showAd() {
		Log.d(TAG, "showAd()");
		boolean devVersion = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("soundswitcher", false);
		if (!devVersion && callbackActivity.getAdView() != null && callbackActivity.isAdLoaded()) {
			// Clears the layout first so that repeated calls from onResume, adLoaded and
			// configuration changes do not add the same view twice.
			hideAd();
			mBottomLinearLayout.addView(callbackActivity.getAdView());
			mBottomLinearLayout.setVisibility(View.VISIBLE);
		} else {
			mBottomLinearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes views only when the host has an ad view and the layout holds children; on an empty
	 * layout it does nothing.
	 */
	private void hideAd() {
		Log.d(TAG, "hideAd()");
		if (callbackActivity.getAdView() != null && mBottomLinearLayout.getChildCount() > 0) {
			mBottomLinearLayout.removeAllViews();
		}
	}

	@Override
	public void adLoaded() {
		Log.d(TAG, "adLoaded()");
		showAd();
	}

	/**
	 * Prekresli informacie o najnovsej transakcii v budget-e.
	 */
	private void refreshNewestTransaction() {
		Log.d(TAG, "refreshNewestTransaction()");

		String date;
		String amount;
		String category;

		// With no transaction, only the date row shows the none label. Amount, category and the
		// detail button are hidden, so the dashes are set but not seen.
		if (mNewestTransactionElement == null) {
			date = getString(R.string.none);
			amount = "-";
			category = "-";
			mNewestTransactionDetailButton.setVisibility(View.GONE);
			mNewestTransactionAmountTextView.setVisibility(View.GONE);
			mNewestTransactionCategoryTextView.setVisibility(View.GONE);
		} else {
			long newestTransactionTimestamp = 0;
			// A recurrent transaction is dated by its end date, a one-off transaction by its
			// single date.
			if (mNewestTransactionElement.isRecurrent()) {
				newestTransactionTimestamp = mNewestTransactionElement.getDateEnd();
			} else {
				newestTransactionTimestamp = mNewestTransactionElement.getDate();
			}
			Log.d(TAG, "budget newest transaction newestTransactionTimestamp=" + CommonUtils.formatDate(getActivity(), newestTransactionTimestamp));
			date = CommonUtils.formatDate(getActivity(), newestTransactionTimestamp);
			// Income gets the income colour and frame; every other type gets the expense ones.
			if (TransactionElement.ETransactionType.INCOME.getType() == mNewestTransactionElement.getType()) {
				mNewestTransactionAmountTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
				mNewestTransactionCategoryTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
				mNewestTransactionCategoryTextView.setBackgroundResource(R.drawable.income_transaction_frame);
			} else {
				mNewestTransactionAmountTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
				mNewestTransactionCategoryTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
				mNewestTransactionCategoryTextView.setBackgroundResource(R.drawable.expense_transaction_frame);
			}
			// The amount is formatted with the currency and trailing-zero setting of the
			// transaction's own budget, looked up again by its budget id, not with mBudget.
			BudgetElement budgetElement = BudgetElement.getBudget(getActivity(), mNewestTransactionElement.getBudgetId());
			amount = BudgetCurrency.getFormattedCurrencyValue(mNewestTransactionElement.getValue(), budgetElement.getCurrency(), budgetElement.getTrailingZeroes());

			CategoryElement categoryElement = CategoryElement.getCategory(getActivity(), mNewestTransactionElement.getCategoryId());
			category = categoryElement.getName();
			mNewestTransactionDetailButton.setVisibility(View.VISIBLE);
			// The listener is attached only in this branch; onNewestTransactionDetailClicked
			// dereferences mNewestTransactionElement.
			mNewestTransactionDetailButton.setOnClickListener(this);
		}

		mNewestTransactionDateTextView.setText(date);
		mNewestTransactionAmountTextView.setText(amount);
		mNewestTransactionCategoryTextView.setText(category);
		// The whole block becomes visible here, after refreshBudgetData had hidden it.
		mNewestTransactionLinearLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		// Detaching and re-adding puts the ad view back into this layout after the configuration
		// change.
		hideAd();
		showAd();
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
		// Cancelling here keeps a running fetch from updating views that are being torn down; a
		// cancelled AsyncTask gets onCancelled instead of onPostExecute.
		callbackActivity.unregisterAdLoadedListener(this);
		cancelAllTasks();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu()");

		// Pridavame menu polozky z XML suboru.
		inflater.inflate(R.menu.budget_detail, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu()");
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// True marks the two budget actions as handled; any other item returns what the superclass
		// returns.
		boolean baseReturn = true;

		switch (item.getItemId()) {
		case R.id.action_budget_detail_delete:
			Log.d(TAG, "action budget detail delete");
			// Both actions only hand the budget id to the host, which opens the matching screen.
			callbackActivity.showBudgetDelete(this, mBudgetId);
			break;
		case R.id.action_budget_detail_edit:
			Log.d(TAG, "action budget detail edit");
			callbackActivity.showBudgetEdit(this, mBudgetId);
			break;
		default:
			baseReturn = super.onOptionsItemSelected(item);
			break;
		}

		return baseReturn;
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
		// The ad view is removed on pause and added back in onResume through showAd.
		hideAd();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		GATracker.trackScreen(TrackedScreen.BUDGET_DETAIL);
		showAd();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// Pairs with the savedInstanceState branch in onCreate.
		outState.putLong(KEY_BUDGET_ID, mBudgetId);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		Log.d(TAG, "onViewStateRestored() savedInstanceState=" + savedInstanceState);
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Only the newest-transaction detail button is handled; other clicks are ignored.
		if (v.getId() == mNewestTransactionDetailButton.getId()) {
			onNewestTransactionDetailClicked();
		}
	}

	private void onNewestTransactionDetailClicked() {
		Log.d(TAG, "onNewestTransactionDetailClicked()");
		// The id and the recurrent flag together identify the transaction for the host.
		callbackActivity.showTransactionDetail(this, mNewestTransactionElement.getId(), mNewestTransactionElement.isRecurrent());
	}

	/**
	 * Loads mBudget and the newest transaction across all categories. Returns false, after asking
	 * the host to go back, when no budget has mBudgetId.
	 */
	private boolean loadBudgetData() {
		Log.d(TAG, "loadBudgetData()");

		mBudget = BudgetElement.getBudget(getActivity(), mBudgetId);
		if (mBudget == null) {
			callbackActivity.goBack(this);
			return false;
		}

		// Nacitaj posledny (najnovsi) transaction v budget-e
		mNewestTransactionElement = TransactionElement.getNewestTransaction(getActivity(), mBudgetId, StatisticalData.ALL_CATEGORIES);

		return true;
	}

	private void refreshBudgetData() {
		Log.d(TAG, "refreshBudgetData()");

		// All result sections and the spinner are hidden first. onPreExecute then shows the
		// spinner, and onPostExecute reveals the sections its result fills.
		mCurrentBalanceLinearLayout.setVisibility(View.GONE);
		mFutureBalanceLinearLayout.setVisibility(View.GONE);
		mNewestTransactionLinearLayout.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);

		// Cancels any earlier fetch so only one task writes to these views.
		cancelAllTasks();

		// The budget is read again here rather than taken from mBudget. Its initial balance,
		// currency and trailing-zero value are copied into the task.
		BudgetElement selectedBudget = BudgetElement.getBudget(getActivity(), mBudgetId);

		// A new StatisticalData per task means interrupting it affects only this task's
		// computation.
		StatisticalData stats = new StatisticalData();
		mStatsDataFetchTask = new StatsDataFetch(getActivity(), stats, mBudgetId, selectedBudget.getInitialBalance(), selectedBudget.getCurrency(), selectedBudget.getTrailingZeroes());
		Log.d(TAG, "mStatsDataFetchTask executing");
		mStatsDataFetchTask.execute();
	}

	private void cancelAllTasks() {
		Log.d(TAG, "cancelAllTasks()");
		cancelStatsDataFetchTask();
	}

	/**
	 * Cancelling uses two signals. cancel(true) sets isCancelled, which doInBackground checks
	 * between queries, and setShouldInterrupt asks the running StatisticalData computation to
	 * stop. A task that has already finished is simply dropped, and the spinner is hidden in every
	 * case.
	 */
	private void cancelStatsDataFetchTask() {
		Log.d(TAG, "cancelStatsDataFetchTask()");
		if (mStatsDataFetchTask != null) {
			if (mStatsDataFetchTask.getStatus() != AsyncTask.Status.FINISHED) {
				Log.d(TAG, "mStatsDataFetchTask cancel request");
				// request na stop v ramci vlastnej bkg triedy
				mStatsDataFetchTask.cancel(true);

				// referencia na vnutornu kalkulacnu triedu => zastav jej vypocet
				mStatsDataFetchTask.getStats().setShouldInterrupt(true);
			}
			mStatsDataFetchTask = null;
		}
		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Runs the balance queries off the UI thread. Returns both balances in a map under
	 * KEY_CURRENT_BALANCE and KEY_FUTURE_BALANCE, or null when cancelled partway.
	 */
	private class StatsDataFetch extends AsyncTask<Void, Void, HashMap<String, BigDecimal>> {

		private static final String KEY_CURRENT_BALANCE = "KEY_CURRENT_BALANCE";
		private static final String KEY_FUTURE_BALANCE = "KEY_FUTURE_BALANCE";
		/**
		 * Activity context passed by refreshBudgetData, used for the database queries.
		 */
		private Context context;
		private StatisticalData stats;
		private long budgetId;
		/**
		 * Budget values captured when the task is built; onPostExecute formats with these, not
		 * with mBudget.
		 */
		private BigDecimal budgetInitialBalance;
		private String budgetCurrency;
		private int budgetTrailingZeroes;
		private static final String TAG = "StatsDataFetch";

		/**
		 * Konstruktor pre fetch statistickych udajov o budgete.
		 * 
		 * @param context
		 *            context app-ky
		 * @param stats
		 *            triedaStatisticalData
		 * @param budgetId
		 *            ID budget-u
		 * @param budgetInitialBalance
		 *            inicialny balance budget-u
		 * @param budgetCurrency
		 *            mena budget-u
		 * @param budgetTrailingZeroes
		 *            hodnota trailing zeroes
		 */
		public StatsDataFetch(Context context, StatisticalData stats, long budgetId, BigDecimal budgetInitialBalance, String budgetCurrency, int budgetTrailingZeroes) {
			super();
			this.context = context;
			this.stats = stats;
			this.budgetId = budgetId;
			this.budgetInitialBalance = budgetInitialBalance;
			this.budgetCurrency = budgetCurrency;
			this.budgetTrailingZeroes = budgetTrailingZeroes;
		}

		/**
		 * Exposes stats so cancelStatsDataFetchTask can interrupt its computation.
		 */
		public StatisticalData getStats() {
			return stats;
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute()");
			super.onPreExecute();
			// Runs on the UI thread when execute is called, after refreshBudgetData has hidden the
			// spinner.
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected HashMap<String, BigDecimal> doInBackground(Void... voids) {
			Log.d(TAG, "doInBackground()");

			HashMap<String, BigDecimal> ret = null;

			// Moves the calendar to the last millisecond of today in the default time zone, for
			// example 23:59:59.999, so transactions dated today count toward the current balance.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
			cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));

			// zostatok do konca dnesneho dna, budget & recurring

			BigDecimal budgetBalance = stats.countBudgetWithID(context, budgetId, TransactionElement.ETransactionType.INCOME.getType(), StatisticalData.ALL_TIME_TIMESTAMP, cal.getTimeInMillis());
			// isCancelled is checked after every query, so a cancelled task returns null without
			// starting the next query.
			if (isCancelled()) {
				return null;
			}
			budgetBalance = budgetBalance.subtract(stats.countBudgetWithID(context, budgetId, TransactionElement.ETransactionType.EXPENSE.getType(), StatisticalData.ALL_TIME_TIMESTAMP, cal.getTimeInMillis()));
			if (isCancelled()) {
				return null;
			}

			BigDecimal recurringBudgetBalance = stats.countRecurringBudgetWithID(context, budgetId, TransactionElement.ETransactionType.INCOME.getType(), StatisticalData.ALL_TIME_TIMESTAMP, cal.getTimeInMillis());
			if (isCancelled()) {
				return null;
			}
			recurringBudgetBalance = recurringBudgetBalance.subtract(stats.countRecurringBudgetWithID(context, budgetId, TransactionElement.ETransactionType.EXPENSE.getType(), StatisticalData.ALL_TIME_TIMESTAMP,
					cal.getTimeInMillis()));
			if (isCancelled()) {
				return null;
			}

			// Current balance is one-off (income − expense) plus recurring (income − expense) plus
			// the initial balance, all up to the end of today. For example, 500 − 120 + 0 − 30 +
			// 100 = 450.
			BigDecimal currentBalance = budgetBalance.add(recurringBudgetBalance);
			currentBalance = currentBalance.add(budgetInitialBalance);

			// zisti buduci zostatok bez ohladu na datum a kumuluj budget & recurring
			budgetBalance = stats.countBudgetWithID(context, budgetId, TransactionElement.ETransactionType.INCOME.getType(), StatisticalData.ALL_TIME_TIMESTAMP, StatisticalData.ALL_TIME_TIMESTAMP);
			if (isCancelled()) {
				return null;
			}
			budgetBalance = budgetBalance.subtract(stats.countBudgetWithID(context, budgetId, TransactionElement.ETransactionType.EXPENSE.getType(), StatisticalData.ALL_TIME_TIMESTAMP, StatisticalData.ALL_TIME_TIMESTAMP));
			if (isCancelled()) {
				return null;
			}

			recurringBudgetBalance = stats.countRecurringBudgetWithID(context, budgetId, TransactionElement.ETransactionType.INCOME.getType(), StatisticalData.ALL_TIME_TIMESTAMP, StatisticalData.ALL_TIME_TIMESTAMP);
			if (isCancelled()) {
				return null;
			}
			recurringBudgetBalance = recurringBudgetBalance.subtract(stats.countRecurringBudgetWithID(context, budgetId, TransactionElement.ETransactionType.EXPENSE.getType(), StatisticalData.ALL_TIME_TIMESTAMP, StatisticalData.ALL_TIME_TIMESTAMP));
			if (isCancelled()) {
				return null;
			}

			Log.d(TAG, "future budget balance: " + budgetBalance + ", recurring budget balance: " + recurringBudgetBalance);

			// The initial balance is added the same way, so the two balances differ only by their
			// transaction sums.
			BigDecimal futureBalance = budgetBalance.add(recurringBudgetBalance);
			futureBalance = futureBalance.add(budgetInitialBalance);

			ret = new HashMap<String, BigDecimal>();
			ret.put(KEY_CURRENT_BALANCE, currentBalance);
			ret.put(KEY_FUTURE_BALANCE, futureBalance);

			return ret;
		}

		@Override
		protected void onPostExecute(HashMap<String, BigDecimal> map) {
			Log.d(TAG, "onPostExecute()");
			super.onPostExecute(map);
			// A null map leaves the balance and newest-transaction sections hidden; only the
			// spinner is turned off.
			if (map == null) {
				mProgressBar.setVisibility(View.GONE);
				Log.d(TAG, "finished (value 0)");
			} else {

				// set informacie o aktualnom a buducom zostatku
				BigDecimal currentBalance = map.get(KEY_CURRENT_BALANCE);
				BigDecimal futureBalance = map.get(KEY_FUTURE_BALANCE);

				// Zero counts as non-negative and gets the income colour.
				if (currentBalance.signum() >= 0) {
					mCurrentBalanceTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
				} else {
					mCurrentBalanceTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
				}
				mCurrentBalanceTextView.setText(BudgetCurrency.getFormattedCurrencyValue(currentBalance, budgetCurrency, budgetTrailingZeroes));

				Log.d(TAG, "current balance: " + currentBalance + ", future balance: " + futureBalance);

				mProgressBar.setVisibility(View.GONE);
				mCurrentBalanceLinearLayout.setVisibility(View.VISIBLE);

				// nastav buduci zostatok iba vtedy, ak sa lisi od aktualneho
				if (!currentBalance.equals(futureBalance)) {
					if (futureBalance.signum() >= 0) {
						mFutureBalanceTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
					} else {
						mFutureBalanceTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
					}
					mFutureBalanceTextView.setText(BudgetCurrency.getFormattedCurrencyValue(futureBalance, budgetCurrency, budgetTrailingZeroes));

					mFutureBalanceLinearLayout.setVisibility(View.VISIBLE);
				}

				// nastav informacie o poslednom existujucom transaction-e
				refreshNewestTransaction();
			}
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "onCancelled()");
			super.onCancelled();
		}
	}
}
