/*
 * Runs a budget create-or-edit screen as a support-library fragment that also drives the host
 * activity's action bar and back-press handling. onCreate reads the mode and budget id and builds
 * the currency table. onCreateView swaps the action bar for a done/cancel bar and finds the form
 * views, and onActivityCreated fills the currency spinner and the form. Done runs checkBudget,
 * then saveBudget, and then returns to the previous screen through the activity callback. Cancel
 * only returns, and onDestroyView restores the action bar and the back button.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.provider.PBContent;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.CommonUtils;
import com.zentedex.budgettracker.util.Log;

import java.math.BigDecimal;

/**
 * Fragment used to create or edit budget
 */
public class BudgetEdit extends Fragment implements IBackPressListener, View.OnClickListener {

	/**
	 * Chosen once per instance from the arguments or the saved state; it decides the activity
	 * title, whether the form is loaded from the database, and whether saving inserts or updates.
	 */
	public enum EEditMode {
		CREATE,
		EDIT
	}

    public static final String TAG = "BudgetEdit";

    /**
     * Argument and saved-state key holding the mode as an EEditMode name, read back with valueOf.
     */
    public static final String KEY_EDIT_MODE = "KEY_EDIT_MODE";
    /**
     * Argument and saved-state key for the edited budget's row id; in create mode it is usually
     * absent, so the id becomes -1.
     */
    public static final String KEY_BUDGET_ID = "KEY_BUDGET_ID";
	/**
	 * Saved-state key that keeps the title loaded from the database, so the duplicate-name check
	 * still works after the fragment is recreated.
	 */
	public static final String KEY_BUDGET_TITLE_ORIGINAL = "KEY_BUDGET_TITLE_ORIGINAL";

	// callback to main activity
	private ICommonFragmentCallback callbackActivity;

	// UI elements
	private EditText mBudgetTitleEditText;
	private EditText mBudgetDescriptionEditText;
    private EditText mBudgetInitialBalanceEditText;
    private CheckBox mBudgetTrailingZeroesCheckbox;
    private Spinner mBudgetCurrencySpinner;
	private TextView mCurrencyTextView;

	// dialog state
	private boolean mFirstTimeInit;
	private EEditMode mEditMode;
    /**
     * Row id of the budget being edited; it is -1 when the arguments lack the key.
     */
    private long mBudgetId;

	// original title that has been edited, filled only in edit mode
	private String mBudgetTitleOriginal;

    /**
     * Backing array for the spinner adapter, so a spinner position indexes straight into it when
     * the code is read on save and when a stored code is mapped back.
     */
    private CurrencySpinnerData[] mCurrencySpinnerData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(false);
		
		// set first time init flag to read data from database in onActivityCreated()
		mFirstTimeInit = true;
		
