/*
 * Runs a form screen that creates or edits one budget transaction, either a single-date entry or a
 * recurring one with start date, end date and repeat type. onCreate loads the form state into
 * fields from the arguments or from a saved bundle, and onCreateView puts a done/cancel bar in the
 * action bar and finds the widgets. onActivityCreated then fills the spinners, loads the stored
 * transaction once in edit mode and wires the listeners. The fields are what the widgets are
 * refreshed from and what onSaveInstanceState writes back. Date pickers and category creation
 * report back through onActivityResult, keyed by request code, and Done runs checkTransaction,
 * then saveTransaction, then asks the host activity to go back.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.elements.CategoryElement.ECategoryType;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.elements.TransactionElement.ETransactionRecurrency;
import com.zentedex.budgettracker.elements.TransactionElement.ETransactionType;
import com.zentedex.budgettracker.navigation.SpinnerItem;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.CommonUtils;
import com.zentedex.budgettracker.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Handles every button click in one onClick that dispatches on view id. It is registered with the
 * host as a back-press listener only while its view exists, and its backPressed callback just
 * logs.
 */
public class TransactionEdit extends Fragment implements IBackPressListener, OnClickListener {

	public static final String TAG = "TransactionEdit";
	public static final String KEY_TRANSACTION_REQUEST_ID = "KEY_TRANSACTION_REQUEST_ID";
	public static final String KEY_TRANSACTION_ID = "KEY_TRANSACTION_ID";
	/**
	 * Holds the current state of the recurring checkbox, which the user may change while editing.
	 */
	public static final String KEY_TRANSACTION_RECURRENCY = "KEY_TRANSACTION_RECURRENCY";	
	/**
	 * Holds whether the stored transaction was recurrent when the screen opened. It is only ever
	 * read from the saved bundle; a new instance seeds it from KEY_TRANSACTION_RECURRENCY.
	 */
	public static final String KEY_ORIGINAL_TRANSACTION_RECURRENCY = "KEY_ORIGINAL_TRANSACTION_RECURRENCY";
	public static final String KEY_TRANSACTION_RECURRENCY_TYPE = "KEY_TRANSACTION_RECURRENCY_TYPE";	
	public static final String KEY_TRANSACTION_TYPE = "KEY_TRANSACTION_TYPE";
	public static final String KEY_TRANSACTION_DATE = "KEY_TRANSACTION_DATE";
	public static final String KEY_TRANSACTION_DATE_START = "KEY_TRANSACTION_DATE_START";
	public static final String KEY_TRANSACTION_DATE_END = "KEY_TRANSACTION_DATE_END";
	public static final String KEY_SELECTED_CATEGORY_ID = "KEY_SELECTED_CATEGORY_ID";
	public static final String KEY_SELECTED_BUDGET_ID = "KEY_SELECTED_BUDGET_ID";
	public static final String KEY_EDIT_MODE = "KEY_EDIT_MODE";
	
	/**
	 * These request codes are set as the target request code on each date picker and passed as
	 * KEY_CATEGORY_REQUEST_ID to category creation, so onActivityResult can tell the returning
	 * results apart.
	 */
	private static final int DATE_PICKER_ID = 0;
	private static final int RECURRENCY_DATE_START_PICKER_ID = 1;
	private static final int RECURRENCY_DATE_END_PICKER_ID = 2;
	private static final int CATEGORY_CREATE_ID = 3;
	
	/**
	 * CREATE inserts a new transaction into mSelectedBudgetId; EDIT loads mTransactionId and
	 * either updates it or replaces it.
	 */
	public static enum EEditMode {CREATE, EDIT};
	private EEditMode mEditMode;	
	/**
	 * Both ids are -1 when the arguments do not supply them.
	 */
	private long mSelectedBudgetId;
	private long mSelectedCategoryId;
	
	private Spinner mTransactionTypeSpinner;	
	private Button mDateButton;
	private EditText mAmountEditText;
	private Spinner mCategorySpinner;
	private Button mAddCategoryButton;	
	private EditText mDescriptionEditText;
	private CheckBox mRecurrencyCheckbox;
	private Spinner mRecurrencyRepeatTypeSpinner;
	private Button mRecurrencyDateStartButton;
	private Button mRecurrencyDateEndButton;
	private TextView mRecurrencySpinnerTextView;
	private TextView mRecurrencyDateStartTextView;
	private TextView mRecurrencyDateEndTextView;	
	
	/**
	 * Set in onAttach by casting the activity, so a host that does not implement
	 * ICommonFragmentCallback fails there with a ClassCastException.
	 */
	private ICommonFragmentCallback callbackActivity;	
	/**
	 * Set true in every onCreate and cleared the first time onActivityCreated initialises the
	 * form. When the view is rebuilt on the same instance, for example on return from the back
	 * stack, savedInstanceState is null but this flag is false, so the transaction is not reloaded
	 * over the user's edits.
	 */
	private boolean mFirstTimeInit;
	
