/*
 * Shows the transactions of the currently selected budget as a list, narrowed by a type spinner, a
 * category spinner and a date range chosen from an action bar popup. onCreate restores the filter
 * fields from arguments or saved state; the spinners, the date bar and onCreateLoader all read
 * those fields, and every filter change ends in restartTransactionLoaders, whose cursor
 * onLoadFinished swaps into a TransactionCursorAdapter. The host activity supplies navigation, the
 * ad view and budget and ad notifications through ICommonFragmentCallback, and is also cast to
 * PocketBudget for drawer control. Default shared preferences carry the selected budget id, the
 * custom date range and a one-shot flag that forces the custom date filter. On Honeycomb and
 * later, a multi-choice action mode lets the user delete several rows at once.
 */
package com.zentedex.budgettracker.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.ELoaders;
import com.zentedex.budgettracker.db.StatisticalData;
import com.zentedex.budgettracker.db.TransactionCursorAdapter;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.elements.CategoryElement;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.fragments.util.TransactionFilter;
import com.zentedex.budgettracker.navigation.SpinnerItem;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.tracking.TransactionListTrackedEvent;
import com.zentedex.budgettracker.util.CommonUtils;
import com.zentedex.budgettracker.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own listener for list clicks, loader callbacks, spinner selections, popup
 * menu clicks, budget changes and ad loading. Both spinners therefore share one onItemSelected,
 * which tells them apart by view id.
 */
public class Transactions extends ListFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener, PopupMenu.OnMenuItemClickListener, IBudgetSelectedListener, IAdLoadedListener {

    public final static String TAG = "Transactions";

    /**
     * Set in onAttach and used from onCreateView onward; the listeners registered through it in
     * onCreateView are unregistered in onDestroyView.
     */
    private ICommonFragmentCallback callbackActivity;

    // data
    private StatisticalData mStats;

    // view elements
    private Spinner mTypeFilterSpinner;
    /**
     * Despite the layout id it is looked up by, this spinner lists categories, and its item ids
     * are category ids or SELECTED_CATEGORY_ALL.
     */
    private Spinner mCategoryFilterSpinner;
    private LinearLayout mTopDateFilterLinearLayout;
    private TextView mTopDateFilterTextView;
    private LinearLayout mBottomLinearLayout;

    // selections
    private TransactionFilter.EType mSelectedTypeFilter;
    /**
     * Either a category id or TransactionFilter.SELECTED_CATEGORY_ALL; populateCategorySpinner
     * matches it against SpinnerItem ids to choose the preselected row.
     */
    private long mSelectedCategoryFilter;
    private TransactionFilter.EDateFilter mSelectedDateFilter;
    /**
     * Bounds of the date range as millisecond timestamps, passed unchanged to the loader query;
     * refreshDateFilter resets both to SELECTED_DATE_FILTER_ALL_TIME when the filter is ALL_TIME.
     */
    private long mSelectedDateFilterFrom;
    private long mSelectedDateFilterTill;

    // helpers
    private int mTypeFilterPosition;
    /**
     * Spinner positions at the last loader restart triggered through transactionsListRefresh,
     * which compares them with the current positions to skip a reload when nothing moved;
     * budgetSelected sets both to -1 to force one.
     */
    private int mCategoryFilterPosition;

