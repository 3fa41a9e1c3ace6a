/*
 * Form for creating a category or renaming an existing one; the edit mode, id and original values
 * come from the arguments on first creation and from saved state afterwards. onCreateView installs
 * a Done/Cancel custom action bar and registers as back-press listener, and onActivityCreated
 * fills the type spinner from CategoryElement.ECategoryType and, in edit mode, loads the stored
 * category once. Done validates the title, writes the category through CategoryElement, reports
 * the id to the target fragment and goes back, while Cancel only goes back. onDestroyView restores
 * the normal action bar, unregisters the listener, clears the back-press block and hides the
 * keyboard.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.provider.PBContent;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.CommonUtils;
import com.zentedex.budgettracker.util.Log;

/** Category editing, can be used for creating new category
 * as well */
public class CategoryEdit extends Fragment implements IBackPressListener,
	View.OnClickListener {
	// BEGIN - Constants
	public static final String TAG = "CategoryEdit";
	/**
	 * Must hold the name of an EEditMode constant; Enum.valueOf in onCreate throws on null or any
	 * other string.
	 */
	public static final String KEY_EDIT_MODE = "KEY_EDIT_MODE";
	/**
	 * Category id; when absent from the arguments it defaults to -1, as for a new category.
	 */
	public static final String KEY_CATEGORY_ID = "KEY_CATEGORY_ID";
	/**
	 * Original title, compared with the entered title to decide whether the duplicate-name check
	 * runs; saved so it survives recreation.
	 */
	public static final String KEY_CATEGORY_TITLE_ORIGINAL = "KEY_CATEGORY_TITLE_ORIGINAL";
	/**
	 * Original type; in create mode the arguments can preset the spinner position with it,
	 * defaulting to 0.
	 */
	public static final String KEY_CATEGORY_TYPE_ORIGINAL = "KEY_CATEGORY_TYPE_ORIGINAL";
	public static final String KEY_CATEGORY_REQUEST_ID = "KEY_CATEGORY_REQUEST_ID";
	// END - Constants
	// BEGIN - Enums
	public enum EEditMode {
		/**
		 * CREATE inserts a new category; EDIT updates the existing one and locks the type spinner.
		 */
		CREATE, EDIT;
	}
	// END - Enums
	// BEGIN - Members
	/** callback for communication with the hosting activity */
	private ICommonFragmentCallback callbackActivity;
	/** category's id being edited, can be -1 for new category creating */
	private long mCategoryId;
	private EEditMode mEditMode;
	/**
	 * Starts as "" so that, in create mode, any non-empty title differs from it and is checked for
	 * duplicates.
	 */
	private String mCategoryTitleOriginal;
	/**
	 * Used directly as a spinner position when applied to the type spinner.
	 */
	private int mCategoryTypeOriginal;
	/**
	 * Set true in every onCreate and cleared after the first edit-mode load, so a view rebuilt for
	 * the same instance does not reload stored values over the user's input.
	 */
	private boolean mFirstTimeInit;
	// BEGIN - UI members
	private EditText mCategoryTitleEditText;
	private Spinner mCategoryTypeSpinner;
	// END - UI members
	// END - Members
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		this.mFirstTimeInit = true;
		if (savedInstanceState == null) {
			Bundle bundle = getArguments();
			this.mEditMode = EEditMode.valueOf(bundle.getString(KEY_EDIT_MODE));
			this.mCategoryId = bundle.getLong(KEY_CATEGORY_ID, -1);
			// Left empty here; in edit mode it is filled from the database in onActivityCreated.
			this.mCategoryTitleOriginal = "";
			this.mCategoryTypeOriginal = bundle.getInt(KEY_CATEGORY_TYPE_ORIGINAL, 0);
		} else {
			this.mEditMode = EEditMode.valueOf(savedInstanceState.getString(KEY_EDIT_MODE));
			this.mCategoryId = savedInstanceState.getLong(KEY_CATEGORY_ID);
			this.mCategoryTitleOriginal = savedInstanceState.getString(KEY_CATEGORY_TITLE_ORIGINAL);
			this.mCategoryTypeOriginal = savedInstanceState.getInt(KEY_CATEGORY_TYPE_ORIGINAL);
		}
		Log.d(TAG, "onCreate() category id="+this.mCategoryId+" edit mode="+this.mEditMode);
	}
	
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);
		this.callbackActivity = (ICommonFragmentCallback) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		// The Done/Cancel bar is installed before inflating the form; its buttons are routed to
		// onClick.
		showEditBar(inflater);
		View view = inflater.inflate(R.layout.fragment_category_edit, container, false);
		// Unregistered again in onDestroyView.
		callbackActivity.registerBackPressListener(this);
		// init layout view
		this.mCategoryTitleEditText = (EditText) view.findViewById(R.id.titleEditText);
		this.mCategoryTypeSpinner = (Spinner) view.findViewById(R.id.categoryTypeSpinner);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		// prepare spinner with CategoryType
		final CategoryElement.ECategoryType[] categoryType = CategoryElement.ECategoryType.values();
		final String[] categoryTypeString = new String[categoryType.length];
		for (int i = 0; i < categoryType.length; i++) {
			// Any constant other than EXPENSE or INCOME gets an empty label.
			String typeTitle = "";
			if (CategoryElement.ECategoryType.EXPENSE == categoryType[i]) {
				typeTitle = getString(R.string.expense);
			} else if (CategoryElement.ECategoryType.INCOME == categoryType[i]) {
				typeTitle = getString(R.string.income);
			}
			categoryTypeString[i] = typeTitle;
		}
		ArrayAdapter<String> adapterCategoryType = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				categoryTypeString);
		adapterCategoryType
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.mCategoryTypeSpinner.setAdapter(adapterCategoryType);
		this.mCategoryTypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position,
							long id) {
						// The listener only logs the choice; the selected type is read again at
						// save time.
						CategoryElement.ECategoryType type = CategoryElement.ECategoryType.values()[position];
						Log.d(TAG, "Category type spinner selected: " + type.name());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// init layout view - BEGIN
		if (EEditMode.CREATE.equals(this.mEditMode)) {
			getActivity().setTitle(getString(R.string.create_category));
			// The preset type is applied only on first creation; after recreation the spinner
			// keeps its restored view state.
			if (savedInstanceState == null) {
				this.mCategoryTypeSpinner.setSelection(this.mCategoryTypeOriginal);
			}
		} else if (EEditMode.EDIT.equals(this.mEditMode)) {
			getActivity().setTitle(getString(R.string.edit_category));
			// In edit mode only the name can change.
			this.mCategoryTypeSpinner.setEnabled(false);
			// Both checks are needed: restored state means the fields already hold user input, and
			// a cleared mFirstTimeInit means this instance has already loaded them once.
			if (savedInstanceState == null && this.mFirstTimeInit) {
				// initialize values only at first initialization
				this.mFirstTimeInit = false;
				CategoryElement categoryElement = CategoryElement.getCategory(getActivity(),
						this.mCategoryId);
				// If the category is not found the fields stay empty and the original title stays
				// "", so any entered title is checked for duplicates.
				if (categoryElement != null) {
					this.mCategoryTitleOriginal = categoryElement.getName();
					this.mCategoryTypeOriginal = categoryElement.getType();
					this.mCategoryTitleEditText.setText(categoryElement.getName());
					this.mCategoryTypeSpinner.setSelection(categoryElement.getType());
				}
			}
		}
		// init layout view - END
	}

	/** displays Done Cancel custom action bar */
	private void showEditBar(LayoutInflater inflater) {
		// show editbar - BEGIN
		View v = inflater.inflate(R.layout.actionbar_custom_view_done_cancel, null);
		// Both buttons are routed to onClick, which tells them apart by id.
		v.findViewById(R.id.actionbar_done).setOnClickListener(this);
		v.findViewById(R.id.actionbar_cancel).setOnClickListener(this);
		// The host must be an ActionBarActivity for this cast to succeed.
		ActionBar actionBar = ((ActionBarActivity) getActivity())
				.getSupportActionBar();
		// The mask covers four flags but the value sets only DISPLAY_SHOW_CUSTOM, so home, up and
		// title are turned off and the custom view is turned on.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM
						| ActionBar.DISPLAY_HOME_AS_UP
						| ActionBar.DISPLAY_SHOW_TITLE
						| ActionBar.DISPLAY_SHOW_HOME);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(v, layoutParams);
		// show editbar - END
	}

	/** hides edit bar */
	private void hideEditBar() {
		ActionBar actionBar = ((ActionBarActivity) getActivity())
				.getSupportActionBar();
		// The single-argument call replaces all display options, which clears DISPLAY_SHOW_CUSTOM
		// while restoring home, up and title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setCustomView(null);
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
		hideEditBar();
		callbackActivity.unregisterBackPressListener(this);
		// Leaves the host's back-press blocking switched off once this form is gone.
		callbackActivity.setBlockBackPress(false);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// The keyboard is closed using the title field's window token after its focus is cleared.
		this.mCategoryTitleEditText.clearFocus();
		imm.hideSoftInputFromWindow(this.mCategoryTitleEditText.getWindowToken(), 0);
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		GATracker.trackScreen(TrackedScreen.CATEGORY_EDIT);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// All four values are stored so onCreate can rebuild the form without its arguments.
		outState.putString(KEY_EDIT_MODE, this.mEditMode.name());
		outState.putLong(KEY_CATEGORY_ID, this.mCategoryId);
		outState.putString(KEY_CATEGORY_TITLE_ORIGINAL, this.mCategoryTitleOriginal);
		outState.putInt(KEY_CATEGORY_TYPE_ORIGINAL, this.mCategoryTypeOriginal);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		Log.d(TAG, "onViewStateRestored() savedInstanceState=" + savedInstanceState);
		super.onViewStateRestored(savedInstanceState);
	}

	// BEGIN - OnClick
	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick() v=" + v.getId());
		// Dispatches by view id between the Done and Cancel buttons of the custom bar.
		if (R.id.actionbar_done == v.getId()) {
			onDoneClicked();
		} else if (R.id.actionbar_cancel == v.getId()) {
			onCancelClicked();
		}
	}
	
	/** Done edit action bar button was clicked */
	private void onDoneClicked() {
		Log.d(TAG, "onDoneClicked()");
		// Saves and leaves only when validation passes; on failure the form stays open with the
		// error shown.
		if (checkCategory()) {
			saveCategory();
			callbackActivity.goBack(this);
		}
	}
	
	/** Cancel edit action bar button was clicked */
	private void onCancelClicked() {
		Log.d(TAG, "onCancelClicked()");
		// Leaves without saving, discarding any input.
		callbackActivity.goBack(this);
	}
	// END - OnClick

	// BEGIN - IBackPressListner
	@Override
	public void backPressed() {
		// A back press is only logged; nothing is saved.
		Log.d(TAG, "backPressed()");
	}
	// END - IBackPressListner
	
	// BEGIN - Utils
	/** checks category values for errors */
	private boolean checkCategory() {
		Log.d(TAG, "checkCategory()");
		boolean result = false;
		// check category title - BEGIN
		String categoryTitle = this.mCategoryTitleEditText.getText() == null ? null
				: this.mCategoryTitleEditText.getText().toString().trim();
		// The title is trimmed first, so "   " becomes empty and is rejected. Otherwise the
		// duplicate check runs only when the title differs case-insensitively from the original:
		// renaming "food" to "Food" skips it, while a new title is looked up in the Dbaccounts
		// NAME column.
		if (categoryTitle == null || categoryTitle.isEmpty()) {
			// category title must not be empty
			this.mCategoryTitleEditText.setError(getString(R.string.not_valid_name));
			Toast.makeText(getActivity(), getString(R.string.not_valid_name), Toast.LENGTH_SHORT).show();
		} else if (!this.mCategoryTitleOriginal.toUpperCase()
				.equals(categoryTitle.toUpperCase()) &&
				CommonUtils.recordExists(getActivity(),
						PBContent.Dbaccounts.CONTENT_URI,
						PBContent.Dbaccounts.Columns.NAME, categoryTitle, false)) {
			// category with this name already exists
			this.mCategoryTitleEditText.setError(getString(R.string.category_with_this_name_already_exists));
			Toast.makeText(getActivity(), getString(R.string.category_with_this_name_already_exists), Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		// check category title - END
		return result;
	}
	
	/** saves category based on user's entry */
	private boolean saveCategory() {
		Log.d(TAG, "saveCategory()");
		boolean result = false;
		// A fresh element is built from the form with priority 0 and an empty description.
		CategoryElement categoryElement = new CategoryElement();
		categoryElement.setName(this.mCategoryTitleEditText.getText().toString()
				.trim());
		// The spinner position is stored as the category type.
		categoryElement.setType(this.mCategoryTypeSpinner
				.getSelectedItemPosition());
		categoryElement.setPriority(0);
		categoryElement.setDescription("");
		// result intent
		Intent intent = new Intent();
		String toastText = null;
		// save category - BEGIN
		if (EEditMode.CREATE.equals(this.mEditMode)) {
			// create category
			long categoryId = CategoryElement.createCategory(getActivity(), categoryElement);
			// The id returned for the new category is put into the result intent.
			intent.putExtra(KEY_CATEGORY_ID, categoryId);
			Log.d(TAG, "created category id="+categoryId);
			toastText = getString(R.string.category_created);
		} else if (EEditMode.EDIT.equals(this.mEditMode)) {
			// update category
			CategoryElement originCategoryElement = CategoryElement
					.getCategory(getActivity(),	mCategoryId); 
			// When nothing changed this returns false before the toast and before the target is
			// notified; onDoneClicked still goes back.
			if (originCategoryElement.isContentEqual(categoryElement)) {
				// nothing to do, nothing changed
				return result;
			}
			// Setting the id makes the update apply to the existing category.
			categoryElement.setId(this.mCategoryId);
			intent.putExtra(KEY_CATEGORY_ID, this.mCategoryId);
			// update category
			int rows = CategoryElement.updateCategory(getActivity(), categoryElement);
			Log.d(TAG, "updated rows (category id=" + mCategoryId + "): " + rows);
			toastText = getString(R.string.category_updated);
		}
		result = true;
		// The toast text depends on the mode: category created or category updated.
		Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
		// save category - END
		if (intent != null && getTargetFragment() != null) {
			// The target fragment, if one is set, receives the caller's request code, RESULT_OK
			// and the intent carrying the category id.
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		}
		return result;
	}
	// END - Utils
}