	private long mTransactionId;
	/**
	 * Type code compared with ETransactionType.getType(). onActivityCreated also passes it
	 * straight to the type spinner as a position, so it relies on each code equalling its position
	 * in ETransactionType.values().
	 */
	private int mTransactionType;
	/**
	 * All three dates are milliseconds since the epoch; the arguments default them to the current
	 * time.
	 */
	private long mTransactionDate;
	private long mTransactionDateStart;
	private long mTransactionDateEnd;	
	private boolean mTransactionRecurrency;
	private int mTransactionRecurrencyType;
	/**
	 * Selects which kind of record getTransaction and deleteTransaction work on. saveTransaction
	 * compares it with mTransactionRecurrency to choose between an in-place update and a
	 * create-then-delete replacement.
	 */
	private boolean mOriginalTransactionRecurrency;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);	
		
		mFirstTimeInit = true;
		if (savedInstanceState == null) {
			// New instance
			Bundle args = getArguments();
			// Enum.valueOf throws if KEY_EDIT_MODE is absent or is not exactly "CREATE" or "EDIT".
			mEditMode = EEditMode.valueOf(args.getString(KEY_EDIT_MODE)); 
			mTransactionRecurrency = args.getBoolean(KEY_TRANSACTION_RECURRENCY, false);
			// On first creation the caller's recurrency flag describes the stored transaction, so
			// the original and the current flag start equal.
			mOriginalTransactionRecurrency = mTransactionRecurrency;
			mTransactionRecurrencyType = args.getInt(KEY_TRANSACTION_RECURRENCY_TYPE, 0);
			mTransactionId = args.getLong(KEY_TRANSACTION_ID, -1);
			mTransactionType = args.getInt(KEY_TRANSACTION_TYPE, -1);
			mTransactionDate = args.getLong(KEY_TRANSACTION_DATE, Calendar.getInstance().getTimeInMillis());
			mTransactionDateStart = args.getLong(KEY_TRANSACTION_DATE_START, Calendar.getInstance().getTimeInMillis());
			mTransactionDateEnd = args.getLong(KEY_TRANSACTION_DATE_END, Calendar.getInstance().getTimeInMillis());
			mSelectedCategoryId = args.getLong(KEY_SELECTED_CATEGORY_ID, -1);
			mSelectedBudgetId = args.getLong(KEY_SELECTED_BUDGET_ID, -1);			
		} else {
			// Existing instance - restore state
			mEditMode = EEditMode.valueOf(savedInstanceState.getString(KEY_EDIT_MODE)); 
			mTransactionRecurrency = savedInstanceState.getBoolean(KEY_TRANSACTION_RECURRENCY);
			mOriginalTransactionRecurrency = savedInstanceState.getBoolean(KEY_ORIGINAL_TRANSACTION_RECURRENCY);
			mTransactionRecurrencyType = savedInstanceState.getInt(KEY_TRANSACTION_RECURRENCY_TYPE);
			mTransactionId = savedInstanceState.getLong(KEY_TRANSACTION_ID);
			mTransactionType = savedInstanceState.getInt(KEY_TRANSACTION_TYPE);
			mTransactionDate = savedInstanceState.getLong(KEY_TRANSACTION_DATE);
			mTransactionDateStart = savedInstanceState.getLong(KEY_TRANSACTION_DATE_START);
			mTransactionDateEnd = savedInstanceState.getLong(KEY_TRANSACTION_DATE_END);
			mSelectedCategoryId = savedInstanceState.getLong(KEY_SELECTED_CATEGORY_ID);
			mSelectedBudgetId = savedInstanceState.getLong(KEY_SELECTED_BUDGET_ID);
		}		
		
		Log.d(TAG, "onCreate() transaction id=" + mTransactionId + " type=" + mTransactionType + " edit mode=" + mEditMode);		
	}	
	
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");		
		super.onAttach(activity);
		callbackActivity = (ICommonFragmentCallback) activity;		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		
		// Show custom action bar
		showEditBar(inflater);
		
	    // Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_transaction_edit, container, false);
		
		// Paired with the unregister call in onDestroyView, so registration follows the view's
		// lifetime, not the fragment's.
		callbackActivity.registerBackPressListener(this);
		
		// Find views
		mTransactionTypeSpinner = (Spinner) rootView.findViewById(R.id.transactionTypeSpinner);
		mDateButton = (Button) rootView.findViewById(R.id.dateButton);
		mAmountEditText = (EditText) rootView.findViewById(R.id.amountEditText);
		mCategorySpinner = (Spinner) rootView.findViewById(R.id.categorySpinner);
		mAddCategoryButton = (Button) rootView.findViewById(R.id.addCategoryButton);
		mDescriptionEditText = (EditText) rootView.findViewById(R.id.descriptionEditText);
		mRecurrencyCheckbox = (CheckBox) rootView.findViewById(R.id.transactionEditRecurringCheckbox);
		mRecurrencyRepeatTypeSpinner = (Spinner) rootView.findViewById(R.id.transactionEditRecurringSpinner);
		mRecurrencyDateStartButton = (Button) rootView.findViewById(R.id.dateStartButton);
		mRecurrencyDateEndButton = (Button) rootView.findViewById(R.id.dateEndButton);		
		mRecurrencySpinnerTextView = (TextView) rootView.findViewById(R.id.transactionEditRecurringSpinnerLabel);
		mRecurrencyDateStartTextView = (TextView) rootView.findViewById(R.id.transactionEditDateStartButtonLabel);
		mRecurrencyDateEndTextView = (TextView) rootView.findViewById(R.id.transactionEditDateEndButtonLabel);		
		
		return rootView;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		
		// Must run before initRecurrentTransactionForm, which calls setSelection on this spinner
		// and needs its adapter to be set already.
		populateRecurrencyTypeSpinner();
		
		if(EEditMode.CREATE.equals(mEditMode)) {
			// With no matching budget (for example an id of -1), the screen shows a toast and goes
			// back. The early return also skips all listener wiring below.
			BudgetElement budget = BudgetElement.getBudget(getActivity(), mSelectedBudgetId);
			if(budget == null) {
				// No budget found, can't create transaction, display error and return back
				Toast.makeText(getActivity(), getString(R.string.no_budget_selected), Toast.LENGTH_SHORT).show();
				onCancelClicked();
				return;
			}			
			
			String selectedBudgetTitle = budget.getName();					
			String title = null;
			// Picks the title by type code. For an expense in a budget named Home the title is the
			// expense label followed by " (Home)". A code matching neither type leaves the title
			// null.
			if(ETransactionType.EXPENSE.getType() == mTransactionType) {
				title = String.format("%s (%s)", getString(R.string.expense_transaction), selectedBudgetTitle);
			} else if(ETransactionType.INCOME.getType() == mTransactionType) {
				title = String.format("%s (%s)", getString(R.string.income_transaction), selectedBudgetTitle);
			}
			getActivity().setTitle(title);
			
			// True only on a fresh instance and only once, so neither a restore nor a rebuilt view
			// pulls focus or forces the keyboard open again.
			if(savedInstanceState == null && mFirstTimeInit) {
				// First time opening transaction edit, init transaction form
				mFirstTimeInit = false;
				
				// Set amount edit text focus and open keyboard
				mAmountEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, 0);
				imm.showSoftInput(mAmountEditText, InputMethodManager.SHOW_IMPLICIT);
            }
						
        } else if(EEditMode.EDIT.equals(mEditMode)) {
        	// In edit mode the title does not include the budget name.
        	getActivity().setTitle(getString(R.string.edit_transaction));
        	
        	// Loads the stored transaction only on the first fresh view. If the lookup returns
        	// null, the form keeps the values taken from the arguments.
        	if(savedInstanceState == null && mFirstTimeInit) {
				// First time opening transaction edit, init transaction form
				mFirstTimeInit = false;
				
				// Get transaction to edit 
				TransactionElement transaction = TransactionElement.getTransaction(getActivity(), mTransactionId, mOriginalTransactionRecurrency);
				if(transaction != null) {
					// Init
					if(!mOriginalTransactionRecurrency) {
						initNonRecurrentTransactionForm(transaction);
			        } else {
						initRecurrentTransactionForm(transaction);
			        }
				}
        	}        	
        }
		
		// Refreshed after initialisation so the buttons show the dates just loaded or restored.
		// Both recurrency labels are set even while those buttons are hidden.
		refreshDateButtonLabel();
		refreshDateStartButtonLabel();
		refreshDateEndButtonLabel();
		
		mDateButton.setOnClickListener(this);
		mRecurrencyDateStartButton.setOnClickListener(this);
		mRecurrencyDateEndButton.setOnClickListener(this);
		mAddCategoryButton.setOnClickListener(this);
		
		// The type spinner's listener is the only place that calls populateCategorySpinner. Its
		// first call, which Spinner delivers after layout for the position set below, is what
		// fills the category list.
		populateTransactionTypeSpinner();
		mTransactionTypeSpinner.setSelection(mTransactionType);
		
		// Attached after the form is initialised. Each toggle updates the field and then switches
		// which date widgets are visible.
		mRecurrencyCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mTransactionRecurrency = isChecked;
				refreshRecurrencyBlock();
			}
		});		
		// Pushes the field's value onto the checkbox and the widgets. This is how a loaded or
		// restored recurrency state reaches the view.
		refreshRecurrencyBlock();
	}
	
	/**
	 * Shows either the single date button or the start/end buttons with their labels and the
	 * repeat spinner. setChecked with an unchanged value does not notify the checkbox listener, so
	 * the listener calling back into this method does not loop.
	 */
	private void refreshRecurrencyBlock() {
		Log.d(TAG, "refreshRecurrencyBlock()");
		if(mTransactionRecurrency) {
			mRecurrencyCheckbox.setChecked(true);
			
			mDateButton.setVisibility(View.GONE);
			mRecurrencyDateStartButton.setVisibility(View.VISIBLE);
			mRecurrencyDateEndButton.setVisibility(View.VISIBLE);
			mRecurrencyDateStartTextView.setVisibility(View.VISIBLE);
			mRecurrencyDateEndTextView.setVisibility(View.VISIBLE);
			mRecurrencySpinnerTextView.setVisibility(View.VISIBLE);
			mRecurrencyRepeatTypeSpinner.setVisibility(View.VISIBLE);
        } else {
        	mRecurrencyCheckbox.setChecked(false);
        	
        	mDateButton.setVisibility(View.VISIBLE);        	
        	mRecurrencyDateStartButton.setVisibility(View.GONE);
            mRecurrencyDateEndButton.setVisibility(View.GONE);
            mRecurrencyDateStartTextView.setVisibility(View.GONE);
            mRecurrencyDateEndTextView.setVisibility(View.GONE);
            mRecurrencySpinnerTextView.setVisibility(View.GONE);
            mRecurrencyRepeatTypeSpinner.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Copies the stored values into the fields; the type spinner, category spinner and date button
	 * pick them up later in onActivityCreated. stripTrailingZeros plus toPlainString turns a
	 * stored 12.50 into "12.5" and 100.00 into "100", not "1E+2".
	 */
	private void initNonRecurrentTransactionForm(TransactionElement transaction) {
		Log.d(TAG, "initNonRecurrentTransactionForm()");
		// Form type and date
    	mTransactionType = transaction.getType();
    	mTransactionDate = transaction.getDate();
		
    	// Category & budget ID
		mSelectedCategoryId = transaction.getCategoryId();
		mSelectedBudgetId = transaction.getBudgetId();
		
		// Amount & description
		mAmountEditText.setText(transaction.getValue().stripTrailingZeros().toPlainString());
		mDescriptionEditText.setText(transaction.getDescription());
	}
	
	/**
	 * Same as the non-recurrent case but takes start date, end date and repeat type. The repeat
	 * type code is mapped to a spinner position through getPosition, so the spinner and the field
	 * agree.
	 */
	private void initRecurrentTransactionForm(TransactionElement transaction) {
		Log.d(TAG, "initRecurrentTransactionForm()");
		// Form type and recurrency type/date start/date end
		mTransactionType = transaction.getType();
		mTransactionRecurrencyType = transaction.getRepeatType();
		mTransactionDateStart = transaction.getDateStart();
		mTransactionDateEnd = transaction.getDateEnd();
		
		// Category & budget ID
		mSelectedCategoryId = transaction.getCategoryId();
		mSelectedBudgetId = transaction.getBudgetId();
		
		// Amount & description
		mAmountEditText.setText(transaction.getValue().stripTrailingZeros().toPlainString());
		mDescriptionEditText.setText(transaction.getDescription());
		
		// Recurrency type, set original position of recurrent type spinner
		mRecurrencyRepeatTypeSpinner.setSelection(TransactionElement.ETransactionRecurrency.getPosition(mTransactionRecurrencyType));
	}	
	
	/**
	 * setDisplayOptions(options, mask) changes only the flags in the mask. Here SHOW_CUSTOM is
	 * turned on and home, up and title are turned off, leaving the custom done/cancel view filling
	 * the bar.
	 */
	private void showEditBar(LayoutInflater inflater) {		
		View customView = inflater.inflate(R.layout.actionbar_custom_view_done_cancel, null);
		customView.findViewById(R.id.actionbar_done).setOnClickListener(this);
		customView.findViewById(R.id.actionbar_cancel).setOnClickListener(this);
		
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM |
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
        		ActionBar.LayoutParams.MATCH_PARENT));		
	}	
	
	/**
	 * The one-argument setDisplayOptions replaces all flags, so SHOW_CUSTOM is cleared while
	 * title, home and up come back, and the custom view is detached.
	 */
	private void hideEditBar() {
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setCustomView(null);
	}	
	
	private void refreshDateButtonLabel() {
		mDateButton.setText(CommonUtils.formatDateLong(getActivity(), mTransactionDate));
	}
	
	private void refreshDateStartButtonLabel() {
		mRecurrencyDateStartButton.setText(CommonUtils.formatDateLong(getActivity(), mTransactionDateStart));
	}
	
	private void refreshDateEndButtonLabel() {
		mRecurrencyDateEndButton.setText(CommonUtils.formatDateLong(getActivity(), mTransactionDateEnd));
	}	
	
	/**
	 * Spinner positions follow ETransactionRecurrency.values() order, and the listener maps a
	 * position back to its repeat type code. Each selection, including the one reported after
	 * first layout, overwrites mTransactionRecurrencyType.
	 */
	private void populateRecurrencyTypeSpinner() {
		ETransactionRecurrency[] recurrencyTypes = ETransactionRecurrency.values();
		String[] recurrencyTypesString = new String[recurrencyTypes.length];
		
		for(int i = 0; i < recurrencyTypes.length; i++) {
			recurrencyTypesString[i] = getString(recurrencyTypes[i].getTitleResId());
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_spinner_item, recurrencyTypesString);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRecurrencyRepeatTypeSpinner.setAdapter(dataAdapter);
		
		mRecurrencyRepeatTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	ETransactionRecurrency recurrency = ETransactionRecurrency.values()[position];
		    	Log.d(TAG, "Recurrency type spinner selected: " + recurrency.name());	    	
		        mTransactionRecurrencyType = recurrency.getRepeatType();
		    }
		    
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    	// Nothing to do
		    }
		});        
	}
	
	/**
	 * Labels follow ETransactionType.values() order. Any constant other than EXPENSE or INCOME
	 * gets an empty label. Every selection updates mTransactionType and rebuilds the category list
	 * for that type.
	 */
	private void populateTransactionTypeSpinner() {
		ETransactionType[] transactionTypes = ETransactionType.values();
		String[] transactionTypesString = new String[transactionTypes.length]; 
		
		for(int i = 0; i < transactionTypes.length; i++) {
			String typeName = "";
			if(ETransactionType.EXPENSE == transactionTypes[i]) {
				// Expense
				typeName = getString(R.string.expense);												
			} else if(ETransactionType.INCOME == transactionTypes[i]) {
				// Income
				typeName = getString(R.string.income);
			}
			transactionTypesString[i] = typeName;
		}
        
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_spinner_item, transactionTypesString);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTransactionTypeSpinner.setAdapter(dataAdapter);
        
        mTransactionTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	ETransactionType type = ETransactionType.values()[position];
		    	Log.d(TAG, "Transaction type spinner selected: " + type.name());	    	
		        mTransactionType = type.getType();
		        populateCategorySpinner();
		    }
		    
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    	// Nothing to do
		    }
		});        
	}
	
	/**
	 * Rebuilds the category list for the current type and reselects mSelectedCategoryId when
	 * present. When the type code matches neither type, typeToGet stays null and is passed as is.
	 */
	private void populateCategorySpinner() {
		// Get categories for current type
		ECategoryType[] typeToGet = null;		
		if(ETransactionType.EXPENSE.getType() == mTransactionType) {
			typeToGet = new ECategoryType[] {ECategoryType.EXPENSE};
		} else if(ETransactionType.INCOME.getType() == mTransactionType) {
			typeToGet = new ECategoryType[] {ECategoryType.INCOME};
		}		
		CategoryElement categories[] = CategoryElement.getAllCategories(getActivity(), typeToGet);
		
		ArrayList<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
		if(categories != null && categories.length > 0) {
			for(int i = 0; i < categories.length; i++) {
				spinnerItems.add(new SpinnerItem(categories[i].getId(), categories[i].getName()));
			}
		}		
		ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(getActivity(), 
				android.R.layout.simple_spinner_item, spinnerItems);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Compute which position to select
		int selectPosition = 0;
		// Finds the position of the remembered category, falling back to 0. Items with ids 4, 7
		// and 9 and a selected id of 7 give position 1. A selected id of 12 gives position 0, and
		// the listener then changes mSelectedCategoryId to 4.
		for(int i = 0; i < spinnerItems.size(); i++) {
			if(spinnerItems.get(i).getId() == mSelectedCategoryId) {
				selectPosition = i;
				break;
			}
		}
		
		// Set adapter, select & set listener
		mCategorySpinner.setAdapter(dataAdapter);
		mCategorySpinner.setSelection(selectPosition);
		mCategorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	SpinnerItem item = (SpinnerItem) mCategorySpinner.getAdapter().getItem(position);
		        mSelectedCategoryId = item.getId();
		        
		        Log.d(TAG, "mSelectedCategoryId=" + mSelectedCategoryId);
		    }
		    
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    	// Nothing to do
		    }
		});
		
		// An empty list disables the spinner; checkTransaction separately refuses to save when the
		// adapter is empty.
		if(spinnerItems.size() == 0) {
			mCategorySpinner.setEnabled(false);
		} else {
			mCategorySpinner.setEnabled(true);
		}		
	}
	
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach()");
		super.onDetach();
	}	
	
	/**
	 * Undoes what onCreateView set up: restores the normal action bar, unregisters the back-press
	 * listener, clears any back-press block and hides the keyboard for both text fields.
	 */
	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView()");
		super.onDestroyView();
		
		// Correctly handle hide of action bar
		hideEditBar();
		
		callbackActivity.unregisterBackPressListener(this);		
		callbackActivity.setBlockBackPress(false);
		
		// Force keyboard to close
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mAmountEditText.clearFocus();
		imm.hideSoftInputFromWindow(mAmountEditText.getWindowToken(), 0);
		
		mDescriptionEditText.clearFocus();
		imm.hideSoftInputFromWindow(mDescriptionEditText.getWindowToken(), 0);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}	
	
	/**
	 * Reports the screen each time it resumes, so returning to it counts again.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		
		// Track screen
		GATracker.trackScreen(TrackedScreen.TRANSACTION_EDIT);
	}	
	
	/**
	 * Writes every field onCreate restores; adding a field means adding it in both places under
	 * the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");		
		
		super.onSaveInstanceState(outState);
		outState.putString(KEY_EDIT_MODE, mEditMode.name());
		outState.putBoolean(KEY_TRANSACTION_RECURRENCY, mTransactionRecurrency);
		outState.putBoolean(KEY_ORIGINAL_TRANSACTION_RECURRENCY, mOriginalTransactionRecurrency);
		outState.putInt(KEY_TRANSACTION_RECURRENCY_TYPE, mTransactionRecurrencyType);
		outState.putLong(KEY_TRANSACTION_ID, mTransactionId);
		outState.putInt(KEY_TRANSACTION_TYPE, mTransactionType);
		outState.putLong(KEY_TRANSACTION_DATE, mTransactionDate);
		outState.putLong(KEY_TRANSACTION_DATE_START, mTransactionDateStart);
		outState.putLong(KEY_TRANSACTION_DATE_END, mTransactionDateEnd);
		outState.putLong(KEY_SELECTED_CATEGORY_ID, mSelectedCategoryId);
		outState.putLong(KEY_SELECTED_BUDGET_ID, mSelectedBudgetId);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		Log.d(TAG, "onViewStateRestored() savedInstanceState=" + savedInstanceState);
		super.onViewStateRestored(savedInstanceState);
	}
	
	/**
	 * Dispatches on view id. The action bar buttons, the three date buttons and the add-category
	 * button all share this fragment as their listener.
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick() v=" + v.getId());
		
		if(R.id.actionbar_done == v.getId()) {
			onDoneClicked();
		} else if(R.id.actionbar_cancel == v.getId()) { 
			onCancelClicked();
		} else if(R.id.dateButton == v.getId()) { 
			onDateClicked();
		} else if(R.id.dateStartButton == v.getId()) { 
			onRecurrencyDateStartClicked();
		} else if(R.id.dateEndButton == v.getId()) { 
			onRecurrencyDateEndClicked();
		} else if(R.id.addCategoryButton == v.getId()) {
			onAddCategoryClicked();
		}		
	}
	
	/**
	 * saveTransaction's result is ignored, so once validation passes the screen goes back even
	 * when nothing was written.
	 */
	private void onDoneClicked() {
		Log.d(TAG, "onDoneClicked()");
		if(checkTransaction())  {
			saveTransaction();
			callbackActivity.goBack(this);
		}		
	}
	
	/**
	 * Also used when no budget is found in create mode, so it must work before any listeners are
	 * wired.
	 */
	private void onCancelClicked() {
		Log.d(TAG, "onCancelClicked()");
		callbackActivity.goBack(this);
	}	
	
	/**
	 * Each picker starts at the field's current value and reports back to this fragment under its
	 * own request code.
	 */
	private void onDateClicked() {
		Log.d(TAG, "onDateClicked()");
		DialogFragment datePicker = new DatePicker(this.mTransactionDate);
        datePicker.setTargetFragment(this, DATE_PICKER_ID);
        datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");		
	}	
	
	private void onRecurrencyDateStartClicked() {
		Log.d(TAG, "onRecurrencyDateStartClicked()");
		DialogFragment datePicker = new DatePicker(this.mTransactionDateStart);
        datePicker.setTargetFragment(this, RECURRENCY_DATE_START_PICKER_ID);
        datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");		
	}
	
	private void onRecurrencyDateEndClicked() {
		Log.d(TAG, "onRecurrencyDateEndClicked()");
		DialogFragment datePicker = new DatePicker(this.mTransactionDateEnd);
        datePicker.setTargetFragment(this, RECURRENCY_DATE_END_PICKER_ID);
        datePicker.show(getActivity().getSupportFragmentManager(), "DatePicker");
	}
	
	/**
	 * Results from the date pickers and from category creation arrive here. Results other than
	 * RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == DATE_PICKER_ID) {
				// Missing extras default to 0. The month is zero-based, as Calendar.set expects.
				int year = data.getIntExtra("KEY_YEAR", 0);
				int month = data.getIntExtra("KEY_MONTH_OF_YEAR", 0);
				int day = data.getIntExtra("KEY_DAY_OF_MONTH", 0);
				
				Calendar calendar = Calendar.getInstance();
				// Calendar.set leaves the hour, minute and second of the current moment in place,
				// so picking the same day twice stores different millisecond values.
				calendar.set(year, month, day);
				mTransactionDate = calendar.getTimeInMillis();
				
				refreshDateButtonLabel();
			} else if(RECURRENCY_DATE_START_PICKER_ID == requestCode) {
				int year = data.getIntExtra("KEY_YEAR", 0);
				int month = data.getIntExtra("KEY_MONTH_OF_YEAR", 0);
				int day = data.getIntExtra("KEY_DAY_OF_MONTH", 0);
				
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, month, day);
				mTransactionDateStart = calendar.getTimeInMillis();
				
				refreshDateStartButtonLabel();
			} else if(RECURRENCY_DATE_END_PICKER_ID == requestCode) {
				int year = data.getIntExtra("KEY_YEAR", 0);
				int month = data.getIntExtra("KEY_MONTH_OF_YEAR", 0);
				int day = data.getIntExtra("KEY_DAY_OF_MONTH", 0);
				
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, month, day);
				mTransactionDateEnd = calendar.getTimeInMillis();
				
				refreshDateEndButtonLabel();
			} else if(CATEGORY_CREATE_ID == requestCode) {
				// -1 means no category id came back, and the current selection is kept.
				long createdCategoryId = data.getLongExtra("KEY_CATEGORY_ID", -1);
				if(createdCategoryId != -1) {
					// Select just created category
					mSelectedCategoryId = createdCategoryId;
					Log.d(TAG, "selected newly created category (id=" + createdCategoryId + ")");
				}
			}
		}
	}	
	
	/**
	 * Opens category creation in create mode with its type matched to the current transaction
	 * type. The string keys must match what CategoryEdit reads, and the request id routes the
	 * result to the CATEGORY_CREATE_ID branch above.
	 */
	private void onAddCategoryClicked() {
		Log.d(TAG, "onAddCategoryClicked()");
		Bundle args = new Bundle();		
		args.putString("KEY_EDIT_MODE", CategoryEdit.EEditMode.CREATE.name());
		args.putLong("KEY_CATEGORY_ID", -1);
		if(ETransactionType.EXPENSE.getType() == mTransactionType) {
			args.putInt("KEY_CATEGORY_TYPE_ORIGINAL", ECategoryType.EXPENSE.getType());
		} else if(ETransactionType.INCOME.getType() == mTransactionType) {
			args.putInt("KEY_CATEGORY_TYPE_ORIGINAL", ECategoryType.INCOME.getType());
		}
		args.putInt("KEY_CATEGORY_REQUEST_ID", CATEGORY_CREATE_ID);
		callbackActivity.showCategoryCreate(this, args);
	}	
	
	/**
	 * Only logs; the host's own back handling does the navigation.
	 */
	@Override
	public void backPressed() {
		Log.d(TAG, "backPressed()");
	}
	
	/**
	 * Checks in order: the amount must not polish to "" or "0", the category list must not be
	 * empty, and a recurring transaction must end on a later calendar day than it starts. The
	 * first failure shows a toast and returns false.
	 */
	private boolean checkTransaction() {
		Log.d(TAG, "checkTransaction()");
		boolean retVal = false;		
		// Check amount
		String amountString = CommonUtils.amountPolisher(mAmountEditText.getText().toString());
		if(amountString.isEmpty() || amountString.equals("0")) {
			// Display error to user
			mAmountEditText.setError(getString(R.string.not_valid_amount));
			Toast.makeText(getActivity(), getString(R.string.not_valid_amount), Toast.LENGTH_SHORT).show();
		} else {
			// Check category 
			if(mCategorySpinner.getAdapter().isEmpty()) {
				Toast.makeText(getActivity(), getString(R.string.not_valid_category), Toast.LENGTH_SHORT).show();
				retVal = false;
			} else {
				if(mTransactionRecurrency) {
					// Both dates are projected onto the same referenceCalendar, so they share one
					// time of day and only year, month and day decide the comparison. A start and
					// end on the same day fails because the test is strict.
					Calendar referenceCalendar = Calendar.getInstance();
					Calendar startDateCalendar = Calendar.getInstance();
					Calendar endDateCalendar = Calendar.getInstance();
					Date startDateDate = null;
					Date endDateDate = null;
					int year;
					int month;
					int day;
					long startDateDay;
					long endDateDay;
					
					startDateDate = new Date(mTransactionDateStart);
					startDateCalendar.setTime(startDateDate);
					year = startDateCalendar.get(Calendar.YEAR);
					month = startDateCalendar.get(Calendar.MONTH);
					day = startDateCalendar.get(Calendar.DAY_OF_MONTH);
					referenceCalendar.set(year, month, day);
					startDateDay = referenceCalendar.getTimeInMillis();
					
					endDateDate = new Date(mTransactionDateEnd);
					endDateCalendar.setTime(endDateDate);
					year = endDateCalendar.get(Calendar.YEAR);
					month = endDateCalendar.get(Calendar.MONTH);
					day = endDateCalendar.get(Calendar.DAY_OF_MONTH);					
					referenceCalendar.set(year, month, day);
					endDateDay = referenceCalendar.getTimeInMillis();
					
					Log.d(TAG, "startByDay=" + startDateDay + " endByDay=" + endDateDay);
					
					if(endDateDay > startDateDay) {
						retVal = true;
					} else {
						// Display error to user
						retVal = false;
						Toast.makeText(getActivity(), getString(R.string.not_valid_recurring_date_value), Toast.LENGTH_SHORT).show();
					}
				} else {
					// Everything is ok
					retVal = true;
				}				
			}
		}		
		return retVal;
	}	
	
	/**
	 * Builds a transaction from the fields and widgets and then creates, updates or replaces the
	 * stored one depending on mode. The category id comes from the spinner's selected item, not
	 * from mSelectedCategoryId.
	 */
	private boolean saveTransaction() {
		Log.d(TAG, "saveTransaction()");
		boolean retVal = false;
		
		// Get normalized amount
		String amountString = CommonUtils.amountPolisher(mAmountEditText.getText().toString());
		
		// Get selected category
		SpinnerItem spinnerCategory = (SpinnerItem) mCategorySpinner.getAdapter().getItem(mCategorySpinner.getSelectedItemPosition());
		
		// Create transaction object
		TransactionElement tempTransaction = new TransactionElement();
		tempTransaction.setRecurrent(mTransactionRecurrency);
		tempTransaction.setBudgetId(mSelectedBudgetId);
		tempTransaction.setType(mTransactionType);
		tempTransaction.setCategoryId(spinnerCategory.getId());
		// An empty amount becomes zero, though checkTransaction already rejects that before this
		// point.
		tempTransaction.setValue(amountString.equals("") ? BigDecimal.ZERO : new BigDecimal(amountString));
		tempTransaction.setDescription(mDescriptionEditText.getText().toString());
		
		// Only the date fields that belong to the chosen kind are set on the new object.
		if(!mTransactionRecurrency) {
			tempTransaction.setDate(mTransactionDate);
		} else {
			tempTransaction.setDateStart(mTransactionDateStart);
			tempTransaction.setDateEnd(mTransactionDateEnd);
			tempTransaction.setRepeatType(mTransactionRecurrencyType);
			tempTransaction.setManualParentId(0);
		}
		
		Intent returnIntent = null;
		String toastText = null;
		
		// Store transaction
		if(EEditMode.CREATE.equals(mEditMode)) {
			// Save new transaction
			long id = TransactionElement.createTransaction(getActivity(), tempTransaction);
			Log.d(TAG, "created transaction id=" + id);
			toastText = getString(R.string.transaction_created);
			
			retVal = true;
		} else if(EEditMode.EDIT.equals(mEditMode)) {
			TransactionElement transaction = TransactionElement.getTransaction(getActivity(), mTransactionId, mOriginalTransactionRecurrency);
			// If nothing changed, or the transaction is gone, nothing is written and no toast is
			// shown, and the method returns false. onDoneClicked still navigates back.
			if(null != transaction && !transaction.isContentEqual(tempTransaction)) {				
				// When the recurrent flag is unchanged, the same record is updated in place under
				// the original id.
				if(mTransactionRecurrency == mOriginalTransactionRecurrency) {					
					// Only content has changed, update only
					tempTransaction.setId(mTransactionId);
					int updatedRows = TransactionElement.updateTransaction(getActivity(), tempTransaction);
					Log.d(TAG, "updated rows (transaction id=" + mTransactionId + "): " + updatedRows);
				} else {					
					// Recurrent/Non-recurrent type change has been made, delete transaction and create a new one with proper content
					long id = TransactionElement.createTransaction(getActivity(), tempTransaction);
					Log.d(TAG, "created transaction id=" + id);
					
					TransactionElement.deleteTransaction(getActivity(), mTransactionId, mOriginalTransactionRecurrency);
					Log.d(TAG, "deleted transaction id=" + mTransactionId);
					
					// Return new transaction id to target fragment
					returnIntent = new Intent();
			        returnIntent.putExtra(KEY_TRANSACTION_ID, id);
			        returnIntent.putExtra(KEY_TRANSACTION_RECURRENCY, mTransactionRecurrency);
				}
				
				toastText = getString(R.string.transaction_updated);				
				retVal = true;
			}			
		}
		
		if(toastText != null) {
			Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
		}
		
		// Only a kind switch produces a result. It goes straight to the target fragment's
		// onActivityResult with its request code, and nothing is sent when no target fragment is
		// set.
		if(returnIntent != null) {
			if(getTargetFragment() != null) {
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
			}
		}
		
		return retVal;
	}	
}