		if (savedInstanceState == null) {
			// new instance
			Bundle args = getArguments();
			// The arguments must hold KEY_EDIT_MODE with the exact name CREATE or EDIT, or valueOf
			// throws.
			mEditMode = EEditMode.valueOf(args.getString(KEY_EDIT_MODE));
			mBudgetId = args.getLong(KEY_BUDGET_ID, -1);
			mBudgetTitleOriginal = "";
		} else {
			// restore instance
			mEditMode = EEditMode.valueOf(savedInstanceState.getString(KEY_EDIT_MODE));
			mBudgetId = savedInstanceState.getLong(KEY_BUDGET_ID);
			mBudgetTitleOriginal = savedInstanceState.getString(KEY_BUDGET_TITLE_ORIGINAL);
		}
        // The table must exist before onActivityCreated hands it to the spinner adapter, and
        // onCreate always runs first.
        initCurrencyData();
		Log.d(TAG, "onCreate() budget id=" + mBudgetId + " edit mode=" + mEditMode);
	}

    @SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);
		// The host activity must implement ICommonFragmentCallback, or this cast throws; the
		// reference is used later for back-press registration, navigation and list refresh.
		callbackActivity = (ICommonFragmentCallback)activity;
	}

	/**
	 * Installs the done/cancel bar before inflating, and registers this fragment as a back-press
	 * listener; onDestroyView undoes both.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
	    
	    // show edit bar
		showEditBar(inflater);

		// inflate layout
		View rootView = inflater.inflate(R.layout.fragment_budget_edit, parent, false);
		
		// register back-press listener in main activity
		callbackActivity.registerBackPressListener(this);

        // locate UI components
        mBudgetTitleEditText = (EditText) rootView.findViewById(R.id.titleEditText);
		mBudgetDescriptionEditText = (EditText) rootView.findViewById(R.id.descriptionEditText);
		mBudgetInitialBalanceEditText = (EditText) rootView.findViewById(R.id.initialBalanceEditText);
		mBudgetTrailingZeroesCheckbox = (CheckBox) rootView.findViewById(R.id.trailingZeroesCheckBox);
		mBudgetCurrencySpinner = (Spinner) rootView.findViewById(R.id.currencySpinner);
		mCurrencyTextView = (TextView) rootView.findViewById(R.id.currencyTextView);
	    
		return rootView;
	}

	/**
	 * Wires the currency spinner, picks between the spinner and the fixed currency label from a
	 * preference, and then fills the form according to the mode.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

        // spinner with currencies
        ArrayAdapter<CurrencySpinnerData> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item,
                mCurrencySpinnerData);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBudgetCurrencySpinner.setAdapter(spinnerArrayAdapter);
        // The selection listener only logs. The chosen currency is read from the spinner position
        // in saveBudget, not kept in a field.
        mBudgetCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CurrencySpinnerData data = mCurrencySpinnerData[position];
                Log.d(TAG, "Currency spinner selected: " + data.getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

		// check currency state based on settings, spinner or text view
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The boolean preference stored under this key turns the per-budget spinner on. Otherwise
		// the spinner is disabled and the shared currency label is shown, but saveBudget still
		// stores whatever position the spinner holds (index 0, "default", for a new budget).
		boolean enabledCurrencySpinnerPreference = sp.getBoolean("soundswitcher", false);
		if (enabledCurrencySpinnerPreference) {
			// currency spinner for each budget
			mBudgetCurrencySpinner.setEnabled(true);
            mCurrencyTextView.setVisibility(View.GONE);
		} else {
			// same text view currency per all budgets
			mBudgetCurrencySpinner.setEnabled(false);
            mCurrencyTextView.setVisibility(View.VISIBLE);
		}
		
		// Create mode sets defaults only on a fresh start; after recreation the restored view
		// state keeps what the user typed.
		if (EEditMode.CREATE.equals(mEditMode)) {
			// set activity title
			getActivity().setTitle(getString(R.string.create_budget));
            // The defaults are a balance of "0" with trailing zeroes checked; skipping this check
            // would overwrite restored input on rotation.
            if (savedInstanceState == null) {
                mBudgetInitialBalanceEditText.setText("0");
                mBudgetTrailingZeroesCheckbox.setChecked(true);
            }
		} else if (EEditMode.EDIT.equals(mEditMode)) {
			// set activity title
			getActivity().setTitle(getString(R.string.edit_budget));
			// init budget name and description
			if (savedInstanceState == null && mFirstTimeInit) {
				// Cleared before the lookup, so a missing budget also stops later retries on this
				// instance.
				mFirstTimeInit = false;
				BudgetElement budget = BudgetElement.getBudget(getActivity(), mBudgetId);
				// When the budget is not found the form stays empty, while mBudgetTitleOriginal
				// stays as it was ("" on a fresh start).
				if (budget != null) {
					// save original budget title
					mBudgetTitleOriginal = budget.getName();
                    // Keeping the loaded name lets checkBudget accept an unchanged name without it
                    // colliding with this budget's own row.
                    mBudgetTitleEditText.setText(budget.getName());
					// set description
					mBudgetDescriptionEditText.setText(budget.getDescription());
                    // set balance without trailing zeros
                    if (budget.getInitialBalance().signum() == 0) {
                        // A zero balance is written as a literal "0" instead of going through
                        // stripTrailingZeros.
                        mBudgetInitialBalanceEditText.setText("0");
                    } else {
                        // stripTrailingZeros followed by toPlainString avoids exponent form: 12.50
                        // becomes "12.5", and 1200.00 becomes 1.2E+3 and then "1200". After this
                        // the spinner is set from the stored code, and the checkbox is checked
                        // only when the stored flag is exactly 1.
                        mBudgetInitialBalanceEditText.setText(budget.getInitialBalance().stripTrailingZeros().toPlainString());
                    }
					// set currency
					mBudgetCurrencySpinner.setSelection(getIndexForCurrency(budget.getCurrency()));
					// set trailing zeroes
					mBudgetTrailingZeroesCheckbox.setChecked(budget.getTrailingZeroes() == 1);
				}
			}
		}
	}

	/**
	 * Inflates a custom view whose done and cancel buttons send clicks to this fragment's onClick
	 * and puts it in the support action bar. The activity must be an ActionBarActivity.
	 */
	private void showEditBar(LayoutInflater inflater) {
		// init custom view for done and cancel buttons, setup listeners for them
		View customView = inflater.inflate(R.layout.actionbar_custom_view_done_cancel, null);
		customView.findViewById(R.id.actionbar_done).setOnClickListener(BudgetEdit.this);
		customView.findViewById(R.id.actionbar_cancel).setOnClickListener(BudgetEdit.this);

		// show custom view in action bar
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		// Within the mask of four flags only DISPLAY_SHOW_CUSTOM is set, so home, up and the title
		// are hidden while the bar is shown.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The single-argument setDisplayOptions replaces every option, so home, up and the title come
	 * back and the custom view is turned off before it is removed.
	 */
	private void hideEditBar() {
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setCustomView(null);	    
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach()");
		super.onDetach();
	}
	
	/**
	 * Undoes what onCreateView set up in the host activity. It also takes focus from each text
	 * field and closes the soft keyboard for its window, so the keyboard does not stay open on the
	 * next screen.
	 */
	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView()");
		super.onDestroyView();

		// hide edit bar
		hideEditBar();

		// unregister back-press listener and unblock back button
		callbackActivity.unregisterBackPressListener(this);
		// Back press is unblocked here without regard to who blocked it, so leaving this screen
		// always leaves the back button working.
		callbackActivity.setBlockBackPress(false);
		
		// hide keyboard for editable fields
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mBudgetTitleEditText.clearFocus();
		imm.hideSoftInputFromWindow(mBudgetTitleEditText.getWindowToken(), 0);
		mBudgetDescriptionEditText.clearFocus();
		imm.hideSoftInputFromWindow(mBudgetDescriptionEditText.getWindowToken(), 0);
		mBudgetInitialBalanceEditText.clearFocus();
		imm.hideSoftInputFromWindow(mBudgetInitialBalanceEditText.getWindowToken(), 0);
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		GATracker.trackScreen(TrackedScreen.BUDGET_EDIT);
	}
	
	/**
	 * Only mode, id and original title are saved; the field contents are kept by the views' own
	 * state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// save edit mode, budget id and original title
		outState.putString(KEY_EDIT_MODE, mEditMode.name());
		outState.putLong(KEY_BUDGET_ID, mBudgetId);
		outState.putString(KEY_BUDGET_TITLE_ORIGINAL, mBudgetTitleOriginal);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		Log.d(TAG, "onViewStateRestored() savedInstanceState=" + savedInstanceState);
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Only the two action bar buttons use this listener, so any other id does nothing.
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick() v=" + v.getId());
		if (R.id.actionbar_done == v.getId()) {
			// done clicked
			onDoneClicked();
		} else if (R.id.actionbar_cancel == v.getId()) {
			// cancel clicked
			onCancelClicked();
		}
	}
	
	/**
	 * Navigates back only when validation passes. It also navigates back when saveBudget finds no
	 * changes and skips the write.
	 */
	private void onDoneClicked() {
		Log.d(TAG, "onDoneClicked()");
		if (checkBudget()) {
			saveBudget();
			callbackActivity.goBack(BudgetEdit.this);
		}
	}

	/**
	 * Leaves without saving; the typed values are dropped.
	 */
	private void onCancelClicked() {
		Log.d(TAG, "onCancelClicked()");
		callbackActivity.goBack(BudgetEdit.this);
	}

	/**
	 * Back presses are forwarded here after registration and only logged.
	 */
	@Override
	public void backPressed() {
		Log.d(TAG, "backPressed()");
	}

	/**
	 * Checks budget name and initial balance
	 */
	private boolean checkBudget() {
		Log.d(TAG, "checkBudget()");
		// Checks run in a fixed order and the first failure sets the field error, shows a toast
		// and returns false. A balance that is empty after CommonUtils.amountPolisher fails first,
		// then an empty trimmed name. Last, a name passes if it equals the original title ignoring
		// case, or if recordExists finds no budget with that name. For example, editing "Home" to
		// "home" passes with no lookup, while a new "Home" fails if that name is stored.
		String budgetName = null;
		boolean valid = false;
		// check budget name
		if (mBudgetTitleEditText.getText() != null) {
			budgetName = mBudgetTitleEditText.getText().toString().trim();
		}
		if (CommonUtils.amountPolisher(mBudgetInitialBalanceEditText.getText().toString()).isEmpty()) {
			// initial balance must not be empty
			mBudgetInitialBalanceEditText.setError(getString(R.string.not_valid_amount));
			Toast.makeText(getActivity(), getString(R.string.not_valid_amount), Toast.LENGTH_SHORT).show();
		} else if (budgetName == null || budgetName.isEmpty()) {
			// budget name must not be empty
			mBudgetTitleEditText.setError(getString(R.string.not_valid_name));
			Toast.makeText(getActivity(), getString(R.string.not_valid_name), Toast.LENGTH_SHORT).show();
		} else if (mBudgetTitleOriginal.toUpperCase().equals(budgetName.toUpperCase())
				|| !CommonUtils.recordExists(getActivity(), PBContent.Dbbudgets.CONTENT_URI, PBContent.Dbbudgets.Columns.NAME, budgetName, false)) {
			// all tests passed
			valid = true;
		} else {
			// test for other budget with same name has failed
			mBudgetTitleEditText.setError(getString(R.string.budget_with_this_name_already_exists));
			// Reached only when the name differs from the original title and a matching budget row
			// already exists.
			Toast.makeText(getActivity(), getString(R.string.budget_with_this_name_already_exists), Toast.LENGTH_SHORT).show();
		}			
		return valid;
	}

	/**
	 * Saves budget
	 */
	private boolean saveBudget() {
		// Builds a fresh BudgetElement from the form and inserts or updates it depending on mode.
		// It also keeps the selected-budget preferences and widgets in step, then shows a toast
		// and asks the activity to refresh its budget list. It returns false only when an edit
		// changes nothing.
		Log.d(TAG, "saveBudget()");

        // polish initial balance input
        String initialBalance = CommonUtils.amountPolisher(mBudgetInitialBalanceEditText.getText().toString());

		// create budget element
		BudgetElement budget = new BudgetElement();
		// The name is trimmed here just as in checkBudget, so the saved name matches the one that
		// was checked.
		budget.setName(mBudgetTitleEditText.getText().toString().trim());
		budget.setDescription(mBudgetDescriptionEditText.getText().toString());
		// Type and both dates are fixed at 0 in both modes; the form has no fields for them.
		budget.setType(0);
		budget.setDateStart(0L);
		budget.setDateEnd(0L);
		// The stored currency is the code at the spinner's current position, for example "EUR" at
		// index 7.
		budget.setCurrency(mCurrencySpinnerData[mBudgetCurrencySpinner.getSelectedItemPosition()].getValue());
        // An empty polished string falls back to zero; otherwise BigDecimal parses the polished
        // text.
        budget.setInitialBalance(initialBalance.equals("") ? BigDecimal.ZERO : new BigDecimal(initialBalance));
        budget.setTrailingZeroes(mBudgetTrailingZeroesCheckbox.isChecked() ? 1 : 0);

		String resultText = null;
		long budgetId;
		// In create mode the id returned by createBudget is used only for logging and for the
		// selected-budget preference.
		if (EEditMode.CREATE.equals(mEditMode)) {
			// create
			budgetId = BudgetElement.createBudget(getActivity(), budget);
			Log.d(TAG, "created budget id=" + budgetId);
			resultText = getString(R.string.budget_created);
			
			// if there is no selected budget in preferences, this will become selected
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        // Looks up the stored selected id, with -1 when the key is absent. If no budget is
	        // found for it, the new budget becomes the selected one.
	        long selectedBudgetId = sp.getLong("PREF_KEY_SELECTED_BUDGET_ID", -1);
	        BudgetElement selectedBudget = BudgetElement.getBudget(getActivity(), selectedBudgetId);
	        if (selectedBudget == null) {
	        	SharedPreferences.Editor editor = sp.edit();
	        	editor.putLong("PREF_KEY_SELECTED_BUDGET_ID", budgetId);
	        	editor.putString("PREF_KEY_SELECTED_BUDGET_NAME", budget.getName());
	        	editor.putString("PREF_KEY_SELECTED_BUDGET_CURRENCY", budget.getCurrency());
                editor.putInt("PREF_KEY_SELECTED_BUDGET_TRAILING_ZEROES", budget.getTrailingZeroes());
	        	// commit writes synchronously, so the new values are in place before the widgets
	        	// are updated.
	        	editor.commit();	        
	
	        	// update all widgets
				PocketBudget.updateMyWidgets(BudgetEdit.this.getActivity(), false);
	        }
		} else if (EEditMode.EDIT.equals(mEditMode)) {
			// first check if there are changes in budget
			BudgetElement originalBudget = BudgetElement.getBudget(getActivity(), mBudgetId);
			// The new element has no id yet, so this compares content only. When nothing changed,
			// no update, toast or list refresh happens.
			if (originalBudget.isContentEqual(budget)) {
				// content is equal, ignore changes
				return false;
			}

			// update
			budget.setId(mBudgetId);
			// The id is set only in edit mode, so updateBudget targets the row being edited.
			int updatedRows = BudgetElement.updateBudget(getActivity(), budget);
			Log.d(TAG, "updated rows (budget id=" + mBudgetId + "): " + updatedRows);
			resultText = getString(R.string.budget_updated);
	
			// update preferences if needed (updated record is selected)
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			long selectedBudgetId = sp.getLong("PREF_KEY_SELECTED_BUDGET_ID", -1);
	        // The cached name, currency and trailing-zero flag are rewritten only when the edited
	        // budget is the selected one; the stored id itself is unchanged.
	        if (selectedBudgetId == mBudgetId) {
	        	// save selected budget params
	        	SharedPreferences.Editor editor = sp.edit();
	        	editor.putString("PREF_KEY_SELECTED_BUDGET_NAME", budget.getName());
	        	editor.putString("PREF_KEY_SELECTED_BUDGET_CURRENCY", budget.getCurrency());
                editor.putInt("PREF_KEY_SELECTED_BUDGET_TRAILING_ZEROES", budget.getTrailingZeroes());
	        	editor.commit();

	        	// update all widgets
				PocketBudget.updateMyWidgets(BudgetEdit.this.getActivity(), false);
	        }
		}

		// toast result text
		Toast.makeText(getActivity(), resultText, Toast.LENGTH_SHORT).show();
		// Runs after either the insert or the update so the activity's list shows the saved
		// values.
		callbackActivity.refreshBudgetsList();
		return true;
	}

    /**
     * Fills 165 entries in display order: "default" at index 0, then a short list of common
     * currencies, then the rest by name. The array length must equal the number of entries filled,
     * because the adapter shows every element.
     */
    private void initCurrencyData() {
        mCurrencySpinnerData = new CurrencySpinnerData[165];
        // The value "default" is what a budget stores when the spinner is left at its first
        // position.
        mCurrencySpinnerData[0] = new CurrencySpinnerData("Default", "default");
        mCurrencySpinnerData[1] = new CurrencySpinnerData("Australia Dollar", "AUD");
        mCurrencySpinnerData[2] = new CurrencySpinnerData("Brazil Real", "BRL");
        mCurrencySpinnerData[3] = new CurrencySpinnerData("Canada Dollar", "CAD");
        mCurrencySpinnerData[4] = new CurrencySpinnerData("Croatia Kuna", "HRK");
        mCurrencySpinnerData[5] = new CurrencySpinnerData("Czech Republic Koruna", "CZK");
        mCurrencySpinnerData[6] = new CurrencySpinnerData("Denmark Krone", "DKK");
        mCurrencySpinnerData[7] = new CurrencySpinnerData("Euro Member Countries", "EUR");
        mCurrencySpinnerData[8] = new CurrencySpinnerData("Hong Kong Dollar", "HKD");
        mCurrencySpinnerData[9] = new CurrencySpinnerData("Hungary Forint", "HUF");
        mCurrencySpinnerData[10] = new CurrencySpinnerData("India Rupee", "INR");
        mCurrencySpinnerData[11] = new CurrencySpinnerData("Japan Yen", "JPY");
        mCurrencySpinnerData[12] = new CurrencySpinnerData("Norway Krone", "NOK");
        mCurrencySpinnerData[13] = new CurrencySpinnerData("Poland Zloty", "PLN");
        mCurrencySpinnerData[14] = new CurrencySpinnerData("Romania New Leu", "RON");
        mCurrencySpinnerData[15] = new CurrencySpinnerData("Russia Ruble", "RUB");
        mCurrencySpinnerData[16] = new CurrencySpinnerData("Sweden Krona", "SEK");
        mCurrencySpinnerData[17] = new CurrencySpinnerData("Switzerland Franc", "CHF");
        mCurrencySpinnerData[18] = new CurrencySpinnerData("Turkey Lira", "TRY");
        mCurrencySpinnerData[19] = new CurrencySpinnerData("United Kingdom Pound", "GBP");
        mCurrencySpinnerData[20] = new CurrencySpinnerData("United States Dollar", "USD");
        mCurrencySpinnerData[21] = new CurrencySpinnerData("Afghanistan Afghani", "AFN");
        mCurrencySpinnerData[22] = new CurrencySpinnerData("Albania Lek", "ALL");
        mCurrencySpinnerData[23] = new CurrencySpinnerData("Algeria Dinar", "DZD");
        mCurrencySpinnerData[24] = new CurrencySpinnerData("Angola Kwanza", "AOA");
        mCurrencySpinnerData[25] = new CurrencySpinnerData("Argentina Peso", "ARS");
        mCurrencySpinnerData[26] = new CurrencySpinnerData("Armenia Dram", "AMD");
        mCurrencySpinnerData[27] = new CurrencySpinnerData("Aruba Guilder", "AWG");
        mCurrencySpinnerData[28] = new CurrencySpinnerData("Azerbaijan New Manat", "AZN");
        mCurrencySpinnerData[29] = new CurrencySpinnerData("Bahamas Dollar", "BSD");
        mCurrencySpinnerData[30] = new CurrencySpinnerData("Bahrain Dinar", "BHD");
        mCurrencySpinnerData[31] = new CurrencySpinnerData("Bangladesh Taka", "BDT");
        mCurrencySpinnerData[32] = new CurrencySpinnerData("Barbados Dollar", "BBD");
        mCurrencySpinnerData[33] = new CurrencySpinnerData("Belarus Ruble", "BYR");
        mCurrencySpinnerData[34] = new CurrencySpinnerData("Belize Dollar", "BZD");
        mCurrencySpinnerData[35] = new CurrencySpinnerData("Bermuda Dollar", "BMD");
        mCurrencySpinnerData[36] = new CurrencySpinnerData("Bhutan Ngultrum", "BTN");
        mCurrencySpinnerData[37] = new CurrencySpinnerData("Bolivia Boliviano", "BOB");
        mCurrencySpinnerData[38] = new CurrencySpinnerData("Bosnia and Herzegovina Convertible Marka", "BAM");
        mCurrencySpinnerData[39] = new CurrencySpinnerData("Botswana Pula", "BWP");
        mCurrencySpinnerData[40] = new CurrencySpinnerData("Brunei Darussalam Dollar", "BND");
        mCurrencySpinnerData[41] = new CurrencySpinnerData("Bulgaria Lev", "BGN");
        mCurrencySpinnerData[42] = new CurrencySpinnerData("Burundi Franc", "BIF");
        mCurrencySpinnerData[43] = new CurrencySpinnerData("Cambodia Riel", "KHR");
        mCurrencySpinnerData[44] = new CurrencySpinnerData("Cape Verde Escudo", "CVE");
        mCurrencySpinnerData[45] = new CurrencySpinnerData("Cayman Islands Dollar", "KYD");
        mCurrencySpinnerData[46] = new CurrencySpinnerData("Chile Peso", "CLP");
        mCurrencySpinnerData[47] = new CurrencySpinnerData("China Yuan Renminbi", "CNY");
        mCurrencySpinnerData[48] = new CurrencySpinnerData("Colombia Peso", "COP");
        mCurrencySpinnerData[49] = new CurrencySpinnerData("Communauté Financière Africaine (BEAC) CFA Franc BEAC", "XAF");
        mCurrencySpinnerData[50] = new CurrencySpinnerData("Communauté Financière Africaine (BCEAO) Franc", "XOF");
        mCurrencySpinnerData[51] = new CurrencySpinnerData("Comoros Franc", "KMF");
        mCurrencySpinnerData[52] = new CurrencySpinnerData("Comptoirs Français du Pacifique (CFP) Franc", "XPF");
        mCurrencySpinnerData[53] = new CurrencySpinnerData("Congo/Kinshasa Franc", "CDF");
        mCurrencySpinnerData[54] = new CurrencySpinnerData("Costa Rica Colon", "CRC");
        mCurrencySpinnerData[55] = new CurrencySpinnerData("Cuba Convertible Peso", "CUC");
        mCurrencySpinnerData[56] = new CurrencySpinnerData("Cuba Peso", "CUP");
        mCurrencySpinnerData[57] = new CurrencySpinnerData("Djibouti Franc", "DJF");
        mCurrencySpinnerData[58] = new CurrencySpinnerData("Dominican Republic Peso", "DOP");
        mCurrencySpinnerData[59] = new CurrencySpinnerData("East Caribbean Dollar", "XCD");
        mCurrencySpinnerData[60] = new CurrencySpinnerData("Egypt Pound", "EGP");
        mCurrencySpinnerData[61] = new CurrencySpinnerData("El Salvador Colon", "SVC");
        mCurrencySpinnerData[62] = new CurrencySpinnerData("Eritrea Nakfa", "ERN");
        mCurrencySpinnerData[63] = new CurrencySpinnerData("Ethiopia Birr", "ETB");
        mCurrencySpinnerData[64] = new CurrencySpinnerData("Falkland Islands (Malvinas) Pound", "FKP");
        mCurrencySpinnerData[65] = new CurrencySpinnerData("Fiji Dollar", "FJD");
        mCurrencySpinnerData[66] = new CurrencySpinnerData("Gambia Dalasi", "GMD");
        mCurrencySpinnerData[67] = new CurrencySpinnerData("Georgia Lari", "GEL");
        mCurrencySpinnerData[68] = new CurrencySpinnerData("Ghana Cedi", "GHS");
        mCurrencySpinnerData[69] = new CurrencySpinnerData("Gibraltar Pound", "GIP");
        mCurrencySpinnerData[70] = new CurrencySpinnerData("Guatemala Quetzal", "GTQ");
        mCurrencySpinnerData[71] = new CurrencySpinnerData("Guernsey Pound", "GGP");
        mCurrencySpinnerData[72] = new CurrencySpinnerData("Guinea Franc", "GNF");
        mCurrencySpinnerData[73] = new CurrencySpinnerData("Guyana Dollar", "GYD");
        mCurrencySpinnerData[74] = new CurrencySpinnerData("Haiti Gourde", "HTG");
        mCurrencySpinnerData[75] = new CurrencySpinnerData("Honduras Lempira", "HNL");
        mCurrencySpinnerData[76] = new CurrencySpinnerData("Iceland Krona", "ISK");
        mCurrencySpinnerData[77] = new CurrencySpinnerData("Indonesia Rupiah", "IDR");
        mCurrencySpinnerData[78] = new CurrencySpinnerData("International Monetary Fund (IMF) Special Drawing Rights", "XDR");
        mCurrencySpinnerData[79] = new CurrencySpinnerData("Iran Rial", "IRR");
        mCurrencySpinnerData[80] = new CurrencySpinnerData("Iraq Dinar", "IQD");
        mCurrencySpinnerData[81] = new CurrencySpinnerData("Isle of Man Pound", "IMP");
        mCurrencySpinnerData[82] = new CurrencySpinnerData("Israel Shekel", "ILS");
        mCurrencySpinnerData[83] = new CurrencySpinnerData("Jamaica Dollar", "JMD");
        mCurrencySpinnerData[84] = new CurrencySpinnerData("Jersey Pound", "JEP");
        mCurrencySpinnerData[85] = new CurrencySpinnerData("Jordan Dinar", "JOD");
        mCurrencySpinnerData[86] = new CurrencySpinnerData("Kazakhstan Tenge", "KZT");
        mCurrencySpinnerData[87] = new CurrencySpinnerData("Kenya Shilling", "KES");
        mCurrencySpinnerData[88] = new CurrencySpinnerData("Korea (North) Won", "KPW");
        mCurrencySpinnerData[89] = new CurrencySpinnerData("Korea (South) Won", "KRW");
        mCurrencySpinnerData[90] = new CurrencySpinnerData("Kuwait Dinar", "KWD");
        mCurrencySpinnerData[91] = new CurrencySpinnerData("Kyrgyzstan Som", "KGS");
        mCurrencySpinnerData[92] = new CurrencySpinnerData("Laos Kip", "LAK");
        mCurrencySpinnerData[93] = new CurrencySpinnerData("Latvia Lat", "LVL");
        mCurrencySpinnerData[94] = new CurrencySpinnerData("Lebanon Pound", "LBP");
        mCurrencySpinnerData[95] = new CurrencySpinnerData("Lesotho Loti", "LSL");
        mCurrencySpinnerData[96] = new CurrencySpinnerData("Liberia Dollar", "LRD");
        mCurrencySpinnerData[97] = new CurrencySpinnerData("Libya Dinar", "LYD");
        mCurrencySpinnerData[98] = new CurrencySpinnerData("Lithuania Litas", "LTL");
        mCurrencySpinnerData[99] = new CurrencySpinnerData("Macau Pataca", "MOP");
        mCurrencySpinnerData[100] = new CurrencySpinnerData("Macedonia Denar", "MKD");
        mCurrencySpinnerData[101] = new CurrencySpinnerData("Madagascar Ariary", "MGA");
        mCurrencySpinnerData[102] = new CurrencySpinnerData("Malawi Kwacha", "MWK");
        mCurrencySpinnerData[103] = new CurrencySpinnerData("Malaysia Ringgit", "MYR");
        mCurrencySpinnerData[104] = new CurrencySpinnerData("Maldives (Maldive Islands) Rufiyaa", "MVR");
        mCurrencySpinnerData[105] = new CurrencySpinnerData("Mauritania Ouguiya", "MRO");
        mCurrencySpinnerData[106] = new CurrencySpinnerData("Mauritius Rupee", "MUR");
        mCurrencySpinnerData[107] = new CurrencySpinnerData("Mexico Peso", "MXN");
        mCurrencySpinnerData[108] = new CurrencySpinnerData("Moldova Leu", "MDL");
        mCurrencySpinnerData[109] = new CurrencySpinnerData("Mongolia Tughrik", "MNT");
        mCurrencySpinnerData[110] = new CurrencySpinnerData("Morocco Dirham", "MAD");
        mCurrencySpinnerData[111] = new CurrencySpinnerData("Mozambique Metical", "MZN");
        mCurrencySpinnerData[112] = new CurrencySpinnerData("Myanmar (Burma) Kyat", "MMK");
        mCurrencySpinnerData[113] = new CurrencySpinnerData("Namibia Dollar", "NAD");
        mCurrencySpinnerData[114] = new CurrencySpinnerData("Nepal Rupee", "NPR");
        mCurrencySpinnerData[115] = new CurrencySpinnerData("Netherlands Antilles Guilder", "ANG");
        mCurrencySpinnerData[116] = new CurrencySpinnerData("New Zealand Dollar", "NZD");
        mCurrencySpinnerData[117] = new CurrencySpinnerData("Nicaragua Cordoba", "NIO");
        mCurrencySpinnerData[118] = new CurrencySpinnerData("Nigeria Naira", "NGN");
        mCurrencySpinnerData[119] = new CurrencySpinnerData("Oman Rial", "OMR");
        mCurrencySpinnerData[120] = new CurrencySpinnerData("Pakistan Rupee", "PKR");
        mCurrencySpinnerData[121] = new CurrencySpinnerData("Panama Balboa", "PAB");
        mCurrencySpinnerData[122] = new CurrencySpinnerData("Papua New Guinea Kina", "PGK");
        mCurrencySpinnerData[123] = new CurrencySpinnerData("Paraguay Guarani", "PYG");
        mCurrencySpinnerData[124] = new CurrencySpinnerData("Peru Nuevo Sol", "PEN");
        mCurrencySpinnerData[125] = new CurrencySpinnerData("Philippines Peso", "PHP");
        mCurrencySpinnerData[126] = new CurrencySpinnerData("Qatar Riyal", "QAR");
        mCurrencySpinnerData[127] = new CurrencySpinnerData("Rwanda Franc", "RWF");
        mCurrencySpinnerData[128] = new CurrencySpinnerData("Saint Helena Pound", "SHP");
        mCurrencySpinnerData[129] = new CurrencySpinnerData("Samoa Tala", "WST");
        mCurrencySpinnerData[130] = new CurrencySpinnerData("São Tomé and Príncipe Dobra", "STD");
        mCurrencySpinnerData[131] = new CurrencySpinnerData("Saudi Arabia Riyal", "SAR");
        mCurrencySpinnerData[132] = new CurrencySpinnerData("Seborga Luigino", "SPL");
        mCurrencySpinnerData[133] = new CurrencySpinnerData("Serbia Dinar", "RSD");
        mCurrencySpinnerData[134] = new CurrencySpinnerData("Seychelles Rupee", "SCR");
        mCurrencySpinnerData[135] = new CurrencySpinnerData("Sierra Leone Leone", "SLL");
        mCurrencySpinnerData[136] = new CurrencySpinnerData("Singapore Dollar", "SGD");
        mCurrencySpinnerData[137] = new CurrencySpinnerData("Solomon Islands Dollar", "SBD");
        mCurrencySpinnerData[138] = new CurrencySpinnerData("Somalia Shilling", "SOS");
        mCurrencySpinnerData[139] = new CurrencySpinnerData("South Africa Rand", "ZAR");
        mCurrencySpinnerData[140] = new CurrencySpinnerData("Sri Lanka Rupee", "LKR");
        mCurrencySpinnerData[141] = new CurrencySpinnerData("Sudan Pound", "SDG");
        mCurrencySpinnerData[142] = new CurrencySpinnerData("Suriname Dollar", "SRD");
        mCurrencySpinnerData[143] = new CurrencySpinnerData("Syria Pound", "SYP");
        mCurrencySpinnerData[144] = new CurrencySpinnerData("Swaziland Lilangeni", "SZL");
        mCurrencySpinnerData[145] = new CurrencySpinnerData("Taiwan New Dollar", "TWD");
        mCurrencySpinnerData[146] = new CurrencySpinnerData("Tajikistan Somoni", "TJS");
        mCurrencySpinnerData[147] = new CurrencySpinnerData("Tanzania Shilling", "TZS");
        mCurrencySpinnerData[148] = new CurrencySpinnerData("Thailand Baht", "THB");
        mCurrencySpinnerData[149] = new CurrencySpinnerData("Tonga Pa'anga", "TOP");
        mCurrencySpinnerData[150] = new CurrencySpinnerData("Trinidad and Tobago Dollar", "TTD");
        mCurrencySpinnerData[151] = new CurrencySpinnerData("Tunisia Dinar", "TND");
        mCurrencySpinnerData[152] = new CurrencySpinnerData("Turkmenistan Manat", "TMT");
        mCurrencySpinnerData[153] = new CurrencySpinnerData("Tuvalu Dollar", "TVD");
        mCurrencySpinnerData[154] = new CurrencySpinnerData("Uganda Shilling", "UGX");
        mCurrencySpinnerData[155] = new CurrencySpinnerData("Ukraine Hryvna", "UAH");
        mCurrencySpinnerData[156] = new CurrencySpinnerData("United Arab Emirates Dirham", "AED");
        mCurrencySpinnerData[157] = new CurrencySpinnerData("Uruguay Peso", "UYU");
        mCurrencySpinnerData[158] = new CurrencySpinnerData("Uzbekistan Som", "UZS");
        mCurrencySpinnerData[159] = new CurrencySpinnerData("Vanuatu Vatu", "VUV");
        mCurrencySpinnerData[160] = new CurrencySpinnerData("Venezuela Bolivar Fuerte", "VEF");
        mCurrencySpinnerData[161] = new CurrencySpinnerData("Viet Nam Dong", "VND");
        mCurrencySpinnerData[162] = new CurrencySpinnerData("Yemen Rial", "YER");
        mCurrencySpinnerData[163] = new CurrencySpinnerData("Zambia Kwacha", "ZMW");
        mCurrencySpinnerData[164] = new CurrencySpinnerData("Zimbabwe Dollar", "ZWL");
    }

    /**
     * Linear scan that returns the first index whose code equals currencyValue, for example "EUR"
     * gives 7. If no code matches, the scan runs to the end and returns the array length, 165.
     */
    private int getIndexForCurrency(String currencyValue) {
        int idx = 0;
        while (idx < mCurrencySpinnerData.length && !currencyValue.equals(mCurrencySpinnerData[idx].getValue())) {
            idx++;
        }
        return idx;
    }

    /**
     * One spinner row: display text and the currency code that is stored with the budget.
     */
    class CurrencySpinnerData {
        String mSpinnerText;
        String mValue;

        public CurrencySpinnerData(String spinnerText, String value) {
            mSpinnerText = spinnerText;
            mValue = value;
        }

        public String getSpinnerText() {
            return mSpinnerText;
        }
        public String getValue() {
            return mValue;
        }

        /**
         * ArrayAdapter renders each row with toString, so this returns the display text rather
         * than the code.
         */
        @Override
        public String toString() {
            return mSpinnerText;
        }
    }

}
