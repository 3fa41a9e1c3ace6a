/*
 * Displays one transaction, looked up by its id and a recurrency flag, and lets the user delete or
 * edit it through the host activity. onCreate takes the id and flag from the fragment arguments or
 * the saved state, and onAttach keeps the activity as the ICommonFragmentCallback that every later
 * step uses. onCreateView binds the views and only then registers for ad notifications, so
 * adLoaded always finds mBottomLinearLayout bound. onActivityCreated loads the transaction and
 * fills the views, showing either a single date or the start date, end date and repeat type. The
 * ad view shared by the activity is added in onResume and adLoaded, and removed in onPause.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.elements.TransactionElement.ETransactionRecurrency;
import com.zentedex.budgettracker.elements.TransactionElement.ETransactionType;
import com.zentedex.budgettracker.fragments.TransactionEdit.EEditMode;
import com.zentedex.budgettracker.fragments.util.ColorProvider;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.BudgetCurrency;
import com.zentedex.budgettracker.util.CommonUtils;
import com.zentedex.budgettracker.util.Log;

import java.math.BigDecimal;

public class TransactionDetail extends Fragment implements IAdLoadedListener
{
	/**
	 * Tag used for every log call in this class.
	 */
	public static final String TAG = "TransactionDetail";

	// special parameters
	public static final String KEY_TRANSACTION_ID = "KEY_TRANSACTION_ID";
	/**
	 * These two keys are used in the incoming arguments, the saved state, the edit request bundle
	 * and the edit result intent, so all of them must use the same names.
	 */
	public static final String KEY_TRANSACTION_RECURRENCY = "KEY_TRANSACTION_RECURRENCY";
	// request ID for starting the activity for edit transaction
	private static final int TRANSACTION_EDIT_ID = 0;

	// parameters - saved data
	private long mTransactionId;
	/**
	 * Together with mTransactionId this identifies the transaction to load; it is passed to
	 * TransactionElement.getTransaction, delete and edit.
	 */
	private boolean mTransactionRecurrency;
	/**
	 * Set by loadTransactionData; null means the lookup found nothing and the fragment has asked
	 * to go back.
	 */
	private TransactionElement mTransaction;

	// control elements
	private TextView mAmountTextView;
	/**
	 * Its text colour and frame background depend on whether the transaction is an expense or an
	 * income.
	 */
	private TextView mCategoryTextView;
	private TextView mBudgetTextView;
	private TextView mDescriptionTextView;
	/**
	 * Shows the yes or no string depending on whether the loaded transaction is recurrent.
	 */
	private TextView mRecurrencyTextView;
	// non recurrent transactions elements
	private TextView mDateTextView;
	// recurrent transaction elements
	private TextView mStartDateTextView;
	private TextView mEndDateTextView;
	/**
	 * The start date, end date and repeat type views are filled only for recurrent transactions.
	 */
	private TextView mRepeatTypeTextView;
	// view groups
	private LinearLayout mDateLinearLayout;
	private LinearLayout mStartDateLinearLayout;
	private LinearLayout mEndDateLinearLayout;
	private LinearLayout mRepeatTypeLinearLayout;
	/**
	 * Holds the shared ad view; showAd and hideAd add it and remove it here.
	 */
	private LinearLayout mBottomLinearLayout;

	// callbacks
	private ICommonFragmentCallback callbackActivity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// On first creation the values come from the arguments; after recreation they come from
		// the bundle written by onSaveInstanceState. If a key is missing, Bundle returns 0 for the
		// id and false for the flag.
		if (savedInstanceState == null)
		{
			// set the parameter
			Bundle args = getArguments();
			mTransactionId = args.getLong(KEY_TRANSACTION_ID);
			mTransactionRecurrency = args.getBoolean(KEY_TRANSACTION_RECURRENCY, false);
		} else {
			// get back the parameter
			mTransactionId = savedInstanceState.getLong(KEY_TRANSACTION_ID);
			mTransactionRecurrency = savedInstanceState.getBoolean(KEY_TRANSACTION_RECURRENCY);				
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);

		// check mandatory interface implementation
		callbackActivity = (ICommonFragmentCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView()");

		View rootView = inflater.inflate(R.layout.fragment_transaction_detail,
				container,
				false);

		// Every view field is bound here before onActivityCreated and the ad callbacks use it.
		mAmountTextView = (TextView) rootView.findViewById(R.id.amountTextView);
		mCategoryTextView = (TextView) rootView.findViewById(R.id.categoryTextView);
		mBudgetTextView = (TextView) rootView.findViewById(R.id.budgetTextView);
		mDescriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
		mRecurrencyTextView = (TextView) rootView.findViewById(R.id.recurrencyTextView);
		mDateTextView = (TextView) rootView.findViewById(R.id.dateTextView);
		mStartDateTextView = (TextView) rootView.findViewById(R.id.startDateTextView);
		mEndDateTextView = (TextView) rootView.findViewById(R.id.endDateTextView);
		mRepeatTypeTextView = (TextView) rootView.findViewById(R.id.repeatTypeTextView);
		mDateLinearLayout = (LinearLayout) rootView.findViewById(R.id.dateLinearLayout);
		mStartDateLinearLayout = (LinearLayout) rootView.findViewById(R.id.startDateLinearLayout);
		mEndDateLinearLayout = (LinearLayout) rootView.findViewById(R.id.endDateLinearLayout);
		mRepeatTypeLinearLayout = (LinearLayout) rootView.findViewById(R.id.repeatTypeLinearLayout);
		mBottomLinearLayout = (LinearLayout) rootView.findViewById(R.id.bottomLinearLayout);
		
		// register ad loaded listener to get notified when it's done so we can add its view to
		// the bottom linear layout
		callbackActivity.registerAdLoadedListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		//
		// load the transaction data
		//
		if (loadTransactionData())
		{
			// If the type is neither expense nor income, the title stays empty and the amount and
			// category keep their layout colours.
			String title = "";
			
			// set color according to the transaction type
			if (ETransactionType.EXPENSE.getType() == mTransaction.getType())
			{
				mAmountTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
				mCategoryTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
				mCategoryTextView.setBackgroundResource(R.drawable.expense_transaction_frame);
				title = getString(R.string.expense_transaction);
				
			} else if (ETransactionType.INCOME.getType() == mTransaction.getType()) {
				
				mAmountTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
				mCategoryTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
				mCategoryTextView.setBackgroundResource(R.drawable.income_transaction_frame);
				title = getString(R.string.income_transaction);
			}
			
			// overwrite activity title with transaction type title
			getActivity().setTitle(title);
			
			// check zero value
			BigDecimal transactionValue = mTransaction.getValue();
			// A zero with any scale, for example 0.00 (scale 2), is replaced by BigDecimal.ZERO
			// (scale 0) before it is formatted.
			if (transactionValue.signum() == 0)
			{
				transactionValue = BigDecimal.ZERO;
			}

			// get budget currency string
			BudgetElement budget = BudgetElement.getBudget(getActivity(), mTransaction.getBudgetId());
			// The budget is found by the transaction's budget id and supplies the currency and the
			// trailing-zeroes setting used for formatting, and also the name shown below.
			String transactionValueText = BudgetCurrency.getFormattedCurrencyValue(transactionValue, budget.getCurrency(), budget.getTrailingZeroes());
			
			// get the category name
			CategoryElement category = CategoryElement.getCategory(getActivity(), mTransaction.getCategoryId());

			//
			// set the texts
			//
			mAmountTextView.setText(transactionValueText);
			mCategoryTextView.setText(category.getName());

			// description
			if (mTransaction.getDescription() != null &&
				!mTransaction.getDescription().isEmpty())
			{
				// The description row is shown only for a non-null, non-empty description;
				// otherwise it is removed from the layout.
				mDescriptionTextView.setVisibility(View.VISIBLE);
				mDescriptionTextView.setText(mTransaction.getDescription());
			} else {
				mDescriptionTextView.setVisibility(View.GONE);
			}

			// budget
			mBudgetTextView.setText(budget.getName());

			// recurrency
			mRecurrencyTextView.setText(mTransaction.isRecurrent() ?
					getString(R.string.yes) : getString(R.string.no));

			//
			// show the date data according to the recurrency
			//
			if (mTransaction.isRecurrent())
			{
				// show recurrent data
				mDateLinearLayout.setVisibility(View.GONE);
				mStartDateLinearLayout.setVisibility(View.VISIBLE);
				mEndDateLinearLayout.setVisibility(View.VISIBLE);
				mRepeatTypeLinearLayout.setVisibility(View.VISIBLE);

				// fill view elements
				mStartDateTextView.setText(CommonUtils.formatDate(getActivity(), mTransaction.getDateStart()));
				mEndDateTextView.setText(CommonUtils.formatDate(getActivity(), mTransaction.getDateEnd()));
				mRepeatTypeTextView.setText(ETransactionRecurrency.getTitle(getActivity(), mTransaction.getRepeatType()));
			} else {
				// show non recurrent data
				mDateLinearLayout.setVisibility(View.VISIBLE);
				mStartDateLinearLayout.setVisibility(View.GONE);
				mEndDateLinearLayout.setVisibility(View.GONE);
				mRepeatTypeLinearLayout.setVisibility(View.GONE);

				// fill view element
				mDateTextView.setText(CommonUtils.formatDate(getActivity(), mTransaction.getDate()));
			}
		}
	}
	
	/**
	 * Adds ad to the layout view (or removes it if ads are disabled)
	 */
	private void showAd()
	{
		Log.d(TAG, "showAd()");
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The ad is added only when the "soundswitcher" preference is false (false if absent), the
		// activity has an ad view, and that ad has finished loading. In every other case the
		// bottom layout is hidden, but any child views stay in it.
		if (!preferences.getBoolean("soundswitcher", false) &&       //< is ads not disabled?
			callbackActivity.getAdView() != null && callbackActivity.isAdLoaded())
		{
			// clear if already set
			hideAd();
			
			// show ad
			mBottomLinearLayout.addView(callbackActivity.getAdView());
			// hideAd has just emptied the layout, so the ad view appears in it only once.
			mBottomLinearLayout.setVisibility(View.VISIBLE);
		} else {
			// remove ad
			mBottomLinearLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Removes ad from the layout view if necessary
	 */
	private void hideAd()
	{
		Log.d(TAG, "hideAd()");
		
		// Removes every child of the bottom layout, not only the ad view, and leaves its
		// visibility unchanged.
		if (callbackActivity.getAdView() != null &&     //< is ad view ready
			mBottomLinearLayout.getChildCount() > 0)    //< do we have something added as ad view
		{
			mBottomLinearLayout.removeAllViews();
		}
	}

	//
	// IAdLoadedListener implementation
	//
	@Override
	public void adLoaded() 
	{
		// May be called at any time after registration in onCreateView, including before onResume.
		Log.d(TAG, "adLoaded()");
		
		// show the ad now that it got loaded
		showAd();
	}

	//
	// orientation handling
	//
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);

		// remove ad and add it back for the new configuration
		hideAd();
		// showAd clears the layout again before it adds the ad, so calling hideAd first matters
		// only for the branch where showAd just hides the layout.
		showAd();
	}

	@Override
	public void onDetach()
	{
		Log.d(TAG, "onDetach()");
		super.onDetach();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// the listener is bound to the view life cycle
		callbackActivity.unregisterAdLoadedListener(this);
	}

	// Store UI state to the savedInstanceState.
	// This bundle will be passed to onCreate on next call.
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		
		// save values
		outState.putLong(KEY_TRANSACTION_ID, mTransactionId);
		// Read back by onCreate when the fragment is recreated; this includes any id and flag
		// changed by onActivityResult.
		outState.putBoolean(KEY_TRANSACTION_RECURRENCY, mTransactionRecurrency);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) 
	{
		Log.d(TAG, "onViewStateRestored() savedInstanceState="+savedInstanceState);
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
		Log.d(TAG, "onCreateOptionsMenu()");
		
        inflater.inflate(R.menu.transaction_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
    public void onPrepareOptionsMenu(Menu menu)
    {
		Log.d(TAG, "onPrepareOptionsMenu()");
		super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Delete is handed to the activity together with the current id and flag; the fragment
		// does not delete anything itself.
		if (item.getItemId() == R.id.action_transaction_detail_delete)
		{
			Log.d(TAG, "action transaction detail delete");

			callbackActivity.showTransactionDelete(this, mTransactionId, mTransactionRecurrency);

			return true;
		}
		if (item.getItemId() == R.id.action_transaction_detail_edit)
		{
			Log.d(TAG, "action transaction detail edit");

			// set edit mode arguments
			Bundle args = new Bundle();
			// The edit screen gets EDIT mode, the same id and flag keys, and TRANSACTION_EDIT_ID,
			// which the result must return as its request code.
			args.putString("KEY_EDIT_MODE", EEditMode.EDIT.name());
			args.putBoolean(KEY_TRANSACTION_RECURRENCY, mTransactionRecurrency);
			args.putLong(KEY_TRANSACTION_ID, mTransactionId);
			args.putInt("KEY_TRANSACTION_REQUEST_ID", TRANSACTION_EDIT_ID);
			
			callbackActivity.showTransactionEdit(this, args, mTransactionId, mTransactionRecurrency);
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		Log.d(TAG, "onPause()");
		super.onPause();

		// make sure the layout is clean
		hideAd();
	}

	@Override
	public void onResume()
	{
		Log.d(TAG, "onResume()");
		super.onResume();

		GATracker.trackScreen(TrackedScreen.TRANSACTION_DETAIL);

		// show ad
		showAd();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult() requestCode="+requestCode+" resultCode="+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		// check request ID, result code and data
		if (resultCode == Activity.RESULT_OK &&
			requestCode == TRANSACTION_EDIT_ID && 
			data != null &&
			data.hasExtra(KEY_TRANSACTION_ID) &&
			data.hasExtra(KEY_TRANSACTION_RECURRENCY))
		{
			// read and set new data
			mTransactionId = data.getLongExtra(KEY_TRANSACTION_ID, -1);
			// Only the fields are updated here; onSaveInstanceState and later menu actions use the
			// new values.
			mTransactionRecurrency = data.getBooleanExtra(KEY_TRANSACTION_RECURRENCY, false);
			
			Log.d(TAG, "displayed newly created transaction (id="	+mTransactionId+
					" recurrency="+(mTransactionRecurrency?"true":"false")+")");
		}
	}
		
	//
	// DATA HANDLING
	//

	private boolean loadTransactionData()
	{
		// Uses the current mTransactionId and mTransactionRecurrency, so it must run after
		// onCreate has set them.
		Log.d(TAG, "loadTransactionData()");

		// load data
		mTransaction = TransactionElement.getTransaction(getActivity(), mTransactionId, mTransactionRecurrency);

		// check data
		if (mTransaction == null)
		{
			// go back, removing the current transaction detail fragment
			callbackActivity.goBack(this);
			// Returning false tells onActivityCreated to skip filling the views, since
			// mTransaction is null.
			return false;
		}

		return true;
	}

}
