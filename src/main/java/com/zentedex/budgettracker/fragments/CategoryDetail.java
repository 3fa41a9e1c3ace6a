/*
 * Shows one category, chosen by the id passed in the arguments or restored from saved state,
 * together with its newest transaction and an ad banner at the bottom. onCreate fixes the id,
 * onCreateView binds the views and registers for ad-loaded notices, and onActivityCreated loads
 * the category and its newest transaction before filling the views. If the category is not found,
 * the host is asked to go back and the views stay unfilled. The banner view belongs to the hosting
 * activity: it is added to this fragment's bottom layout on resume, on ad load and on
 * configuration change, and removed on pause. Menu actions and the detail button hand navigation
 * to the host through ICommonFragmentCallback.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.content.res.Configuration;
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
import android.widget.TextView;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.fragments.util.ColorProvider;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.BudgetCurrency;
import com.zentedex.budgettracker.util.CommonUtils;
import com.zentedex.budgettracker.util.Log;

/** Displays category */
public class CategoryDetail extends Fragment implements
	View.OnClickListener, IAdLoadedListener {
	// BEGIN - Constants
	public static final String TAG = "CategoryDetail";
	/**
	 * Key under which the category id is read from the arguments and written to saved state, so
	 * both sources must use it.
	 */
	public static final String KEY_CATEGORY_ID = "KEY_CATEGORY_ID";
	// END - Constants
	// BEGIN - Members
	/** callback for communication with the hosting activity */
	private ICommonFragmentCallback callbackActivity;
	/** category's id */
	private long mCategoryId;
	/** category element */
	private CategoryElement mCategory;
	// BEGIN - UI members
	/** category's name */
	private TextView mCategoryTitleTextView;
	/** category's type */
	private TextView mCategoryTypeTextView;
	/** category's newest transaction date */
	private TextView mNewestTransactionDateTextView;
	/** category's newest transaction amount */
	private TextView mNewestTransactionAmountTextView;
	/** category's newest transaction budget */
	private TextView mNewestTransactionBudgetTextView;
	/** category's newest transaction details button */
	private Button mNewestTransactionDetailButton;
	/** category's newest transaction details layout */
	private LinearLayout mNewestTransactionLinearLayout;
	/**
	 * Container at the bottom of the layout that holds the host's ad view while it is shown;
	 * hidden otherwise.
	 */
	private LinearLayout mBottomLinearLayout;
	// END - UI members
	// END - Members
	// BEGIN - Data members
	private TransactionElement mNewestTransactionElement;
	// END - Data members

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// On first creation the id comes from the arguments; after recreation it comes from the
		// bundle written in onSaveInstanceState.
		if (savedInstanceState == null) {
			Bundle bundle = getArguments();
			mCategoryId = bundle.getLong(KEY_CATEGORY_ID);
		} else {
			mCategoryId = savedInstanceState.getLong(KEY_CATEGORY_ID);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);
		// The host must implement ICommonFragmentCallback, or this cast throws ClassCastException
		// at attach time.
		this.callbackActivity = (ICommonFragmentCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_category_detail, container, false);
		// Paired with the unregister call in onDestroyView, so adLoaded only arrives while the
		// bound views exist.
		callbackActivity.registerAdLoadedListener(this);
		// init layout view
		this.mCategoryTitleTextView = (TextView) view.findViewById(R.id.titleTextView);
		this.mCategoryTypeTextView = (TextView) view.findViewById(R.id.typeTextView);
		this.mNewestTransactionDateTextView = (TextView) view.findViewById(R.id.newestTransactionDateTextView);
		this.mNewestTransactionAmountTextView = (TextView) view.findViewById(R.id.newestTransactionAmountTextView);
		this.mNewestTransactionBudgetTextView = (TextView) view.findViewById(R.id.newestTransactionBudgetTextView);
		this.mNewestTransactionDetailButton = (Button) view.findViewById(R.id.newestTransactionDetailButton);
		this.mNewestTransactionLinearLayout = (LinearLayout) view.findViewById(R.id.newestTransactionLinearLayout);
		this.mBottomLinearLayout = (LinearLayout) view.findViewById(R.id.bottomLinearLayout);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		// init layout view - BEGIN
		if (loadCategoryData()) {
			// init category type text view text
			String categoryTypeText = null;
			// The stored type is an int compared against the enum codes; a value matching neither
			// leaves the type text null and its color unchanged.
			if (CategoryElement.ECategoryType.EXPENSE.getType() == this.mCategory.getType()) {
				categoryTypeText = getString(R.string.expense);
				this.mCategoryTypeTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
			} else if (CategoryElement.ECategoryType.INCOME.getType() == this.mCategory.getType()) {
				categoryTypeText = getString(R.string.income);
				this.mCategoryTypeTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
			}
			getActivity().setTitle(getString(R.string.category));
			this.mCategoryTitleTextView.setText(this.mCategory.getName());
			this.mCategoryTypeTextView.setText(categoryTypeText);
			// Must run after loadCategoryData, which sets mNewestTransactionElement that this
			// method reads.
			refreshNewestTransaction();
		}
		// init layout view - END
	}
	
	private void showAd() {
		Log.d(TAG, "showAd()");
		// show admob banner - BEGIN
		boolean suppressAds = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("soundswitcher", false);
		// The bottom layout is hidden when ads are suppressed, the host has no ad view, or the
		// host reports the ad as not yet loaded.
		if (suppressAds || callbackActivity.getAdView() == null
				|| !callbackActivity.isAdLoaded()) {
			this.mBottomLinearLayout.setVisibility(View.GONE);
		} else {
			// Removing any banner already present first means repeated calls, such as from
			// onResume and then adLoaded, do not add the same view a second time; a view that
			// already has a parent cannot be added again.
			hideAd();
			this.mBottomLinearLayout.addView(callbackActivity.getAdView());
			this.mBottomLinearLayout.setVisibility(View.VISIBLE);
		}
		// show admob banner - END
	}
	
	private void hideAd() {
		Log.d(TAG, "hideAd()");
		// Clears the whole bottom layout, only when the host has an ad view and the layout has
		// children.
		if (callbackActivity.getAdView() != null && this.mBottomLinearLayout.getChildCount() > 0) {
			this.mBottomLinearLayout.removeAllViews();
		}
	}

	@Override
	public void adLoaded() {
		Log.d(TAG, "adLoaded()");
		showAd();
	}
	
	/** shows newest transaction to category */
	private void refreshNewestTransaction() {
		Log.d(TAG, "refreshNewestTransaction()");
		// hide newest transaction layout
		this.mNewestTransactionLinearLayout.setVisibility(View.GONE);
		// prepare values - BEGIN
		String newestTransactionDateText = null;
		String newestTransactionAmountText = null;
		String newestTransactionBudgetText = null;
		// With no transaction the date shows the "none" string and the amount, budget and detail
		// button are hidden, so the detail click cannot run with a null element.
		if (this.mNewestTransactionElement == null) {
			newestTransactionDateText = getString(R.string.none);
			newestTransactionAmountText = "-";
			newestTransactionBudgetText = "-";
			this.mNewestTransactionDetailButton.setVisibility(View.GONE);
			this.mNewestTransactionAmountTextView.setVisibility(View.GONE);
			this.mNewestTransactionBudgetTextView.setVisibility(View.GONE);
		} else {
			// in case transaction is recurrent we need to display its end date
			long newestTransactionTimestamp;
			// A recurrent transaction is dated by its end date; any other transaction by its own
			// date.
			if (this.mNewestTransactionElement.isRecurrent()) {
				newestTransactionTimestamp = this.mNewestTransactionElement.getDateEnd();
			} else {
				newestTransactionTimestamp = this.mNewestTransactionElement.getDate();
			}
			Log.d(TAG, "category newest transaction newestTransactionTimestamp="
					+ CommonUtils.formatDate(getActivity(), newestTransactionTimestamp));
			newestTransactionDateText = CommonUtils.formatDate(getActivity(),
					newestTransactionTimestamp);
			// set newest transaction amount and currency - BEGIN
			if (TransactionElement.ETransactionType.INCOME.getType() == this.mNewestTransactionElement.getType()) {
				this.mNewestTransactionAmountTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
			} else {
				this.mNewestTransactionAmountTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
			}
			// The transaction's budget supplies the currency and trailing-zero setting used to
			// format the amount, and the name shown beside it.
			BudgetElement budgetElement = BudgetElement.getBudget(getActivity(), this.mNewestTransactionElement.getBudgetId());
			newestTransactionAmountText = BudgetCurrency.getFormattedCurrencyValue(
					this.mNewestTransactionElement.getValue(),
					budgetElement.getCurrency(), budgetElement.getTrailingZeroes());
			newestTransactionBudgetText = budgetElement.getName();
			// set newest transaction amount and currency - END
			this.mNewestTransactionDetailButton.setVisibility(View.VISIBLE);
			// The click listener is set only on this branch, when there is a transaction to open.
			this.mNewestTransactionDetailButton.setOnClickListener(this);
		}
		// prepare values - END
		// refresh newest transaction date
		this.mNewestTransactionDateTextView.setText(newestTransactionDateText);
		// refresh newest transaction amount
		this.mNewestTransactionAmountTextView.setText(newestTransactionAmountText);
		// refresh newest transaction budget
		this.mNewestTransactionBudgetTextView.setText(newestTransactionBudgetText);
		// show newest transaction layout
		this.mNewestTransactionLinearLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		// Hiding and then showing puts the host's banner back into the new layout state after a
		// configuration change.
		hideAd();
		showAd();
	}
	
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach()");
		super.onDetach();
	}
	
	// BEGIN - Handling Activity Menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu()");
		inflater.inflate(R.menu.category_detail, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu()");
		// allow parent fragment to set the visibility of menu items
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Edit and delete are delegated to the host with this fragment and the category id.
		case R.id.action_category_detail_edit:
			Log.d(TAG, "action category detail edit");
			// show category edit
			callbackActivity.showCategoryEdit(this, mCategoryId);
			break;
		case R.id.action_category_detail_delete:
			Log.d(TAG, "action category detail delete");
			// show category delete
			callbackActivity.showCategoryDelete(this, mCategoryId);
			break;
		default:
			// Items not handled here fall through to the default Fragment handling and its result.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	// END - Handling Activity Menu

	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
		// Takes the host's ad view out of this layout while paused; onResume adds it back through
		// showAd.
		hideAd();
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		// The screen is tracked on every resume, not just the first.
		GATracker.trackScreen(TrackedScreen.CATEGORY_DETAIL);
		showAd();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the registration made in onCreateView.
		callbackActivity.unregisterAdLoadedListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// Persisted so onCreate can restore the id when the fragment is recreated.
		outState.putLong(KEY_CATEGORY_ID, mCategoryId);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		Log.d(TAG, "onViewStateRestored() savedInstanceState=" + savedInstanceState);
		super.onViewStateRestored(savedInstanceState);
	}
	
	/** loads category's data from database */
	private boolean loadCategoryData() {
		Log.d(TAG, "loadCategoryData()");
		boolean result = false;
		// load category values - BEGIN
		this.mCategory = CategoryElement.getCategory(getActivity(), mCategoryId);
		// A missing category sends the host back and returns false, so onActivityCreated skips
		// filling the views.
		if (this.mCategory == null) {
			callbackActivity.goBack(this);
		} else {
			// get category's newest transaction
			this.mNewestTransactionElement = TransactionElement.getNewestTransaction(getActivity(),
					-1L, this.mCategoryId);
			result = true;
		}
		// load category values - END
		return result;
	}

	@Override
	public void onClick(View v) {
		// Only the newest transaction detail button is handled; other clicks are ignored.
		if (v.getId() == this.mNewestTransactionDetailButton.getId()) {
			onNewestTransactionDetailClicked();
		}
		
	}
	
	// BEGIN - On Item Click
	/** displays category's newest transaction details */
	private void onNewestTransactionDetailClicked() {
		Log.d(TAG, "onNewestTransactionDetailClicked()");
		// The transaction id and its recurrence flag are both passed so the host can open the
		// matching detail view.
		callbackActivity.showTransactionDetail(this,
				mNewestTransactionElement.getId(),
				mNewestTransactionElement.isRecurrent());
	}
	// END - On Item Click
}