    // saved instance keys
    public final static String KEY_SELECTED_TYPE_FILTER = "KEY_SELECTED_TYPE_FILTER";
    /**
     * The same five keys name both the fragment arguments read on first creation and the entries
     * written in onSaveInstanceState, so a caller building the arguments must use them.
     */
    public final static String KEY_SELECTED_CATEGORY_FILTER = "KEY_SELECTED_CATEGORY_FILTER";
    public final static String KEY_SELECTED_DATE_FILTER = "KEY_SELECTED_DATE_FILTER";
    public final static String KEY_SELECTED_DATE_FILTER_FROM = "KEY_SELECTED_DATE_FILTER_FROM";
    public final static String KEY_SELECTED_DATE_FILTER_TILL = "KEY_SELECTED_DATE_FILTER_TILL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() savedInstanceState=" + savedInstanceState);
        super.onCreate(savedInstanceState);

        // actionbar options menu
        setHasOptionsMenu(true);

        // handle savedInstanceState / arguments
        if (savedInstanceState == null) {
            // On first creation the arguments are required: the type and date filter names are
            // turned into enum constants with valueOf, which throws when a name is absent or
            // unknown, while the category and both date bounds fall back to the ALL defaults.
            Bundle args = getArguments();

            mSelectedTypeFilter = TransactionFilter.EType.valueOf(args.getString(KEY_SELECTED_TYPE_FILTER));
            mSelectedCategoryFilter = args.getLong(KEY_SELECTED_CATEGORY_FILTER, TransactionFilter.SELECTED_CATEGORY_ALL);
            mSelectedDateFilter = TransactionFilter.EDateFilter.valueOf(args.getString(KEY_SELECTED_DATE_FILTER));
            mSelectedDateFilterFrom = args.getLong(KEY_SELECTED_DATE_FILTER_FROM, TransactionFilter.SELECTED_DATE_FILTER_ALL_TIME);
            mSelectedDateFilterTill = args.getLong(KEY_SELECTED_DATE_FILTER_TILL, TransactionFilter.SELECTED_DATE_FILTER_ALL_TIME);

        } else {

            // On re-creation the values written by onSaveInstanceState are read back; all five
            // keys are always written there, so the getLong default of 0 is not reached.
            mSelectedTypeFilter = TransactionFilter.EType.valueOf(savedInstanceState.getString(KEY_SELECTED_TYPE_FILTER));
            mSelectedCategoryFilter = savedInstanceState.getLong(KEY_SELECTED_CATEGORY_FILTER);
            mSelectedDateFilter = TransactionFilter.EDateFilter.valueOf(savedInstanceState.getString(KEY_SELECTED_DATE_FILTER));
            mSelectedDateFilterFrom = savedInstanceState.getLong(KEY_SELECTED_DATE_FILTER_FROM);
            mSelectedDateFilterTill = savedInstanceState.getLong(KEY_SELECTED_DATE_FILTER_TILL);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach()");
        // The cast below throws ClassCastException when the host activity does not implement
        // ICommonFragmentCallback, so any activity hosting this fragment must implement it.
        super.onAttach(activity);

        // Activity callbacks binding
        callbackActivity = (ICommonFragmentCallback) activity;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        // Registration happens per view creation and is paired with unregistration in
        // onDestroyView, so a view recreated after a back stack return registers again instead of
        // twice.
        View v = inflater.inflate(R.layout.fragment_transactions_list, container, false);

        // listeners
        callbackActivity.registerBudgetSelectedListener(this);
        // From here on adLoaded and budgetSelected can be called by the activity, and both touch
        // the views looked up below.
        callbackActivity.registerAdLoadedListener(this);

        // view elements
        mTypeFilterSpinner = (Spinner) v.findViewById(R.id.transactionListTypeFilter);
        // Every view field is assigned here; onActivityCreated, the ad methods and the spinner
        // callbacks all rely on them being set before they run.
        mCategoryFilterSpinner = (Spinner) v.findViewById(R.id.transactionListAccountFilter);
        mTopDateFilterLinearLayout = (LinearLayout) v.findViewById(R.id.transactionListTopDateFilter);
        mTopDateFilterTextView = (TextView) v.findViewById(R.id.transactionListTopDateFilterText);
        mBottomLinearLayout = (LinearLayout) v.findViewById(R.id.bottomLinearLayout);

        return v;
    }

    /**
     * Builds the screen's behaviour once the view exists. The order matters: mStats must exist
     * before the loader is created, because onCreateLoader queries through it, and
     * refreshDateFilter runs after initLoader to compute the current date bounds and restart the
     * loader with them.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");

        super.onActivityCreated(savedInstanceState);

        // data
        mStats = new StatisticalData();

        // title of selected budget
        refreshTitle();

        // force by date filter update
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        // The flag acts once: when set, the date filter becomes CUSTOM and the flag is cleared
        // with a synchronous commit, so a later re-creation keeps whatever filter is then current.
        if (preferences.getBoolean("PREF_IS_TRANSACTION_DATE_FILTER_UPDATED", false)) {
        	mSelectedDateFilter = TransactionFilter.EDateFilter.CUSTOM;
        	editor.putBoolean("PREF_IS_TRANSACTION_DATE_FILTER_UPDATED", false);
        	editor.commit();
        }

        // options lists
        populateTransactionTypeSpinner();
        // The category spinner's contents depend on mSelectedTypeFilter, which onCreate has
        // already set, so the category list matches the restored type.
        populateCategorySpinner();

        // list adapter
        TransactionCursorAdapter adapter = new TransactionCursorAdapter(getActivity(), null, 0);
        // The adapter starts without a cursor; rows appear only when onLoadFinished swaps in the
        // loader's cursor. The loader is then started through the activity's support loader
        // manager under the ALL_TRANSACTIONS id, with this fragment as callbacks.
        setListAdapter(adapter);

        // transactions list
        getActivity().getSupportLoaderManager().initLoader(ELoaders.ALL_TRANSACTIONS.getId(), null, this);

        // date filter
        refreshDateFilter();

        // select event
        getListView().setOnItemClickListener(this);

        // The modal multi-choice mode and its listener only exist from API 11, so on older devices
        // no rows can be selected for deletion.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // delete events
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            // In this mode a long press starts a contextual action bar; checked rows are tracked
            // both in the counter below and in the adapter's selection set, which
            // deleteSelectedTransactions later reads by position.
            getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                // track list selections
                private int nr = 0;

                // nr follows each check and uncheck, so checking three rows and unchecking one
                // leaves a title for 2 transactions; it is reset to 0 when the mode ends.
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    Log.d(TAG, "onItemCheckedStateChanged() position=" + position + " checked=" + (checked ? "true" : "false"));

                    if (checked) {
                        nr++;

                        ((TransactionCursorAdapter) getListAdapter()).setNewSelection(position, checked);
                    } else {
                        nr--;

                        ((TransactionCursorAdapter) getListAdapter()).removeSelection(position);
                    }

                    // The plural resource gets nr both as the quantity that picks the wording and
                    // as the number shown.
                    mode.setTitle(getResources().getQuantityString(R.plurals.transactions_selected, nr, nr));
                }

                // Only the delete action is handled. It asks for confirmation in a dialog whose
                // title and message use the adapter's count of checked positions; either button
                // finishes the mode.
                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_context_transaction_delete:

                            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());

                            // title
                            bld.setTitle(getResources().getQuantityString(R.plurals.delete_selected_transactions, ((TransactionCursorAdapter) getListAdapter()).getCurrentCheckedPosition().size()));

                            // message
                            bld.setMessage(getResources().getQuantityString(R.plurals.transactions_delete_selected_confirmation, ((TransactionCursorAdapter) getListAdapter()).getCurrentCheckedPosition().size(), ((TransactionCursorAdapter) getListAdapter()).getCurrentCheckedPosition().size()));

                            // delete button
                            bld.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The deletion reads the checked positions before
                                    // mode.finish(), because finishing runs onDestroyActionMode,
                                    // which clears the adapter's selection.
                                    deleteSelectedTransactions(((TransactionCursorAdapter) getListAdapter()).getCurrentCheckedPosition());
                                    mode.finish();
                                }
                            });

                            // cancel button
                            bld.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mode.finish();
                                }
                            });

                            // show dialog
                            bld.create().show();

                            // Returning true marks the click as consumed; the default branch
                            // returns false and leaves other items to the system.
                            return true;

                        default:
                            return false;
                    }
                }

                // While the mode is active, the drawer and both filter spinners are disabled and
                // onDestroyActionMode enables them again; the cast requires the host to be a
                // PocketBudget.
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Inflate the menu for the CAB
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.transaction_context, menu);

                    // disable navigation panel
                    ((PocketBudget) getActivity()).disableDrawer();

                    // disable top spinners
                    mTypeFilterSpinner.setEnabled(false);
                    mCategoryFilterSpinner.setEnabled(false);

                    return true;
                }

                // Runs however the mode ends, whether after a dialog button or the back key, and
                // clears both the adapter's selection and the counter so the next mode starts from
                // zero.
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    ((TransactionCursorAdapter) getListAdapter()).clearSelection();
                    nr = 0;

                    // enable top spinners
                    mTypeFilterSpinner.setEnabled(true);
                    mCategoryFilterSpinner.setEnabled(true);

                    // enable navigation panel
                    ((PocketBudget) getActivity()).enableDrawer();
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // False reports that the menu was not changed.
                    return false;
                }
            });
        }
    }

    /**
     * The budget id comes from preferences with -1 when none is stored; the title changes only
     * when getBudget returns a budget, so otherwise the current title stays.
     */
    private void refreshTitle() {
        Log.d(TAG, "refreshTitle()");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long selectedBudgetId = preferences.getLong("PREF_KEY_SELECTED_BUDGET_ID", -1);
        BudgetElement budget = BudgetElement.getBudget(getActivity(), selectedBudgetId);

        if (budget != null) {
            getActivity().setTitle(budget.getName());
        }
    }

    /**
     * Maps checked list positions to row ids through the adapter, splits them by the adapter's
     * recurrence flag, and deletes each id with that flag, true for recurrent and false otherwise.
     * Sets are used, so an id appears once per group. It must be called before the adapter
     * selection is cleared, and it ends by restarting the loader so the list drops the deleted
     * rows.
     */
    private void deleteSelectedTransactions(Set<Integer> selected) {
        Log.d(TAG, "deleteSelectedTransactions()");

        // collect selected transactions
        Set<Long> toDeleteNonRecurrent = new HashSet<Long>();
        Set<Long> toDeleteRecurrent = new HashSet<Long>();

        for (Integer selectedPosition : selected) {

            // split by recurrence of the transaction at this position
            boolean isCurrentTransactionRecurrent = ((TransactionCursorAdapter) getListAdapter()).isRecurrent(selectedPosition);
            // Recurrence is taken per position from the adapter, so a selection of two plain and
            // one recurring row makes two calls with false and one with true.
            if (isCurrentTransactionRecurrent) {

                // store
                toDeleteRecurrent.add(getListAdapter().getItemId(selectedPosition));

            } else {

                // store
                toDeleteNonRecurrent.add(getListAdapter().getItemId(selectedPosition));
            }
        }

        // if any recurrent
        if (toDeleteRecurrent.size() > 0) {

            for (long recurrentTransId : toDeleteRecurrent) {

                // delete recurrent transactions
                TransactionElement.deleteTransaction(getActivity(), recurrentTransId, true);
            }
        }

        // if any not recurrent
        if (toDeleteNonRecurrent.size() > 0) {

            for (long notRecurrentTransId : toDeleteNonRecurrent) {

                // delete not recurrent transactions
                TransactionElement.deleteTransaction(getActivity(), notRecurrentTransId, false);
            }
        }

        // The toast's plural is chosen by the number of checked positions, for example 3 when
        // three rows were selected.
        Toast.makeText(getActivity(), getResources().getQuantityString(R.plurals.transactions_deleted, selected.size()), Toast.LENGTH_SHORT).show();

        // refresh loaders data
        restartTransactionLoaders();
    }

    // ad

    /**
     * Show ad on screen bottom
     */
    private void showAd() {
        // The container is hidden when the "soundswitcher" preference is true, when the activity
        // has no ad view or when the ad has not loaded; only otherwise is the ad view attached.
        Log.d(TAG, "showAd()");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // All three conditions are read on each call, so a later adLoaded or onResume can show an
        // ad that was hidden before.
        if (preferences.getBoolean("soundswitcher", false) || callbackActivity.getAdView() == null || !callbackActivity.isAdLoaded()) {

            // hide
            mBottomLinearLayout.setVisibility(View.GONE);

        } else {

            // hide just in case
            hideAd();

            // add ad
            mBottomLinearLayout.addView(callbackActivity.getAdView());

            // display
            mBottomLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide ad from screen
     */
    private void hideAd() {
        Log.d(TAG, "hideAd()");

        // Only the container's children are removed here and its visibility is left as is; nothing
        // happens when the activity has no ad view.
        if (callbackActivity.getAdView() != null) {

            if (mBottomLinearLayout.getChildCount() > 0) {
                mBottomLinearLayout.removeAllViews();
            }

        }
    }

    /**
     * Called by the activity once it is registered in onCreateView; showAd checks the loaded state
     * again before attaching the ad view.
     */
    @Override
    public void adLoaded() {
        Log.d(TAG, "adLoaded()");

        // display ad
        showAd();
    }

    /**
     * The ad view is detached from the container and attached again after the configuration
     * change; showAd also clears the container itself first, because ViewGroup.addView throws when
     * the view already has a parent.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        // configuration changed, so reset ad
        hideAd();
        showAd();
    }

    // populate transaction type spinner

    private void populateTransactionTypeSpinner() {
        // One item per EType constant in declaration order, with the item id from getTypeId and
        // the label from getTitleResId; the row whose id matches mSelectedTypeFilter is
        // preselected, falling back to row 0.
        List<SpinnerItem> typeFilter = new ArrayList<SpinnerItem>();

        for (int i = 0; i < TransactionFilter.EType.values().length; i++) {
            typeFilter.add(new SpinnerItem(TransactionFilter.EType.values()[i].getTypeId(), getString(TransactionFilter.EType.values()[i].getTitleResId())));
        }

        // create type filter adapter
        ArrayAdapter<SpinnerItem> typeFilterAdapter = new ArrayAdapter<SpinnerItem>(getActivity(), android.R.layout.simple_spinner_item, typeFilter);
        typeFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // set default selection
        int selectedOption = 0;
        for (int i = 0; i < typeFilter.size(); i++) {
            if (typeFilter.get(i).getId() == mSelectedTypeFilter.getTypeId()) {
                selectedOption = i;
                break;
            }
        }

        // The position is recorded and the listener attached only after the adapter and selection
        // are set, so transactionsListRefresh later sees no change for this position.
        mTypeFilterSpinner.setAdapter(typeFilterAdapter);
        mTypeFilterSpinner.setSelection(selectedOption);
        mTypeFilterPosition = selectedOption;
        mTypeFilterSpinner.setOnItemSelectedListener(this);
    }

    // populate category filter spinner

    private void populateCategorySpinner() {

        // Chooses which category types are listed: EXPENSE gives only expense categories, INCOME
        // only income ones, and any other type filter, such as RECURRING, gives both.
        CategoryElement.ECategoryType[] types;

        if (TransactionFilter.EType.EXPENSE == mSelectedTypeFilter) {
            types = new CategoryElement.ECategoryType[] { CategoryElement.ECategoryType.EXPENSE };

        } else if (TransactionFilter.EType.INCOME == mSelectedTypeFilter) {
            types = new CategoryElement.ECategoryType[] { CategoryElement.ECategoryType.INCOME };

        } else {
            types = new CategoryElement.ECategoryType[] { CategoryElement.ECategoryType.EXPENSE, CategoryElement.ECategoryType.INCOME };
        }

        CategoryElement[] categories = CategoryElement.getAllCategories(getActivity(), types);
		List<SpinnerItem> categoryFilter = new ArrayList<SpinnerItem>();
        // The "all categories" item is always row 0 with id SELECTED_CATEGORY_ALL, so the list is
        // never empty even when getAllCategories returns null or an empty array.
        categoryFilter.add(new SpinnerItem(TransactionFilter.SELECTED_CATEGORY_ALL, getString(R.string.all_categories)));

        if(categories != null && categories.length > 0) {
            for(int i=0; i < categories.length; i++) {
                // Each label is the type acronym string in parentheses followed by the category
                // name, the acronym chosen by comparing the category's type with the expense type
                // code.
                categoryFilter.add(new SpinnerItem(categories[i].getId(), String.format("(%s) %s", (categories[i].getType() == CategoryElement.ECategoryType.EXPENSE.getType() ? getString(R.string.expense_acronym) : getString(R.string.income_acronym)), categories[i].getName())));
            }
        }

        ArrayAdapter<SpinnerItem> categoriesListAdapter = new ArrayAdapter<SpinnerItem>(getActivity(), android.R.layout.simple_spinner_item, categoryFilter);
        categoriesListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // When the stored category is not in the new list, for example an expense category after
        // switching the type to INCOME, the selection falls back to row 0, "all categories".
        int selectedOption = 0;
        for(int i=0; i < categoryFilter.size(); i++) {
            if (categoryFilter.get(i).getId() == mSelectedCategoryFilter) {
                selectedOption = i;
                break;
            }
        }

        mCategoryFilterSpinner.setAdapter(categoriesListAdapter);
        mCategoryFilterSpinner.setSelection(selectedOption);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mCategoryFilterSpinner.setSelection(selectedOption, true);
        }

        // Recording the position before attaching the listener keeps transactionsListRefresh from
        // seeing a change for the position just set.
        mCategoryFilterPosition = selectedOption;
        mCategoryFilterSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Recomputes the date bounds for the current filter, shows or hides the date bar, and always
     * restarts the loader, including for ALL_TIME, so the list matches the new bounds.
     */
    private void refreshDateFilter() {
        Log.d(TAG, "refreshDateFilter()");

        // ALL_TIME clears both bounds to SELECTED_DATE_FILTER_ALL_TIME and hides the date bar;
        // every other filter fills the bounds and shows them.
        if(TransactionFilter.EDateFilter.ALL_TIME == mSelectedDateFilter) {

            // reset date and hide display
            mSelectedDateFilterFrom = TransactionFilter.SELECTED_DATE_FILTER_ALL_TIME;
            mSelectedDateFilterTill = TransactionFilter.SELECTED_DATE_FILTER_ALL_TIME;
            mTopDateFilterLinearLayout.setVisibility(View.GONE);

        } else {

            // check for each filter when it was selected
            if(TransactionFilter.EDateFilter.TODAY == mSelectedDateFilter) {
                setDateFilterToday();

            } else if (TransactionFilter.EDateFilter.THIS_MONTH == mSelectedDateFilter) {
                setDateFilterThisMonth();

            } else if (TransactionFilter.EDateFilter.LAST_MONTH == mSelectedDateFilter) {
                setDateFilterLastMonth();

            } else if (TransactionFilter.EDateFilter.MONTH_BEFORE_LAST == mSelectedDateFilter) {
                setDateFilterMonthBeforeLast();

            } else if (TransactionFilter.EDateFilter.CUSTOM == mSelectedDateFilter) {
                setDateFilterCustom();
            }

            String dateFrom = CommonUtils.formatDate(getActivity(), mSelectedDateFilterFrom);
            String dateTill = CommonUtils.formatDate(getActivity(), mSelectedDateFilterTill);

            // TODAY shows only the start date, because both bounds fall on the same day; the other
            // filters show "from ~ till", each date formatted by CommonUtils.formatDate.
            String dateDisplay = (TransactionFilter.EDateFilter.TODAY == mSelectedDateFilter ? dateFrom : String.format("%s ~ %s", dateFrom, dateTill));

            // set data and display
            mTopDateFilterLinearLayout.setVisibility(View.VISIBLE);
            mTopDateFilterTextView.setText(dateDisplay);
        }

        // refresh content by date filter
        Log.d(TAG, "refresh by date filter now");
        restartTransactionLoaders();
    }

    /**
     * Both bounds come from the same current instant, rounded to the start and the end of that day
     * by CommonUtils.
     */
    private void setDateFilterToday() {
        long nowTimestamp = Calendar.getInstance().getTimeInMillis();

        // Just shown transactions on given day selected
        mSelectedDateFilterFrom = CommonUtils.getTimestampRoundedByDayBegin(nowTimestamp);
        mSelectedDateFilterTill = CommonUtils.getTimestampRoundedByDayEnd(nowTimestamp);
    }

    private void setDateFilterThisMonth() {
        // Covers day 1 at 00:00:00.000 to the month's last day at 23:59:59.999, e.g. April runs
        // to the 30th.
        Calendar date = Calendar.getInstance();
        int initYearFrom = date.get(Calendar.YEAR);
        int initMonthFrom = date.get(Calendar.MONTH);
        int initDayFrom = date.getActualMinimum(Calendar.DAY_OF_MONTH);

        int initYearTill = date.get(Calendar.YEAR);
        int initMonthTill = date.get(Calendar.MONTH);
        // getActualMaximum follows the real month length, so February gives 29 in a leap year and
        // 28 otherwise.
        int initDayTill = date.getActualMaximum(Calendar.DAY_OF_MONTH);

        // calendar start date
        Calendar dateFrom = Calendar.getInstance();
        // Calendar.set leaves the milliseconds of the current time in place, and the timestamp is
        // then passed through CommonUtils' day rounding helpers.
        dateFrom.set(initYearFrom, initMonthFrom, initDayFrom, 0, 0, 0);
        mSelectedDateFilterFrom = CommonUtils.getTimestampRoundedByDayBegin(dateFrom.getTimeInMillis());

        // calendar end date
        Calendar dateTill = Calendar.getInstance();
        dateTill.set(initYearTill, initMonthTill, initDayTill, 23, 59, 59);
        mSelectedDateFilterTill = CommonUtils.getTimestampRoundedByDayEnd(dateTill.getTimeInMillis());
    }

    /**
     * Same steps as setDateFilterThisMonth, but on a calendar moved back one month; add rolls the
     * year too, so in January it yields December of the year before.
     */
    private void setDateFilterLastMonth() {
        Calendar date = Calendar.getInstance();
        // The day of the month does not matter after the shift, because only the year, the month
        // and the month's actual first and last day are read, so running on March 31 still yields
        // all of February.
        date.add(Calendar.MONTH, -1);

        int initYearFrom = date.get(Calendar.YEAR);
        int initMonthFrom = date.get(Calendar.MONTH);
        int initDayFrom = date.getActualMinimum(Calendar.DAY_OF_MONTH);

        int initYearTill = date.get(Calendar.YEAR);
        int initMonthTill = date.get(Calendar.MONTH);
        int initDayTill = date.getActualMaximum(Calendar.DAY_OF_MONTH);

        // calendar start date
        Calendar dateFrom = Calendar.getInstance();
        dateFrom.set(initYearFrom, initMonthFrom, initDayFrom, 0, 0, 0);
        mSelectedDateFilterFrom = CommonUtils.getTimestampRoundedByDayBegin(dateFrom.getTimeInMillis());

        // calendar end date
        Calendar dateTill = Calendar.getInstance();
        dateTill.set(initYearTill, initMonthTill, initDayTill, 23, 59, 59);
        mSelectedDateFilterTill = CommonUtils.getTimestampRoundedByDayEnd(dateTill.getTimeInMillis());
    }

    /**
     * Same steps moved back two months, so running in February yields December of the previous
     * year, and in March yields January.
     */
    private void setDateFilterMonthBeforeLast() {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, -2);

        int initYearFrom = date.get(Calendar.YEAR);
        int initMonthFrom = date.get(Calendar.MONTH);
        int initDayFrom = date.getActualMinimum(Calendar.DAY_OF_MONTH);

        int initYearTill = date.get(Calendar.YEAR);
        int initMonthTill = date.get(Calendar.MONTH);
        int initDayTill = date.getActualMaximum(Calendar.DAY_OF_MONTH);

        // calendar start date
        Calendar dateFrom = Calendar.getInstance();
        dateFrom.set(initYearFrom, initMonthFrom, initDayFrom, 0, 0, 0);
        mSelectedDateFilterFrom = CommonUtils.getTimestampRoundedByDayBegin(dateFrom.getTimeInMillis());

        // calendar end date
        Calendar dateTill = Calendar.getInstance();
        dateTill.set(initYearTill, initMonthTill, initDayTill, 23, 59, 59);
        mSelectedDateFilterTill = CommonUtils.getTimestampRoundedByDayEnd(dateTill.getTimeInMillis());
    }

    /**
     * Reads a custom range from preferences, with -1 when a bound is missing; if either bound is
     * -1, the range falls back to today through setDateFilterToday.
     */
    private void setDateFilterCustom() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // period
        mSelectedDateFilterFrom = prefs.getLong("PREF_KEY_KEY_SELECTED_TRANSACTION_DATE_FROM", -1);
        mSelectedDateFilterTill = prefs.getLong("PREF_KEY_KEY_SELECTED_TRANSACTION_DATE_TILL", -1);

        // check against non-proper empty values
        if (mSelectedDateFilterFrom == -1 || mSelectedDateFilterTill == -1) {
        	
        	// set as today
        	setDateFilterToday();
        }
    }

    /**
     * Adds the date filter and create actions to the action bar; onCreate's
     * setHasOptionsMenu(true) is what makes this method get called.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");

        // actionbar menu
        inflater.inflate(R.menu.transactions, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both actions are hidden while the navigation drawer is open; the cast requires the host to
     * be a PocketBudget.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu()");

        // check if navigation drawer is open
        boolean drawerOpen = ((PocketBudget) getActivity()).isDrawerOpen();

        // hide actions if drawer is open
        menu.findItem(R.id.action_transaction_date_filter).setVisible(!drawerOpen);
        menu.findItem(R.id.action_transaction_create).setVisible(!drawerOpen);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The date filter action opens a popup anchored to the action item's view; the create action
     * asks the activity to open an empty transaction form; other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // date filter actions
            case R.id.action_transaction_date_filter:
                Log.d(TAG, "action transaction date filter");
                View itemDateFilter = getActivity().findViewById(item.getItemId());
                // The popup items carry each EDateFilter's typeId as the item id, and
                // onMenuItemClick maps a clicked id back to its constant.
                PopupMenu dateFilterPopupMenu = new PopupMenu(getActivity(), itemDateFilter);
                dateFilterPopupMenu.setOnMenuItemClickListener(this);

                // date filters list
                TransactionFilter.EDateFilter[] dateFilters = TransactionFilter.EDateFilter.values();
                for (int i=0; i < dateFilters.length; i++) {
                    // Items are added in enum order with order i, so item position i matches
                    // dateFilters[i]; the checked item below depends on this.
                    dateFilterPopupMenu.getMenu().add(Menu.NONE, dateFilters[i].getTypeId(), i, dateFilters[i].getTitleResId());
                }

                // Exclusive checkability makes the items behave like radio buttons, so only the
                // current filter shows as checked.
                dateFilterPopupMenu.getMenu().setGroupCheckable(Menu.NONE, true, true);

                // get selected position
                int selected = 0;
                // Finds the current filter's position, for example 2 for the third constant, and
                // falls back to 0 when no constant matches.
                for (int i = 0; i < dateFilters.length; i++) {
                    if (dateFilters[i] == mSelectedDateFilter) {
                        selected = i;
                        break;
                    }
                }

                // display selected item
                dateFilterPopupMenu.getMenu().getItem(selected).setChecked(true);

                // show
                dateFilterPopupMenu.show();

                return true;

            // add transaction
            case R.id.action_transaction_create:
                Log.d(TAG, "action create transaction");

                // display transaction create / edit activity
                callbackActivity.showTransactionCreate(Transactions.this, false, null);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // PopupMenu.OnMenuItemClickListener
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each branch records an analytics event with the filter's name, sets mSelectedDateFilter
        // and calls refreshDateFilter; an item id that matches no filter returns false.
        boolean actionHandled = false;

        // time filter actions
        if(TransactionFilter.EDateFilter.ALL_TIME.getTypeId() == item.getItemId()) {
            Log.d(TAG, "action date filter all time");

            GATracker.trackEvent(new TransactionListTrackedEvent("date_filter", TransactionFilter.EDateFilter.ALL_TIME.name()));

            // all time
            mSelectedDateFilter = TransactionFilter.EDateFilter.ALL_TIME;
            refreshDateFilter();

            actionHandled = true;

        } else if(TransactionFilter.EDateFilter.TODAY.getTypeId() == item.getItemId()) {
            Log.d(TAG, "action date filter today");

            GATracker.trackEvent(new TransactionListTrackedEvent("date_filter", TransactionFilter.EDateFilter.TODAY.name()));

            mSelectedDateFilter = TransactionFilter.EDateFilter.TODAY;
            refreshDateFilter();

            actionHandled = true;

        } else if(TransactionFilter.EDateFilter.THIS_MONTH.getTypeId() == item.getItemId()) {
            Log.d(TAG, "action date filter this month");

            GATracker.trackEvent(new TransactionListTrackedEvent("date_filter", TransactionFilter.EDateFilter.THIS_MONTH.name()));

            mSelectedDateFilter = TransactionFilter.EDateFilter.THIS_MONTH;
            refreshDateFilter();

            actionHandled = true;

        } else if(TransactionFilter.EDateFilter.LAST_MONTH.getTypeId() == item.getItemId()) {
            Log.d(TAG, "action date filter last month");

            GATracker.trackEvent(new TransactionListTrackedEvent("date_filter", TransactionFilter.EDateFilter.LAST_MONTH.name()));

            mSelectedDateFilter = TransactionFilter.EDateFilter.LAST_MONTH;
            refreshDateFilter();

            actionHandled = true;

        } else if(TransactionFilter.EDateFilter.MONTH_BEFORE_LAST.getTypeId() == item.getItemId()) {
            Log.d(TAG, "action date filter month before last");

            GATracker.trackEvent(new TransactionListTrackedEvent("date_filter", TransactionFilter.EDateFilter.MONTH_BEFORE_LAST.name()));

            mSelectedDateFilter = TransactionFilter.EDateFilter.MONTH_BEFORE_LAST;
            refreshDateFilter();

            actionHandled = true;

        } else if(TransactionFilter.EDateFilter.CUSTOM.getTypeId() == item.getItemId()) {
            Log.d(TAG, "action date filter custom");

            GATracker.trackEvent(new TransactionListTrackedEvent("date_filter", TransactionFilter.EDateFilter.CUSTOM.name()));

            // mSelectedDateFilter is not changed here; the switch to CUSTOM happens in
            // onActivityCreated when PREF_IS_TRANSACTION_DATE_FILTER_UPDATED is true.
            onCustomDateFilterSelected();

            actionHandled = true;
        }

        return actionHandled;
    }

    private void onCustomDateFilterSelected() {
        Log.d(TAG, "onCustomDateFilterSelected()");

        // information for which view date selection is called
        Bundle args = new Bundle();
        // KEY_MODE tells the custom date filter screen that it was opened for transactions, using
        // the TRANSACTIONS mode name.
        args.putString("KEY_MODE", CustomDateFilter.EMode.TRANSACTIONS.name());

        // display custom date filter
        callbackActivity.showCustomDateFilter(Transactions.this, args);
    }

    // budget selection event
    @Override
    public void budgetSelected() {
        // After a budget change the title is refreshed, and both stored positions are set to -1,
        // which differs from any row position in the filled spinners. transactionsListRefresh
        // therefore restarts the loader, and onCreateLoader rereads the budget id from
        // preferences.
        Log.d(TAG, "budgetSelected()");

        refreshTitle();

        // hard reset selections to trigger transaction refresh
        mTypeFilterPosition = -1;
        mCategoryFilterPosition = -1;

        transactionsListRefresh();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        super.onDestroyView();

        // listeners
        callbackActivity.unregisterBudgetSelectedListener(this);
        // Pairs with the registrations in onCreateView, so the activity stops calling into a
        // fragment whose views are gone.
        callbackActivity.unregisterAdLoadedListener(this);
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach()");

        super.onDetach();
    }

    /**
     * Removing the ad view on pause frees it to be attached elsewhere while this fragment is not
     * in front.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");

        super.onPause();

        // hide ad
        hideAd();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");

        // The activity is told that this fragment is the resumed top fragment, the screen is
        // recorded for analytics, and showAd attaches the ad again if the conditions allow.
        super.onResume();

        // update display
        callbackActivity.topFragmentResumed(ETopFragments.TRANSACTIONS);

        // google analytics screen name
        GATracker.trackScreen(TrackedScreen.TRANSACTIONS);

        // show ad
        showAd();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState()");

        super.onSaveInstanceState(outState);

        // Saves the five filter values under the keys onCreate reads back on re-creation; the enum
        // filters are stored by name because valueOf is used to restore them.
        outState.putString(KEY_SELECTED_TYPE_FILTER, mSelectedTypeFilter.name());
        outState.putLong(KEY_SELECTED_CATEGORY_FILTER, mSelectedCategoryFilter);
        outState.putString(KEY_SELECTED_DATE_FILTER, mSelectedDateFilter.name());
        outState.putLong(KEY_SELECTED_DATE_FILTER_FROM, mSelectedDateFilterFrom);
        outState.putLong(KEY_SELECTED_DATE_FILTER_TILL, mSelectedDateFilterTill);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored() savedInstanceState=" + savedInstanceState);

        super.onViewStateRestored(savedInstanceState);
    }

    // select an item event
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick() position=" + position + " id=" + id);

        // Recurrence is read from the row itself: the transaction counts as recurring only when
        // the row's recurrentTextView is visible. The id passed on is the row id supplied by the
        // adapter.
        TextView recurrentTransactionTextView = (TextView) view.findViewById(R.id.recurrentTextView);
        boolean isRecurrent = (recurrentTransactionTextView.getVisibility() != View.VISIBLE ? false : true);

        // display transaction details view
        callbackActivity.showTransactionDetail(Transactions.this, id, isRecurrent);
    }

    // loader for transaction data
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader() id=" + id);

        // Returns null for any id other than ALL_TRANSACTIONS, the only loader this fragment
        // starts.
        CursorLoader cursorLoader = null;

        // Builds the query from the current fields, so restartLoader picks up any filter change.
        // The budget id is -1 when none is stored.
        if (ELoaders.ALL_TRANSACTIONS.getId() == id) {

            // current selected budget id
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            long selectedBudgetId = preferences.getLong("PREF_KEY_SELECTED_BUDGET_ID", -1);

            // shown transactions are only recurring
            boolean showRecurring = false;

            int typeFilter = TransactionFilter.SELECTED_TRANSACTION_TYPES_ALL;
            // EXPENSE and INCOME map to their transaction type codes. RECURRING keeps all types
            // but sets showRecurring; the remaining type keeps all types with showRecurring false.
            if (TransactionFilter.EType.EXPENSE == mSelectedTypeFilter) {
                typeFilter = TransactionElement.ETransactionType.EXPENSE.getType();

            } else if (TransactionFilter.EType.INCOME == mSelectedTypeFilter) {
                typeFilter = TransactionElement.ETransactionType.INCOME.getType();

            } else if (TransactionFilter.EType.RECURRING == mSelectedTypeFilter) {
                showRecurring = true;
            }

            // category filter
            long categoryFilter = TransactionFilter.SELECTED_CATEGORY_ALL;
            if (mSelectedCategoryFilter != TransactionFilter.SELECTED_CATEGORY_ALL) {
                categoryFilter = mSelectedCategoryFilter;
            }

            // mStats is created in onActivityCreated before the loader is first started, so it is
            // set whenever this runs.
            cursorLoader = mStats.getAllTransactionsForBudget(getActivity(), selectedBudgetId, typeFilter, categoryFilter, mSelectedDateFilterFrom, mSelectedDateFilterTill, showRecurring);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished() id=" + loader.getId() + " cursorLoader=" + loader + " cursor=" + cursor);

        // The new cursor replaces the adapter's current one; swapCursor does not close the old
        // cursor, which stays owned by the loader.
        if (ELoaders.ALL_TRANSACTIONS.getId() == loader.getId()) {

            // add data in list
            ((TransactionCursorAdapter) getListAdapter()).swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset() id=" + loader.getId() + " cursorLoader=" + loader);

        // Swapping in null drops the adapter's reference to a cursor the loader is about to close,
        // leaving the list empty.
        if (ELoaders.ALL_TRANSACTIONS.getId() == loader.getId()) {

            // remove data from list
            ((TransactionCursorAdapter) getListAdapter()).swapCursor(null);
        }
    }

    // item selection in spinner event
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The type branch maps the item id back to its EType and rebuilds the category list for
        // that type; only the category branch stores the category and calls
        // transactionsListRefresh.
        Log.d(TAG, "onItemSelected() parent=" + adapterView.getId());

        if(mTypeFilterSpinner.getId() == adapterView.getId()) {

            // get current spinner selection
            SpinnerItem selectedItem = (SpinnerItem) mTypeFilterSpinner.getAdapter().getItem(position);

            // set new selection
            mSelectedTypeFilter = TransactionFilter.EType.valueOf((int) selectedItem.getId());

            Log.d(TAG, "mSelectedTypeFilter=" + mSelectedTypeFilter);

            // The category list must follow the type filter, for example switching to INCOME
            // leaves only income categories plus "all categories".
            populateCategorySpinner();

        } else if(mCategoryFilterSpinner.getId() == adapterView.getId()) {

            // get current spinner selection
            SpinnerItem selectedItem = (SpinnerItem) mCategoryFilterSpinner.getAdapter().getItem(position);

            // set new selection
            mSelectedCategoryFilter = selectedItem.getId();

            Log.d(TAG, "mSelectedCategoryFilter=" + mSelectedCategoryFilter);
            Log.d(TAG, "refresh from category filter spinner");

            // The reload goes through transactionsListRefresh, so a selection at the same
            // positions as the last reload does not restart the loader.
            transactionsListRefresh();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // method override, but nothing to be done
    }

    // refresh transactions data for list
    private void transactionsListRefresh() {
        // Restarts the loader only when the type or the category spinner position differs from the
        // stored one. For example, type 0 to 1 with category 0 unchanged reloads and stores 1 and
        // 0, while a repeat callback for 1 and 0 does nothing.
        Log.d(TAG, "transactionsListRefresh()");

        int newTypeFilterPosition = mTypeFilterSpinner.getSelectedItemPosition();
        int newCategoryFilterPosition = mCategoryFilterSpinner.getSelectedItemPosition();

        if(newTypeFilterPosition != mTypeFilterPosition || newCategoryFilterPosition != mCategoryFilterPosition) {
            Log.d(TAG, "refresh now");

            // refresh select positions
            mTypeFilterPosition = newTypeFilterPosition;
            mCategoryFilterPosition = newCategoryFilterPosition;

            // refresh content by selected type filters
            restartTransactionLoaders();

        } else {
            Log.d(TAG, "no refresh");
        }
    }

    // refresh loaders
    private void restartTransactionLoaders() {
        // restartLoader discards the current loader and calls onCreateLoader again, so the new
        // query uses the filter fields as they are now.
        getActivity().getSupportLoaderManager().restartLoader(ELoaders.ALL_TRANSACTIONS.getId(), null, Transactions.this);
    }
}
