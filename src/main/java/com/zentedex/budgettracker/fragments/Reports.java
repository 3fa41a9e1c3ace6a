/*
 * Shows a reports screen for one budget. It draws either a horizontal bar chart of per-category
 * amounts for one transaction type, or a line chart of the balance over time, above a summary
 * label with incomes, expenses and their difference. The selected report, date range, budget,
 * transaction type and graph resolution live in fields that onCreate fills from arguments or saved
 * state and onSaveInstanceState writes back. The action bar list, the options popups and the two
 * spinners each change one of these fields and then start a refresh. A refresh cancels the running
 * tasks and launches an AsyncTask that queries StatisticalData off the main thread and draws its
 * result in onPostExecute. The host activity must implement ICommonFragmentCallback and supplies
 * the ad view, the info dialog and the custom date picker.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraphHorizontal;
import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;
import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.db.StatisticalData;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.fragments.util.ColorProvider;
import com.zentedex.budgettracker.fragments.util.TransactionFilter;
import com.zentedex.budgettracker.navigation.SpinnerItem;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.ReportsTrackedEvent;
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

/**
 * Reports: show graphical representation of budget statistics.
 */
public class Reports extends Fragment implements ActionBar.OnNavigationListener, IAdLoadedListener {
    public static final String TAG = "Reports";
    /**
     * Bundle keys shared by the caller's arguments and the saved instance state; onCreate reads
     * both bundles with these same names, and enum selections are stored by their name() string.
     */
    public static final String KEY_SELECTED_DATE_FILTER = "KEY_SELECTED_DATE_FILTER";
    public static final String KEY_SELECTED_DATE_FILTER_FROM = "KEY_SELECTED_DATE_FILTER_FROM";
    public static final String KEY_SELECTED_DATE_FILTER_TILL = "KEY_SELECTED_DATE_FILTER_TILL";
    /**
     * A budget id of -1 means no budget was chosen; populateBudgetSelector and
     * onNavigationItemSelected then fall back to the PREF_KEY_SELECTED_BUDGET_ID preference.
     */
    public static final String KEY_SELECTED_FILTER_BUDGET_ID = "KEY_SELECTED_FILTER_BUDGET_ID";
    public static final String KEY_SELECTED_GRAPH_RESOLUTION = "KEY_SELECTED_GRAPH_RESOLUTION";
    public static final String KEY_SELECTED_REPORT = "KEY_SELECTED_REPORT";
    public static final String KEY_SELECTED_TRANSACTION_TYPE = "KEY_SELECTED_TRANSACTION_TYPE";

    private static final String KEY_TREND_INTERSECTION = "KEY_TREND_INTERSECTION";

    // callbacks
    private ICommonFragmentCallback callbackActivity;

    // progress bar
    private ProgressBar mProgressBar;

    // display views
    private ScrollView mReportsTopScrollView;
    private LinearLayout mReportsDateFilterLinearLayout;
    private TextView mReportsDateFilterText;
    /**
     * mFilter1 is the budget spinner for both reports; mFilter2 is the transaction type spinner,
     * shown only for the by-category report.
     */
    private Spinner mFilter1;
    private Spinner mFilter2;
    private TextView mReportsNoDataFoundTextView;
    private LinearLayout mReportByCategoryLinearLayout;
    private LinearLayout mReportBalanceTrendLinearLayout;
    /**
     * Container at the bottom of the screen that receives the host's ad view in showAd and is
     * emptied by hideAd.
     */
    private LinearLayout mBottomLinearLayout;
    /**
     * Summary label with incomes, expenses and balance; InfoLabelDataFetch hides it while loading
     * and shows it again once values arrive.
     */
    private RelativeLayout mReportsInfoLabelRelativeLayout;
    private TextView mReportsIncomesValueTextView;
    private TextView mReportsExpensesValueTextView;
    private TextView mReportsBalanceValueTextView;

    // last selected spinner positions
    private int mFilter1Position;
    /**
     * Spinner positions last acted on; reportByCategoryRefresh and reportBalanceTrendRefresh
     * compare the spinners' current positions with these and skip the reload when both are
     * unchanged, which filters out callbacks that report a selection that is already loaded.
     */
    private int mFilter2Position;

    // other
    private EReport mSelectedReport;
    /**
     * The range bounds are millisecond timestamps recomputed by refreshDateFilter for each filter
     * it handles; ALL_TIME puts TransactionFilter.SELECTED_DATE_FILTER_ALL_TIME into both.
     */
    private TransactionFilter.EDateFilter mSelectedDateFilter;
    private long mSelectedDateFilterFrom;
    private long mSelectedDateFilterTill;
    /**
     * Chooses how many points the balance trend asks for and the click radius of those points.
     */
    private EGraphResolution mSelectedGraphResolution;
    private long mSelectedFilterBudgetId;
    /**
     * Transaction type whose categories the bar chart shows; EXPENSE when the arguments carry
     * none.
     */
    private TransactionElement.ETransactionType mSelectedTransactionType;

    // asynchronous tasks
    private InfoLabelDataFetch mInfoLabelDataFetchTask;
    /**
     * Each field holds the newest task of its kind or null; the cancel methods use them to stop a
     * running task before a new one starts.
     */
    private ReportByCategoryDataFetch mReportByCategoryDataFetchTask;
    private ReportBalanceTrendDataFetch mReportBalanceTrendDataFetchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu run and the date filter and graph
        // resolution items appear.
        setHasOptionsMenu(true);

        // On first creation every value comes from the arguments; the date filter, report and
        // graph resolution strings must be present because Enum.valueOf throws on a null or
        // unknown name.
        if (savedInstanceState == null){
            // initial state from arguments
            Bundle bundle = getArguments();
            mSelectedDateFilter = TransactionFilter.EDateFilter.valueOf(bundle.getString(KEY_SELECTED_DATE_FILTER));
            // The -1 defaults are placeholders: refreshDateFilter overwrites both bounds for each
            // filter it knows, and the budget id -1 triggers the preference fallback.
            mSelectedDateFilterFrom = bundle.getLong(KEY_SELECTED_DATE_FILTER_FROM, -1);
            mSelectedDateFilterTill = bundle.getLong(KEY_SELECTED_DATE_FILTER_TILL, -1);
            mSelectedReport = EReport.valueOf(bundle.getString(KEY_SELECTED_REPORT));
            mSelectedFilterBudgetId = bundle.getLong(KEY_SELECTED_FILTER_BUDGET_ID, -1);
            String transactionType = bundle.getString(KEY_SELECTED_TRANSACTION_TYPE);
            // The transaction type is optional in the arguments; a null or empty value selects
            // EXPENSE.
            if (transactionType != null && !transactionType.isEmpty()){
                mSelectedTransactionType = TransactionElement.ETransactionType.valueOf(transactionType);
            }else{
                mSelectedTransactionType = TransactionElement.ETransactionType.EXPENSE;
            }
            mSelectedGraphResolution = EGraphResolution.valueOf(bundle.getString(KEY_SELECTED_GRAPH_RESOLUTION));
        }else{
            // restore saved state
            mSelectedDateFilter = TransactionFilter.EDateFilter.valueOf(savedInstanceState.getString(KEY_SELECTED_DATE_FILTER));
            // The restore branch reads the keys without defaults because onSaveInstanceState
            // writes all seven of them.
            mSelectedDateFilterFrom = savedInstanceState.getLong(KEY_SELECTED_DATE_FILTER_FROM);
            mSelectedDateFilterTill = savedInstanceState.getLong(KEY_SELECTED_DATE_FILTER_TILL);
            mSelectedReport = EReport.valueOf(savedInstanceState.getString(KEY_SELECTED_REPORT));
            mSelectedFilterBudgetId = savedInstanceState.getLong(KEY_SELECTED_FILTER_BUDGET_ID);
            mSelectedTransactionType = TransactionElement.ETransactionType.valueOf(savedInstanceState.getString(KEY_SELECTED_TRANSACTION_TYPE));
            mSelectedGraphResolution = EGraphResolution.valueOf(savedInstanceState.getString(KEY_SELECTED_GRAPH_RESOLUTION));
        }

        // fetching tasks
        mInfoLabelDataFetchTask = null;
        // No task exists yet; the first ones are started once the views and the action bar
        // navigation are set up.
        mReportByCategoryDataFetchTask = null;
        mReportBalanceTrendDataFetchTask = null;
    }

    @Override
    public void onAttach(Activity activity){
        Log.d(TAG, "onAttach()");
        super.onAttach(activity);

        // The host is cast to the callback interface, so attaching to an activity that does not
        // implement ICommonFragmentCallback throws ClassCastException here.
        this.callbackActivity = (ICommonFragmentCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.fragment_reports, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mReportsTopScrollView = (ScrollView) rootView.findViewById(R.id.reportsTopScrollView);
        mReportsDateFilterLinearLayout = (LinearLayout) rootView.findViewById(R.id.reportsDateFilterLinearLayout);
        mReportsDateFilterText = (TextView) rootView.findViewById(R.id.reportsDateFilterText);
        mFilter1 = (Spinner) rootView.findViewById(R.id.filter1);
        mFilter2 = (Spinner) rootView.findViewById(R.id.filter2);
        mReportsNoDataFoundTextView = (TextView) rootView.findViewById(R.id.reportsNoDataFoundTextView);
        mReportByCategoryLinearLayout = (LinearLayout) rootView.findViewById(R.id.reportByCategoryLinearLayout);
        mReportBalanceTrendLinearLayout = (LinearLayout) rootView.findViewById(R.id.reportBalanceTrendLinearLayout);
        mBottomLinearLayout = (LinearLayout) rootView.findViewById(R.id.bottomLinearLayout);
        mReportsInfoLabelRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.reportsInfoLabelLinearLayout);
        mReportsIncomesValueTextView = (TextView) rootView.findViewById(R.id.reportsIncomesValueTextView);
        mReportsExpensesValueTextView = (TextView) rootView.findViewById(R.id.reportsExpensesValueTextView);
        mReportsBalanceValueTextView = (TextView) rootView.findViewById(R.id.reportsBalanceValueTextView);

        // Registers for the host's ad loaded event so adLoaded can attach the ad; onDestroyView
        // unregisters it, pairing with this call.
        callbackActivity.registerAdLoadedListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState){
        Log.d(TAG, "onActivityCreated()");

        super.onActivityCreated(savedInstanceState);

        // switch to custom date filter if it was updated
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        // The PREF_IS_REPORTS_DATE_FITER_UPDATED flag marks a stored custom range; when set, the
        // fragment switches to CUSTOM and clears the flag with commit, so the switch happens once
        // and later recreations keep whatever filter is then selected.
        boolean resetCustomDateFilter = sharedPref.getBoolean("PREF_IS_REPORTS_DATE_FITER_UPDATED", false);
        if (resetCustomDateFilter){
            mSelectedDateFilter = TransactionFilter.EDateFilter.CUSTOM;
            prefsEditor.putBoolean("PREF_IS_REPORTS_DATE_FITER_UPDATED", false);
            prefsEditor.commit();
        }

        // The host must be an ActionBarActivity; list navigation mode turns the action bar title
        // into the report picker.
        final ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // action bar - list navigation
        ArrayList<SpinnerItem> menuList = new ArrayList<SpinnerItem>();
        // One item per EReport in declaration order with its typeId as id;
        // onNavigationItemSelected maps a position straight into EReport.values(), which works
        // only because this list has the same order.
        for (EReport report : EReport.values()){
            menuList.add(new SpinnerItem(report.getTypeId(), getString(report.getTitleResId())));
        }

        ArrayAdapter<SpinnerItem> spinnerAdapter = null;
        // Pre-Honeycomb devices get the app's own spinner layouts for the action bar list, later
        // versions the platform's simple spinner layouts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // if it's pre-3.0 honeycomb - create own adapter layout
            spinnerAdapter = new ArrayAdapter<SpinnerItem>(actionBar.getThemedContext(), R.layout.actionbar_spinner, menuList);
            spinnerAdapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown);
        } else {
            // otherwise use default
            spinnerAdapter = new ArrayAdapter<SpinnerItem>(actionBar.getThemedContext(), android.R.layout.simple_spinner_item,  menuList);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        // Finds the list position of the restored report by typeId; position 0 is used when
        // nothing matches.
        int reportListPosition = 0;
        for (int i = 0 ; i < menuList.size() ; i++){
            if (menuList.get(i).getId() == mSelectedReport.getTypeId()){
                reportListPosition = i;
                break;
            }
        }

        // Callbacks are installed before the selection is set, so the selection reaches
        // onNavigationItemSelected and loads the report.
        actionBar.setListNavigationCallbacks(spinnerAdapter, this);
        actionBar.setSelectedNavigationItem(reportListPosition);
        // The direct call is limited to pre-Honeycomb; on later versions the report is loaded
        // through the navigation callback. The two calls that follow pass true, so they only
        // compute the date range and its text and start no fetch of their own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            // onNavigationItemSelected must be called in <3.0 version
            onNavigationItemSelected(reportListPosition, reportListPosition);
        }

        // date filter
        refreshDateFilter(true);

        // graph resolution
        refreshGraphResolution(true);
    }

    /**
     * Attaches the host's ad view only when the soundswitcher preference is false and the host
     * reports a loaded ad. hideAd runs first so the bottom layout never holds the view twice.
     * Called from onResume, adLoaded and onConfigurationChanged.
     */
    private void showAd(){
        Log.d(TAG, "showAd()");

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean soundSwitcher = sharedPref.getBoolean("soundswitcher", false);

        if (!soundSwitcher && callbackActivity.getAdView() != null && callbackActivity.isAdLoaded()){
            hideAd();

            mBottomLinearLayout.addView(callbackActivity.getAdView());
            mBottomLinearLayout.setVisibility(View.VISIBLE);
        }else{
            // hide layout, just in case not hidden
            mBottomLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Empties the bottom layout when the host has an ad view and the layout has children;
     * visibility is left unchanged. onPause calls it so the ad view is no longer held by this
     * fragment's layout.
     */
    private void hideAd(){
        Log.d(TAG, "hideAd()");

        if (callbackActivity.getAdView() != null && mBottomLinearLayout.getChildCount() > 0){
            mBottomLinearLayout.removeAllViews();
        }
    }

    /**
     * Invoked by the host through the listener registered in onCreateView once its ad has loaded,
     * so the ad appears without waiting for the next onResume.
     */
    @Override
    public void adLoaded(){
        Log.d(TAG, "adLoaded()");

        showAd();
    }

    /**
     * Sets the range bounds for mSelectedDateFilter and shows them, hiding the range row for
     * ALL_TIME. With firstTime false it also reloads the active report and the info label;
     * onActivityCreated passes true because the first load comes through the navigation callback.
     */
    private void refreshDateFilter(boolean firstTime){
        Log.d(TAG, "refreshDateFilter() firstTime=" + (firstTime == true ? "true" : "false"));

        // date
        if (TransactionFilter.EDateFilter.ALL_TIME == mSelectedDateFilter){
            mSelectedDateFilterFrom = TransactionFilter.SELECTED_DATE_FILTER_ALL_TIME;
            mSelectedDateFilterTill = TransactionFilter.SELECTED_DATE_FILTER_ALL_TIME;

            mReportsDateFilterLinearLayout.setVisibility(View.GONE);
        }else{
            // set filter dates
            if (TransactionFilter.EDateFilter.TODAY == mSelectedDateFilter){
                setDateFilterToday();
            }else if (TransactionFilter.EDateFilter.THIS_MONTH == mSelectedDateFilter){
                setDateFilterThisMonth();
            }else if (TransactionFilter.EDateFilter.LAST_MONTH == mSelectedDateFilter){
                setDateFilterLastMonth();
            }else if (TransactionFilter.EDateFilter.MONTH_BEFORE_LAST == mSelectedDateFilter){
                setDateFilterMonthBeforeLast();
            }else if (TransactionFilter.EDateFilter.CUSTOM == mSelectedDateFilter){
                setDateFilterCustom();
            }

            // display date range
            String tmpFrom = CommonUtils.formatDate(getActivity(), mSelectedDateFilterFrom);
            String tmpTill = CommonUtils.formatDate(getActivity(), mSelectedDateFilterTill);
            String tmpRange;
            // TODAY shows a single formatted date because both bounds lie on the same day; every
            // other filter shows "from ~ till".
            if (TransactionFilter.EDateFilter.TODAY == mSelectedDateFilter){
                tmpRange = tmpFrom;
            }else {
                tmpRange = String.format("%s ~ %s", tmpFrom, tmpTill);
            }

            mReportsDateFilterLinearLayout.setVisibility(View.VISIBLE);
            mReportsDateFilterText.setText(tmpRange);
        }

        if (!firstTime){
            // refresh only if called after onActivityCreated()
            Log.d(TAG, "refresh from date filter");

            // Each RefreshNow call runs cancelAllTasks, which also stops a running info label
            // task, so refreshInfoLabel has to come after it to start a new one.
            if (EReport.BY_CATEGORY == mSelectedReport){
                reportByCategoryRefreshNow();
            }else if (EReport.BALANCE_TREND == mSelectedReport){
                reportBalanceTrendRefreshNow();
            }

            refreshInfoLabel();
        }
    }

    /**
     * From the start to the end of the current day, both rounded through CommonUtils.
     */
    private void setDateFilterToday(){
        long currentTime = Calendar.getInstance().getTimeInMillis();
        mSelectedDateFilterFrom = CommonUtils.getTimestampRoundedByDayBegin(currentTime);
        mSelectedDateFilterTill = CommonUtils.getTimestampRoundedByDayEnd(currentTime);
    }

    /**
     * Runs from the first day of the current month at 00:00:00 to its last day at 23:59:59, and
     * both ends are then rounded to day begin and day end. getActualMaximum gives the month's real
     * length, for example 29 for February in a leap year and 30 for a 30-day month.
     */
    private void setDateFilterThisMonth(){
        final Calendar calendar = Calendar.getInstance();
        int yearFrom = calendar.get(Calendar.YEAR);
        int monthFrom = calendar.get(Calendar.MONTH);
        int dayFrom = calendar.getActualMinimum(Calendar.DAY_OF_MONTH);

        int yearTill = calendar.get(Calendar.YEAR);
        int monthTill = calendar.get(Calendar.MONTH);
        int dayTill = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        Calendar calendarFrom = Calendar.getInstance();
        calendarFrom.set(yearFrom, monthFrom, dayFrom, 0, 0, 0);
        mSelectedDateFilterFrom = CommonUtils.getTimestampRoundedByDayBegin(calendarFrom.getTimeInMillis());

        Calendar calendarTill = Calendar.getInstance();
        calendarTill.set(yearTill, monthTill, dayTill, 23, 59, 59);
        mSelectedDateFilterTill = CommonUtils.getTimestampRoundedByDayEnd(calendarTill.getTimeInMillis());
    }

    /**
     * Calendar.add moves the year too, so in January the range covers December of the previous
     * year. On the 31st the shift lands on the previous month's last day, but only its year and
     * month are used, so the full month is still covered.
     */
    private void setDateFilterLastMonth(){
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);

        int yearFrom = calendar.get(Calendar.YEAR);
        int monthFrom = calendar.get(Calendar.MONTH);
        int dayFrom = calendar.getActualMinimum(Calendar.DAY_OF_MONTH);

        int yearTill = calendar.get(Calendar.YEAR);
        int monthTill = calendar.get(Calendar.MONTH);
        int dayTill = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        Calendar calendarFrom = Calendar.getInstance();
        calendarFrom.set(yearFrom, monthFrom, dayFrom, 0, 0, 0);
        mSelectedDateFilterFrom = CommonUtils.getTimestampRoundedByDayBegin(calendarFrom.getTimeInMillis());

        Calendar calendarTill = Calendar.getInstance();
        calendarTill.set(yearTill, monthTill, dayTill, 23, 59, 59);
        mSelectedDateFilterTill = CommonUtils.getTimestampRoundedByDayEnd(calendarTill.getTimeInMillis());
    }

    /**
     * Same as setDateFilterLastMonth but two months back; in February, for example, the range is
     * December of the previous year.
     */
    private void setDateFilterMonthBeforeLast(){
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -2);

        int yearFrom = calendar.get(Calendar.YEAR);
        int monthFrom = calendar.get(Calendar.MONTH);
        int dayFrom = calendar.getActualMinimum(Calendar.DAY_OF_MONTH);

        int yearTill = calendar.get(Calendar.YEAR);
        int monthTill = calendar.get(Calendar.MONTH);
        int dayTill = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        Calendar calendarFrom = Calendar.getInstance();
        calendarFrom.set(yearFrom, monthFrom, dayFrom, 0, 0,0);
        mSelectedDateFilterFrom = CommonUtils.getTimestampRoundedByDayBegin(calendarFrom.getTimeInMillis());

        Calendar calendarTill = Calendar.getInstance();
        calendarTill.set(yearTill, monthTill, dayTill, 23, 59, 59);
        mSelectedDateFilterTill = CommonUtils.getTimestampRoundedByDayEnd(calendarTill.getTimeInMillis());
    }

    /**
     * Reads the custom bounds stored in preferences; if either one is missing (-1), the range
     * falls back to today.
     */
    private void setDateFilterCustom(){
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mSelectedDateFilterFrom = sharedPref.getLong("PREF_KEY_KEY_SELECTED_REPORTS_DATE_FROM", -1);
        mSelectedDateFilterTill = sharedPref.getLong("PREF_KEY_KEY_SELECTED_REPORTS_DATE_TILL", -1);
        if (mSelectedDateFilterFrom == -1 || mSelectedDateFilterTill == -1){
            setDateFilterToday();
        }
    }

    /**
     * The resolution is read when the next trend task is created, so this only has to reload. With
     * firstTime false it reloads the active report, including the by-category chart, which does
     * not use the resolution, and then the info label, in the same order as refreshDateFilter.
     */
    private void refreshGraphResolution(boolean firstTime){
        Log.d(TAG, "refreshGraphResolution() firstTime=" + (firstTime == true ? "true" : "false"));

        if (!firstTime){
            // refresh only if called after onActivityCreated()
            Log.d(TAG, "refresh from graph resolution");

            if (EReport.BY_CATEGORY == mSelectedReport){
                reportByCategoryRefreshNow();
            }else if (EReport.BALANCE_TREND == mSelectedReport){
                reportBalanceTrendRefreshNow();
            }

            refreshInfoLabel();
        }
    }

    /**
     * Flags any inflated bar or line graph with setShouldUpdate after a configuration change, such
     * as a rotation, so the graph takes up the new dimensions. Then it detaches and re-attaches
     * the ad.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        Log.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        BarGraphHorizontal reportByCategoryBarGraph = (BarGraphHorizontal) mReportByCategoryLinearLayout.findViewById(R.id.reportByCategoryBargraph);
        if (reportByCategoryBarGraph != null){
            reportByCategoryBarGraph.setShouldUpdate(true);
        }

        LineGraph reportBalanceTrendLineGraph = (LineGraph) mReportBalanceTrendLinearLayout.findViewById(R.id.reportBalanceTrendLinegraph);
        if (reportBalanceTrendLineGraph != null){
            reportBalanceTrendLineGraph.setShouldUpdate(true);
        }

        // re-attach ad
        hideAd();
        showAd();
    }

    /**
     * Unregisters the ad listener added in onCreateView and cancels every task; a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so no finished task writes into the
     * destroyed views.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        super.onDestroyView();

        callbackActivity.unregisterAdLoadedListener(this);

        cancelAllTasks();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Puts the action bar back to standard navigation and drops this fragment as list listener, so
     * the report picker does not stay on the host's action bar after detaching.
     */
    @Override
    public void onDetach(){
        Log.d(TAG, "onDetach()");
        super.onDetach();

        restoreActionBarNavigation();
    }

    private void restoreActionBarNavigation(){
        final ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setListNavigationCallbacks(null, null);
    }

    /**
     * While the navigation drawer is open the report list is replaced by standard navigation;
     * otherwise list mode is restored each time the menu is rebuilt.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");

        // inflate the menu; this adds items to the action bar if it is present
        inflater.inflate(R.menu.reports, menu);

        // drawer navigation mode
        final boolean drawerOpen = ((PocketBudget)getActivity()).isDrawerOpen();
        if (drawerOpen){
            ((ActionBarActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }else {
            ((ActionBarActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The date filter item is hidden while the drawer is open. The graph resolution item appears
     * only for BALANCE_TREND with the drawer closed; onReportChanged invalidates the menu so this
     * runs again after a report switch.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu()");

        final boolean drawerOpen = ((PocketBudget)getActivity()).isDrawerOpen();

        MenuItem menuItem = menu.findItem(R.id.action_report_date_filter);
        menuItem.setVisible(!drawerOpen);

        if (EReport.BALANCE_TREND == mSelectedReport){
            menuItem = menu.findItem(R.id.action_report_graph_resolution);
            menuItem.setVisible(!drawerOpen);
        }else {
            menuItem = menu.findItem(R.id.action_report_graph_resolution);
            menuItem.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both items open a PopupMenu anchored to the action item's view, found in the activity by the
     * item id; other items go to the superclass, and handled ones return true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retVal = true;
        final View menuItemView = getActivity().findViewById(item.getItemId());

        switch (item.getItemId()){
            // Popup items use each filter's typeId as id and its index in values() as order, so
            // onDateFilterPopupMenuClicked can match on typeId and getItem(position) below reaches
            // the right entry.
            case R.id.action_report_date_filter:
                // date filter menu
                Log.d(TAG, "action report date filter");

                PopupMenu dateFilterPopupMenu = new PopupMenu(getActivity(), menuItemView);
                TransactionFilter.EDateFilter[] dateFilters = TransactionFilter.EDateFilter.values();

                // add items
                for (int i = 0 ; i < dateFilters.length ; i++){
                    dateFilterPopupMenu.getMenu().add(Menu.NONE, dateFilters[i].getTypeId(), i, dateFilters[i].getTitleResId());
                }

                // set checkable
                dateFilterPopupMenu.getMenu().setGroupCheckable(Menu.NONE, true, true);

                // set selected item
                int selectedDateFilterPosition = 0;
                // The current filter's position in values() matches the order the items were added
                // in, so the item checked at that position is the active filter; with no match the
                // first item is checked.
                for (int i = 0 ; i < dateFilters.length ; i++){
                    if (dateFilters[i] == mSelectedDateFilter){
                        selectedDateFilterPosition = i;
                        break;
                    }
                }
                dateFilterPopupMenu.getMenu().getItem(selectedDateFilterPosition).setChecked(true);

                //registering popup with OnMenuItemClickListener
                dateFilterPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        onDateFilterPopupMenuClicked(menuItem);
                        return true;
                    }
                });

                dateFilterPopupMenu.show();
                break;

            // Built the same way as the date filter popup, using the EGraphResolution typeIds as
            // item ids and the value order as item order.
            case R.id.action_report_graph_resolution:
                // graph resolution menu
                Log.d(TAG, "action report graph resolution");

                PopupMenu graphResolutionPopupMenu = new PopupMenu(getActivity(), menuItemView);
                EGraphResolution[] graphResolutions = EGraphResolution.values();

                // add items
                for (int i = 0 ; i < graphResolutions.length ; i++){
                    graphResolutionPopupMenu.getMenu().add(Menu.NONE, graphResolutions[i].getTypeId(), i, graphResolutions[i].getTitleResId());
                }

                // set checkable
                graphResolutionPopupMenu.getMenu().setGroupCheckable(Menu.NONE, true, true);

                // set selected item
                int selectedGraphResolutionPosition = 0;
                for (int i = 0 ; i < graphResolutions.length ; i++){
                    if (graphResolutions[i] == mSelectedGraphResolution){
                        selectedGraphResolutionPosition = i;
                        break;
                    }
                }
                graphResolutionPopupMenu.getMenu().getItem(selectedGraphResolutionPosition).setChecked(true);

                //registering popup with OnMenuItemClickListener
                graphResolutionPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        onGraphResolutionPopupMenuClicked(menuItem);
                        return true;
                    }
                });

                graphResolutionPopupMenu.show();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Matches the clicked id against each filter's typeId, logs an analytics event with the filter
     * name, stores the filter and calls refreshDateFilter(false), which recomputes the range and
     * reloads. An id that matches none of them does nothing.
     */
    public void onDateFilterPopupMenuClicked(MenuItem menuItem){
        Log.d(TAG, "onDateFilterPopupMenuClicked()");

        if (TransactionFilter.EDateFilter.ALL_TIME.getTypeId() == menuItem.getItemId()){
            Log.d(TAG, "action date filter all time");
            GATracker.trackEvent(new ReportsTrackedEvent("date_filter", TransactionFilter.EDateFilter.ALL_TIME.name()));
            mSelectedDateFilter = TransactionFilter.EDateFilter.ALL_TIME;
            refreshDateFilter(false);

        }else if (TransactionFilter.EDateFilter.TODAY.getTypeId() == menuItem.getItemId()){
            Log.d(TAG, "action date filter today");
            GATracker.trackEvent(new ReportsTrackedEvent("date_filter", TransactionFilter.EDateFilter.TODAY.name()));
            mSelectedDateFilter = TransactionFilter.EDateFilter.TODAY;
            refreshDateFilter(false);

        }else if (TransactionFilter.EDateFilter.THIS_MONTH.getTypeId() == menuItem.getItemId()){
            Log.d(TAG, "action date filter this month");
            GATracker.trackEvent(new ReportsTrackedEvent("date_filter", TransactionFilter.EDateFilter.THIS_MONTH.name()));
            mSelectedDateFilter = TransactionFilter.EDateFilter.THIS_MONTH;
            refreshDateFilter(false);

        }else if (TransactionFilter.EDateFilter.LAST_MONTH.getTypeId() == menuItem.getItemId()){
            Log.d(TAG, "action date filter last month");
            GATracker.trackEvent(new ReportsTrackedEvent("date_filter", TransactionFilter.EDateFilter.LAST_MONTH.name()));
            mSelectedDateFilter = TransactionFilter.EDateFilter.LAST_MONTH;
            refreshDateFilter(false);

        }else if (TransactionFilter.EDateFilter.MONTH_BEFORE_LAST.getTypeId() == menuItem.getItemId()){
            Log.d(TAG, "action date filter month before last");
            GATracker.trackEvent(new ReportsTrackedEvent("date_filter", TransactionFilter.EDateFilter.MONTH_BEFORE_LAST.name()));
            mSelectedDateFilter = TransactionFilter.EDateFilter.MONTH_BEFORE_LAST;
            refreshDateFilter(false);

        }else if (TransactionFilter.EDateFilter.CUSTOM.getTypeId() == menuItem.getItemId()){
            Log.d(TAG, "action date filter custom");
            GATracker.trackEvent(new ReportsTrackedEvent("date_filter", TransactionFilter.EDateFilter.CUSTOM.name()));
            onCustomDateFilterSelected();
        }
    }

    /**
     * The popup item ids are the EGraphResolution typeIds, so valueOf(int) finds a constant for
     * each item shown.
     */
    public void onGraphResolutionPopupMenuClicked(MenuItem menuItem){
        Log.d(TAG, "onGraphResolutionPopupMenuClicked()");

        mSelectedGraphResolution = EGraphResolution.valueOf(menuItem.getItemId());
        Log.d(TAG, "action graph resolution " + getString(mSelectedGraphResolution.getTitleResId()));
        refreshGraphResolution(false);
    }

    /**
     * Returns the action bar to standard navigation before the host shows the custom date
     * selector, passing REPORTS as KEY_MODE and this fragment as the requester.
     */
    private void onCustomDateFilterSelected(){
        Log.d(TAG, "onCustomDateFilterSelected()");

        // restore action bar navigation
        restoreActionBarNavigation();

        // show custom date selector
        Bundle bundle = new Bundle();
        bundle.putString("KEY_MODE", CustomDateFilter.EMode.REPORTS.name());
        callbackActivity.showCustomDateFilter(this, bundle);
    }

    /**
     * Removes the ad view from this fragment's bottom layout while the fragment is paused.
     */
    @Override
    public void onPause(){
        Log.d(TAG, "onPause()");

        super.onPause();

        hideAd();
    }

    /**
     * Tells the host that REPORTS is the top fragment, records a screen view and attaches the ad
     * if it is ready.
     */
    @Override
    public void onResume(){
        Log.d(TAG, "onResume()");

        super.onResume();

        // activity & menu
        callbackActivity.topFragmentResumed(ETopFragments.REPORTS);

        // GA tracker
        GATracker.trackScreen(TrackedScreen.REPORTS);

        showAd();
    }

    /**
     * Saves every selection, enums by name(), so the restore branch of onCreate can read them
     * back. The spinner positions are not saved; populateBudgetSelector and
     * populateTransactionTypeSelector recompute them.
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle outState){
        Log.d(TAG, "onSaveInstanceState()");

        super.onSaveInstanceState(outState);

        outState.putString(KEY_SELECTED_DATE_FILTER, mSelectedDateFilter.name());
        outState.putLong(KEY_SELECTED_DATE_FILTER_FROM, mSelectedDateFilterFrom);
        outState.putLong(KEY_SELECTED_DATE_FILTER_TILL, mSelectedDateFilterTill);
        outState.putString(KEY_SELECTED_REPORT, mSelectedReport.name());
        outState.putLong(KEY_SELECTED_FILTER_BUDGET_ID, mSelectedFilterBudgetId);
        outState.putString(KEY_SELECTED_TRANSACTION_TYPE, mSelectedTransactionType.name());
        outState.putString(KEY_SELECTED_GRAPH_RESOLUTION, mSelectedGraphResolution.name());
    }

    /**
     * Only logs and delegates to the superclass; the fragment's own state is restored in onCreate.
     */
    @Override
    public void onViewStateRestored(android.os.Bundle savedInstanceState){
        Log.d(TAG, "onViewStateRestored() savedInstanceState=" + savedInstanceState);

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * itemPosition indexes EReport.values(), matching the list built in onActivityCreated. The
     * panels are reset, the budget is checked, and then the chosen report sets up its spinners and
     * loads. It returns true in every case.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        mSelectedReport = EReport.values()[itemPosition];
        Log.d(TAG, "report selected: " + getString(mSelectedReport.getTitleResId()));

        onReportChanged();

        // refresh spinner
        BudgetElement budget = BudgetElement.getBudget(getActivity(), mSelectedFilterBudgetId);
        if (budget == null){
            // get default budget id
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mSelectedFilterBudgetId = sharedPref.getLong("PREF_KEY_SELECTED_BUDGET_ID", -1);

            // retry
            budget = BudgetElement.getBudget(getActivity(), mSelectedFilterBudgetId);
            // With no usable budget the no-data text is shown, the spinners are not populated, and
            // no task is started.
            if (budget == null){
                mReportsNoDataFoundTextView.setVisibility(View.VISIBLE);
                return true;
            }
        }

        if (EReport.BY_CATEGORY == mSelectedReport){
            onReportByCategorySelected();
        }else if (EReport.BALANCE_TREND == mSelectedReport){
            onReportBalanceTrendSelected();
        }

        return true;
    }

    /**
     * Hides the no-data text, both report panels and the progress bar so the next report starts
     * from a blank state. It invalidates the options menu so the resolution item is shown or
     * hidden for the new report.
     */
    private void onReportChanged(){
        Log.d(TAG, "onReportChanged()");

        mReportsNoDataFoundTextView.setVisibility(View.GONE);
        mReportByCategoryLinearLayout.setVisibility(View.GONE);
        mReportBalanceTrendLinearLayout.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);

        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Shows and enables both spinners, fills them, and loads with reportByCategoryRefreshNow. The
     * position-guarded reportByCategoryRefresh would skip here, because populating just stored the
     * spinners' current positions.
     */
    private void onReportByCategorySelected(){
        Log.d(TAG, "onReportByCategorySelected()");

        GATracker.trackEvent(new ReportsTrackedEvent("category_report"));

        mFilter1.setEnabled(true);
        mFilter1.setVisibility(View.VISIBLE);
        mFilter2.setEnabled(true);
        mFilter2.setVisibility(View.VISIBLE);

        // set adapters
        populateBudgetSelector(mFilter1);
        populateTransactionTypeSelector(mFilter2);

        // refresh
        reportByCategoryRefreshNow();
    }

    /**
     * The type spinner is made INVISIBLE rather than GONE, so it keeps its space in the layout,
     * and disabled, because the trend does not depend on transaction type.
     */
    private void onReportBalanceTrendSelected(){
        Log.d(TAG, "onReportBalanceTrendSelected()");

        GATracker.trackEvent(new ReportsTrackedEvent("balance_trend"));

        mFilter1.setEnabled(true);
        mFilter1.setVisibility(View.VISIBLE);
        mFilter2.setVisibility(View.INVISIBLE);
        mFilter2.setEnabled(false);

        // set adapters
        populateBudgetSelector(mFilter1);

        // refresh
        reportBalanceTrendRefreshNow();
    }

    /**
     * Fills the given spinner with one item per budget, using the budget id as item id, and
     * selects the budget in mSelectedFilterBudgetId. Selecting another budget updates that id and
     * reloads the active report and the info label.
     */
    private void populateBudgetSelector(final Spinner filter){
        Log.d(TAG, "populateBudgetSelector()");

        BudgetElement[] allBudgets = BudgetElement.getAllBudgets(getActivity());
        ArrayList<SpinnerItem> budgetList = new ArrayList<SpinnerItem>();
        if (allBudgets != null && allBudgets.length > 0){
            for (int i = 0 ; i < allBudgets.length ; i++){
                // Each entry reads as the budget name followed by its currency symbol in
                // parentheses, for example "<name> (<symbol>)".
                budgetList.add(new SpinnerItem(allBudgets[i].getId(), String.format("%s (%s)", allBudgets[i].getName(), BudgetCurrency.getCurrencySymbol(allBudgets[i].getCurrency()))));
            }
        }

        // budget list
        ArrayAdapter<SpinnerItem> budgetListAdapter = new ArrayAdapter<SpinnerItem>(getActivity(), android.R.layout.simple_spinner_item, budgetList);
        budgetListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // A budget id of -1 is replaced by the default budget from preferences before the spinner
        // position is looked up.
        if (mSelectedFilterBudgetId == -1){
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mSelectedFilterBudgetId = sharedPref.getLong("PREF_KEY_SELECTED_BUDGET_ID", -1);
        }

        // select budget
        int tmpSelectedBudgetIndex = 0;
        // Looks up the position of the selected id; when it is not in the list, position 0 is
        // used, and the listener copies that item's id into mSelectedFilterBudgetId once the
        // spinner reports the selection.
        for (int i = 0 ; i < budgetList.size() ; i++){
            if (budgetList.get(i).getId() == mSelectedFilterBudgetId){
                tmpSelectedBudgetIndex = i;
                break;
            }
        }

        Log.d(TAG, "mSelectedFilterBudgetId=" + mSelectedFilterBudgetId);
        Log.d(TAG, "spinner position: " + tmpSelectedBudgetIndex);

        // budget list spinner
        filter.setPrompt(getString(R.string.select_budget));
        filter.setAdapter(budgetListAdapter);
        filter.setSelection(tmpSelectedBudgetIndex);
        // Recording the position just set means the spinner's first onItemSelected for it finds
        // the same position in the refresh methods and does not start a second load.
        mFilter1Position = tmpSelectedBudgetIndex;

        // Every callback copies the chosen budget id. The report reload is skipped when the
        // positions have not changed, but refreshInfoLabel runs on every callback.
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
                SpinnerItem spinnerItem = (SpinnerItem) filter.getAdapter().getItem(position);
                mSelectedFilterBudgetId = spinnerItem.getId();

                Log.d(TAG, "item select mSelectedFilterBudgetId=" + mSelectedFilterBudgetId);

                if (EReport.BY_CATEGORY == mSelectedReport){
                    Log.d(TAG, "refresh from budget filter");
                    reportByCategoryRefresh();
                }else if (EReport.BALANCE_TREND == mSelectedReport){
                    reportBalanceTrendRefresh();
                }

                refreshInfoLabel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){
                // nothing to do
            }
        });

        // With no budgets the spinner stays empty and is disabled.
        if (budgetList.size() == 0){
            filter.setEnabled(false);
        }
    }

    /**
     * Builds one title per ETransactionType in values() order; only EXPENSE and INCOME have
     * titles, and any other type gets an empty string. A spinner position maps straight back to
     * values() in the listener.
     */
    private void populateTransactionTypeSelector(Spinner filter){
        Log.d(TAG, "populateTransactionTypeSelector()");

        final TransactionElement.ETransactionType[] transactionType = TransactionElement.ETransactionType.values();
        String[] transactionTypeString = new String[transactionType.length];
        for (int i = 0 ; i < transactionType.length ; i++){
            String transactionTypeTitle = "";
            if (TransactionElement.ETransactionType.EXPENSE == transactionType[i]){
                transactionTypeTitle = getString(R.string.expense_transactions);
            }else if (TransactionElement.ETransactionType.INCOME == transactionType[i]){
                transactionTypeTitle = getString(R.string.income_transactions);
            }
            transactionTypeString[i] = transactionTypeTitle;
        }

        // local type list adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, transactionTypeString);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // select type
        int tmpSelectedTypeIndex = 0;
        for (int i = 0 ; i < transactionType.length ; i++){
            if (transactionType[i] == mSelectedTransactionType){
                tmpSelectedTypeIndex = i;
                break;
            }
        }

        Log.d(TAG, "mSelectedTransactionType=" + mSelectedTransactionType.name());
        Log.d(TAG, "spinner position: " + tmpSelectedTypeIndex);

        // local type list spinner
        filter.setPrompt(getString(R.string.transaction_type));
        filter.setAdapter(adapter);
        filter.setSelection(tmpSelectedTypeIndex);
        // Stored for the same reason as mFilter1Position in populateBudgetSelector: the initial
        // selection callback must not start a second load.
        mFilter2Position = tmpSelectedTypeIndex;

        // Only the by-category report depends on the transaction type; the info label is not
        // reloaded because it always shows both incomes and expenses.
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
                TransactionElement.ETransactionType selectedType = transactionType[position];
                Log.d(TAG, "transaction type spinner selected: " + selectedType.name());

                mSelectedTransactionType = selectedType;

                if (EReport.BY_CATEGORY == mSelectedReport){
                    Log.d(TAG, "refresh from transaction type filter");
                    reportByCategoryRefresh();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){
                // nothing to do
            }
        });
    }

    /**
     * Starts a summary task for the current budget and range. Each task gets its own
     * StatisticalData, so the interrupt flag set when an older task is cancelled does not stop the
     * new one.
     */
    private void refreshInfoLabel(){
        Log.d(TAG, "refreshInfoLabel()");

        // asynchronous task
        StatisticalData stats = new StatisticalData();
        mInfoLabelDataFetchTask = new InfoLabelDataFetch(getActivity(), stats, mSelectedFilterBudgetId, mSelectedDateFilterFrom, mSelectedDateFilterTill);
        Log.d(TAG, "mReportByCategoryDataFetchTask executing");

        mInfoLabelDataFetchTask.execute();
    }

    /**
     * Reloads the category chart only when a spinner position differs from the recorded one. For
     * example, an initial callback at position 0 with 0 recorded is skipped, while a change to
     * position 2 records 2 and reloads.
     */
    public void reportByCategoryRefresh(){
        Log.d(TAG, "reportByCategoryRefresh()");

        int oldSpinnerPosition1 = mFilter1Position;
        int oldSpinnerPosition2 = mFilter2Position;
        int newSpinnerPosition1 = mFilter1.getSelectedItemPosition();
        int newSpinnerPosition2 = mFilter2.getSelectedItemPosition();

        if (newSpinnerPosition1 == oldSpinnerPosition1 && newSpinnerPosition2 == oldSpinnerPosition2){
            Log.d(TAG, "no refresh");

        }else {
            mFilter1Position = newSpinnerPosition1;
            mFilter2Position = newSpinnerPosition2;

            reportByCategoryRefreshNow();
        }
    }

    /**
     * Returns without touching the views when the budget no longer exists. Otherwise it shows the
     * panel with both the empty text and the graph hidden, so only the progress bar from
     * onPreExecute is visible. It cancels all running tasks before starting a new one, so an older
     * result cannot overwrite this one.
     */
    private void reportByCategoryRefreshNow(){
        Log.d(TAG, "reportByCategoryRefreshNow()");

        BudgetElement budget = BudgetElement.getBudget(getActivity(), mSelectedFilterBudgetId);
        if (budget == null){
            return;
        }

        mReportByCategoryLinearLayout.setVisibility(View.VISIBLE);
        mReportByCategoryLinearLayout.findViewById(R.id.reportByCategoryEmptyTextView).setVisibility(View.GONE);
        mReportByCategoryLinearLayout.findViewById(R.id.reportByCategoryBargraph).setVisibility(View.GONE);

        // asynchronous task
        cancelAllTasks();
        StatisticalData stats = new StatisticalData();
        mReportByCategoryDataFetchTask = new ReportByCategoryDataFetch(getActivity(), stats, mSelectedFilterBudgetId, mSelectedTransactionType, mSelectedDateFilterFrom, mSelectedDateFilterTill);
        Log.d(TAG, "mReportByCategoryDataFetchTask executing");
        mReportByCategoryDataFetchTask.execute();
    }

    /**
     * Same position check as reportByCategoryRefresh, for the trend report; mFilter2 is compared
     * as well even though it is hidden for this report.
     */
    public void reportBalanceTrendRefresh(){
        Log.d(TAG, "reportBalanceTrendRefresh()");

        int oldSpinnerPosition1 = mFilter1Position;
        int oldSpinnerPosition2 = mFilter2Position;
        int newSpinnerPosition1 = mFilter1.getSelectedItemPosition();
        int newSpinnerPosition2 = mFilter2.getSelectedItemPosition();

        if (newSpinnerPosition1 == oldSpinnerPosition1 && newSpinnerPosition2 == oldSpinnerPosition2){
            Log.d(TAG, "no refresh");

        }else {
            mFilter1Position = newSpinnerPosition1;
            mFilter2Position = newSpinnerPosition2;

            reportBalanceTrendRefreshNow();
        }
    }

    /**
     * Mirrors reportByCategoryRefreshNow for the trend panel; the number of points comes from the
     * resolution chosen at launch time.
     */
    private void reportBalanceTrendRefreshNow(){
        Log.d(TAG, "reportBalanceTrendRefreshNow()");

        BudgetElement budget = BudgetElement.getBudget(getActivity(), mSelectedFilterBudgetId);
        if (budget == null){
            return;
        }

        mReportBalanceTrendLinearLayout.setVisibility(View.VISIBLE);
        mReportBalanceTrendLinearLayout.findViewById(R.id.reportBalanceTrendEmptyTextView).setVisibility(View.GONE);
        mReportBalanceTrendLinearLayout.findViewById(R.id.reportBalanceTrendLinegraph).setVisibility(View.GONE);

        // asynchronous task
        cancelAllTasks();
        StatisticalData stats = new StatisticalData();
        mReportBalanceTrendDataFetchTask = new ReportBalanceTrendDataFetch(getActivity(), stats, mSelectedFilterBudgetId, mSelectedGraphResolution.getNumberOfPoints(), mSelectedDateFilterFrom, mSelectedDateFilterTill);
        Log.d(TAG, "mReportBalanceTrendDataFetchTask executing");
        mReportBalanceTrendDataFetchTask.execute();
    }

    /**
     * Cancels all three task kinds; the two report cancellations also hide the progress bar.
     */
    private void cancelAllTasks(){
        Log.d(TAG, "cancelAllTasks()");

        cancelInfoLabelDataFetchTask();
        cancelReportByCategoryDataFetchTask();
        cancelReportBalanceTrendDataFetchTask();
    }

    /**
     * Only an unfinished task is cancelled: cancel(true) may interrupt its worker thread and also
     * raises the interrupt flag on its own StatisticalData. The field is cleared in both cases, so
     * a later call does nothing.
     */
    private void cancelInfoLabelDataFetchTask(){
        Log.d(TAG, "cancelInfoLabelDataFetchTask()");

        if (mInfoLabelDataFetchTask != null){
            if (mInfoLabelDataFetchTask.getStatus() != AsyncTask.Status.FINISHED){
                Log.d(TAG, "cancelInfoLabelDataFetchTask cancel request");

                mInfoLabelDataFetchTask.cancel(true);
                mInfoLabelDataFetchTask.getStats().setShouldInterrupt(true);
            }
            mInfoLabelDataFetchTask = null;
        }
    }

    /**
     * The progress bar is hidden even when there was no task, because a cancelled task never
     * reaches the onPostExecute that would hide it.
     */
    private void cancelReportByCategoryDataFetchTask(){
        Log.d(TAG, "cancelReportByCategoryDataFetchTask()");

        if (mReportByCategoryDataFetchTask != null){
            if (mReportByCategoryDataFetchTask.getStatus() != AsyncTask.Status.FINISHED){
                Log.d(TAG, "mReportByCategoryDataFetchTask cancel request");

                mReportByCategoryDataFetchTask.cancel(true);
                mReportByCategoryDataFetchTask.getStats().setShouldInterrupt(true);
            }
            mReportByCategoryDataFetchTask = null;
        }

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Same as cancelReportByCategoryDataFetchTask, for the balance trend task.
     */
    private void cancelReportBalanceTrendDataFetchTask(){
        Log.d(TAG, "cancelReportByCategoryDataFetchTask()");

        if (mReportBalanceTrendDataFetchTask != null){
            if (mReportBalanceTrendDataFetchTask.getStatus() != AsyncTask.Status.FINISHED){
                Log.d(TAG, "mReportBalanceTrendDataFetchTask cancel request");

                mReportBalanceTrendDataFetchTask.cancel(true);
                mReportBalanceTrendDataFetchTask.getStats().setShouldInterrupt(true);
            }
            mReportBalanceTrendDataFetchTask = null;
        }

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Report kinds shown in the action bar list in declaration order; typeId is the list item id
     * and titleResId the string shown.
     */
    public enum EReport {
        BY_CATEGORY(0, R.string.title_report_by_category),
        BALANCE_TREND(1, R.string.title_report_balance_trend);

        private int typeId;
        private int titleResId;

        private EReport(int typId, int titResId){
            typeId = typId;
            titleResId = titResId;
        }

        public int getTypeId(){
            return typeId;
        }

        public int getTitleResId(){
            return titleResId;
        }

        /**
         * Overload that looks up a report by typeId and returns null when no constant matches; the
         * String valueOf used in onCreate is the built-in one.
         */
        public static EReport valueOf(int typid) {
            for (EReport eReport : EReport.values()) {
                if (typid == eReport.getTypeId()) {
                    return eReport;
                }
            }

            return null;
        }
    }

    /**
     * Each resolution pairs a trend point count with a point click radius; the radius shrinks as
     * points grow, and their product is 144 for all three (6×24, 12×12, 24×8).
     */
    public enum EGraphResolution {
        LOW(0, R.string.graph_resolution_low, 6, 24),
        MEDIUM(1, R.string.graph_resolution_medium, 12, 12),
        HIGH(2, R.string.graph_resolution_high, 24, 8);

        private int typeId;
        private int titleResId;
        private int numberOfPoints;
        private int pointClickRadius;

        private EGraphResolution(int typId, int titResId, int numPoints, int clickRadius){
            typeId = typId;
            titleResId = titResId;
            numberOfPoints = numPoints;
            pointClickRadius = clickRadius;
        }

        public int getTypeId(){
            return typeId;
        }

        public int getTitleResId(){
            return titleResId;
        }

        public int getNumberOfPoints(){
            return numberOfPoints;
        }

        public int getPointClickRadius(){
            return pointClickRadius;
        }

        /**
         * Looks up a resolution by typeId, which is the popup item id; returns null when nothing
         * matches.
         */
        public static EGraphResolution valueOf(int typid) {
            for (EGraphResolution eGraphResolution : EGraphResolution.values()) {
                if (typid == eGraphResolution.getTypeId()) {
                    return eGraphResolution;
                }
            }

            return null;
        }
    }

    /**
     * Category name paired with its amount, ordered by amount descending and then by name
     * ascending, so Collections.sort in ReportByCategoryDataFetch puts the largest category first.
     */
    private class KeyValue implements Comparable<KeyValue>{
        private final BigDecimal bdValue;
        private final String strValue;

        public KeyValue(String strVal, BigDecimal bdVal){
            bdValue = bdVal;
            strValue = strVal;
        }

        public BigDecimal getBigDecimal(){
            return bdValue;
        }

        public String getString(){
            return strValue;
        }

        @Override
        public int compareTo(KeyValue comparedValue) {
            int compareResult = bdValue.compareTo(comparedValue.getBigDecimal()) ;
            int retVal = 0;

            if (compareResult == 0){
                retVal = strValue.compareTo(comparedValue.getString());
            }else {
                // BigDecimal.compareTo returns -1, 0 or 1, and multiplying by -1.0 and casting
                // flips the sign. For example, 50 against 20 gives 1, which becomes -1, so 50
                // sorts ahead of 20.
                retVal = (int) (compareResult * -1.0D);
            }

            return retVal;
        }

        /**
         * Used only in log output.
         */
        @Override
        public String toString(){
            return bdValue.toString() + " -- " + strValue;
        }
    }

    /**
     * Loads the summary for one budget and range off the main thread, as a map of incomes,
     * expenses and their difference, and shows them with income or expense colours in the info
     * label.
     */
    private class InfoLabelDataFetch extends AsyncTask<Void, Void, HashMap<String, BigDecimal>> {
        private static final String TAG = "BudgetBalanceDataFetch";

        private static final String KEY_INCOMES = "KEY_INCOMES";
        private static final String KEY_EXPENSES = "KEY_EXPENSES";
        private static final String KEY_DIFFERENCE = "KEY_DIFFERENCE";

        private Context context;
        private StatisticalData stats;
        private long budgetId;
        private long dateFrom;
        private long dateTill;

        public InfoLabelDataFetch(Context cont, StatisticalData statistics, long id, long dtFrom, long dtTill){
            context = cont;
            stats = statistics;
            budgetId = id;
            dateFrom = dtFrom;
            dateTill = dtTill;
        }

        public StatisticalData getStats(){
            return stats;
        }

        /**
         * The label is made INVISIBLE, keeping its space, so stale figures are not shown while the
         * new ones load.
         */
        @Override
        protected void onPreExecute(){
            Log.d(TAG, "onPreExecute()");

            super.onPreExecute();

            mReportsInfoLabelRelativeLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected HashMap<String, BigDecimal> doInBackground(final Void... params){
            Log.d(TAG, "doInBackground()");

            HashMap<String, BigDecimal> ret = null;

            final Calendar endDate = Calendar.getInstance();
            endDate.set(Calendar.HOUR_OF_DAY, endDate.getActualMaximum(Calendar.HOUR_OF_DAY));
            endDate.set(Calendar.MINUTE, endDate.getActualMaximum(Calendar.MINUTE));
            endDate.set(Calendar.SECOND, endDate.getActualMaximum(Calendar.SECOND));
            endDate.set(Calendar.MILLISECOND, endDate.getActualMaximum(Calendar.MILLISECOND));

            // get amounts
            BigDecimal incomes = stats.countBudgetWithID(context, budgetId, TransactionElement.ETransactionType.INCOME.getType(), dateFrom, dateTill);
            // isCancelled is checked after each query so a cancelled task stops before the next
            // database call; returning null keeps the label hidden.
            if (isCancelled()) return null;

            // Each total is the one-off transactions plus the recurring ones counted within the
            // same range.
            incomes = incomes.add(stats.countRecurringBudgetWithID(context, budgetId, TransactionElement.ETransactionType.INCOME.getType(), dateFrom, dateTill));
            if (isCancelled()) return null;

            BigDecimal expenses = stats.countBudgetWithID(context, budgetId, TransactionElement.ETransactionType.EXPENSE.getType(), dateFrom, dateTill);
            if (isCancelled()) return null;

            expenses = expenses.add(stats.countRecurringBudgetWithID(context, budgetId, TransactionElement.ETransactionType.EXPENSE.getType(), dateFrom, dateTill));
            if (isCancelled()) return null;

            // Balance is incomes minus expenses; for example, 1500 and 1200.50 give 299.50, which
            // is shown in the income colour.
            final BigDecimal difference = incomes.subtract(expenses);
            if (isCancelled()) return null;

            ret = new HashMap<String, BigDecimal>();
            ret.put(KEY_INCOMES, incomes);
            ret.put(KEY_EXPENSES, expenses);
            ret.put(KEY_DIFFERENCE, difference);

            return ret;
        }

        /**
         * Runs on the main thread and fills and shows the label; the currency and trailing zeroes
         * come from the budget as it is now.
         */
        @Override
        protected void onPostExecute(HashMap<String, BigDecimal> result){
            Log.d(TAG, "onPostExecute()");

            super.onPostExecute(result);

            // A null result leaves the label hidden.
            if (result == null){
                Log.d(TAG, "finished (value 0)");

            }else {
                BigDecimal incomes = result.get(KEY_INCOMES);
                BigDecimal expenses = result.get(KEY_EXPENSES);
                BigDecimal difference = result.get(KEY_DIFFERENCE);

                // If the budget was deleted while the task ran, the label stays hidden.
                BudgetElement selectedBudget = BudgetElement.getBudget(getActivity(), budgetId);
                if (selectedBudget == null){
                    Log.d(TAG, "selectedBudget is null... returning");
                    return;
                }
                String selectedBudgetCurrency = selectedBudget.getCurrency();
                int selectedBudgetTrailingZeroes = selectedBudget.getTrailingZeroes();

                mReportsIncomesValueTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
                mReportsIncomesValueTextView.setText(BudgetCurrency.getFormattedCurrencyValue(incomes, selectedBudgetCurrency, selectedBudgetTrailingZeroes));

                mReportsExpensesValueTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
                mReportsExpensesValueTextView.setText(BudgetCurrency.getFormattedCurrencyValue(expenses, selectedBudgetCurrency, selectedBudgetTrailingZeroes));

                // A positive balance uses the income colour and a negative one the expense colour;
                // zero falls through to the theme text colour.
                if (difference.signum() > 0){
                    mReportsBalanceValueTextView.setTextColor(ColorProvider.getIncomeColor(getActivity()));
                }else if (difference.signum() < 0){
                    mReportsBalanceValueTextView.setTextColor(ColorProvider.getExpenseColor(getActivity()));
                }else {
                    // default color for label text from theme
                    TypedValue typedValue = new TypedValue();
                    // Reads categoriesGraphTextColor from the activity's styled attributes, with
                    // white as the fallback.
                    int[] textAttr = new int[] {R.attr.categoriesGraphTextColor};
                    TypedArray arr = getActivity().obtainStyledAttributes(typedValue.data, textAttr);
                    mReportsBalanceValueTextView.setTextColor(arr.getColor(0, Color.WHITE));
                    arr.recycle(); // required when obtaining styled attributes from TypedArray
                    arr = null;
                }
                mReportsBalanceValueTextView.setText(BudgetCurrency.getFormattedCurrencyValue(difference, selectedBudgetCurrency, selectedBudgetTrailingZeroes));

                mReportsInfoLabelRelativeLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Runs instead of onPostExecute after cancellation and only logs; cleanup is left to the
         * fragment's cancel methods.
         */
        @Override
        protected void onCancelled(){
            Log.d(TAG, "onCancelled()");

            super.onCancelled();
        }
    }

    /**
     * Builds the by-category chart. doInBackground merges one-off and recurring amounts per
     * category, sorts them largest first, and returns parallel lists (amounts, labels, category
     * names, formatted amounts) plus the type total. onPostExecute turns those into percentage
     * bars.
     */
    private class ReportByCategoryDataFetch extends AsyncTask<Void, Void, HashMap<String, List>> {
        private static final String TAG = "ReportByCategoryDataFetch";

        private static final String KEY_VALUES = "KEY_VALUES";
        private static final String KEY_LABELS = "KEY_LABELS";
        private static final String KEY_AMOUNTS = "KEY_AMOUNTS";
        private static final String KEY_CATEGORIES = "KEY_CATEGORIES";
        private static final String KEY_VALUES_FORMATTED = "KEY_VALUES_FORMATTED";

        private Context context;
        private StatisticalData stats;
        private long budgetId;
        private TransactionElement.ETransactionType transactionType;
        private long dateFrom;
        private long dateTill;

        public ReportByCategoryDataFetch(Context cont, StatisticalData statistics, long id, TransactionElement.ETransactionType type, long dtFrom, long dtTill){
            context = cont;
            stats = statistics;
            budgetId = id;
            transactionType = type;
            dateFrom = dtFrom;
            dateTill = dtTill;
        }

        public StatisticalData getStats(){
            return stats;
        }

        /**
         * The progress bar shown here is hidden again in onPostExecute or by the fragment's cancel
         * methods.
         */
        @Override
        protected void onPreExecute(){
            Log.d(TAG, "onPreExecute()");

            super.onPreExecute();

            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected HashMap<String, List> doInBackground(final Void... params){
            Log.d(TAG, "doInBackground()");

            // TreeMap keyed by category name plus a trailing space, so duplicate names from the
            // two queries merge into one entry.
            TreeMap<String, BigDecimal> tmpCategoryValues = new TreeMap<String, BigDecimal>();
            List<KeyValue> sortedCategoryValues = new ArrayList<KeyValue>();
            ArrayList<BigDecimal> values = new ArrayList<BigDecimal>();
            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<String> categories = new ArrayList<String>();
            ArrayList<String> valuesFormatted = new ArrayList<String>();

            // get categories
            Cursor accounts = stats.getByCategoryReportForBudget(context, budgetId, transactionType.getType(), dateFrom, dateTill);
            // A null cursor skips this stage; the finally block closes the cursor even when the
            // loop returns early on cancellation.
            if (accounts != null){
                try{
                    // iterate through categories
                    if (accounts.moveToFirst()){
                        do{
                            BigDecimal amount = BigDecimal.ZERO;
                            // A null amount counts as zero. Otherwise the double is turned into a
                            // BigDecimal through String.valueOf, so 12.3 becomes 12.3 rather than
                            // the long binary expansion new BigDecimal(double) would give.
                            String tmpAmount = accounts.getString(accounts.getColumnIndex("amount"));
                            if (tmpAmount != null){
                                amount = new BigDecimal(String.valueOf(accounts.getDouble(accounts.getColumnIndex("amount"))));
                            }

                            // The trailing space separates the name from the formatted amount in
                            // the label, for example "Food " plus "12.30" gives "Food 12.30"; the
                            // recurring pass appends the same space so its keys match.
                            String key = accounts.getString(accounts.getColumnIndex("account_name")) + " ";
                            Log.d(TAG, "category:value = " + key + ":" + amount);
                            tmpCategoryValues.put(key, amount);

                            if (isCancelled()) return null;

                        }while (accounts.moveToNext());
                    }
                }finally{
                    accounts.close();
                }
            }
            accounts = null;

            // get recurring transactions
            accounts = stats.getAllRecurringTransactionsForBudget(context, budgetId, transactionType.getType(), StatisticalData.ALL_CATEGORIES, dateFrom, dateTill);
            if (accounts != null){
                try{
                    // iterate through categories
                    if (accounts.moveToFirst()){
                        do{
                            // Each recurring transaction's in-range total is computed by its id
                            // and added to the amount already recorded for its category.
                            BigDecimal amount = stats.countRecurringTransactionWithId(context, accounts.getLong(accounts.getColumnIndex("_id")), dateFrom, dateTill);

                            String key = accounts.getString(accounts.getColumnIndex("aname")) + " ";
                            Log.d(TAG, "account (recurr):value = " + key + ":" + amount);
                            if (tmpCategoryValues.containsKey(key)){
                                amount = amount.add(tmpCategoryValues.get(key));
                            }
                            // A category is added or updated only when the combined amount is
                            // non-zero, so a recurring transaction with nothing in range does not
                            // create an empty bar.
                            if (amount.signum() != 0){
                                tmpCategoryValues.put(key, amount);
                            }
                            Log.d(TAG, "category (recurr 2): value = " + key + ":" + tmpCategoryValues.get(key));

                            if (isCancelled()) return null;

                        }while (accounts.moveToNext());
                    }
                }finally{
                    accounts.close();
                }
            }
            accounts = null;

            // sort hashmap by value (descendantly)
            for (Map.Entry<String, BigDecimal> entry : tmpCategoryValues.entrySet()) {
                sortedCategoryValues.add(new KeyValue(entry.getKey(), entry.getValue()));
                Log.d(TAG, "Hash pre-sorting category:value = " + entry.getKey() + ":" + entry.getValue());
            }
            // Sorting uses KeyValue.compareTo: largest amount first, with equal amounts ordered by
            // name.
            Collections.sort(sortedCategoryValues);

            // The budget's currency and trailing zeroes format every amount below.
            BudgetElement selectedBudget = BudgetElement.getBudget(context, budgetId);
            String selectedBudgetCurrency = selectedBudget.getCurrency();
            int selectedBudgetTrailingZeroes = selectedBudget.getTrailingZeroes();

            // create arrays
            for (Iterator<KeyValue> iter = sortedCategoryValues.iterator() ; iter.hasNext() ;){
                // The four lists are filled in the same sorted order, so index j refers to the
                // same category in each.
                KeyValue tmpKeyValue = iter.next();
                BigDecimal amount = tmpKeyValue.getBigDecimal();
                String accountValueFormatted = BudgetCurrency.getFormattedCurrencyValue(amount, selectedBudgetCurrency, selectedBudgetTrailingZeroes);
                values.add(amount);
                labels.add(tmpKeyValue.getString() + accountValueFormatted);
                categories.add(tmpKeyValue.getString());
                valuesFormatted.add(accountValueFormatted);

                Log.d(TAG, "Hash account:value = " + tmpKeyValue.getString() + ":" + amount);
                if (isCancelled()) return null;
            }

            // No categories at all gives a null result, which makes onPostExecute show the empty
            // text.
            if (values == null || values.size() == 0){
                return null;
            }

            // transaction type values
            BigDecimal transactionTypeAmount = BigDecimal.ZERO;

            // incomes
            BigDecimal incomeAmount = stats.countBudgetWithID(context, budgetId, TransactionElement.ETransactionType.INCOME.getType(), dateFrom, dateTill);
            Log.d(TAG, "incomeAmount = " + incomeAmount);
            if (isCancelled()) return null;

            // expenses
            BigDecimal expenseAmount = stats.countBudgetWithID(context, budgetId, TransactionElement.ETransactionType.EXPENSE.getType(), dateFrom, dateTill);
            Log.d(TAG, "expenseAmount = " + expenseAmount);
            if (isCancelled()) return null;

            // recurring incomes
            BigDecimal recurringIncomeAmount = stats.countRecurringBudgetWithID(context, budgetId, TransactionElement.ETransactionType.INCOME.getType(), dateFrom, dateTill);
            Log.d(TAG, "recurringIncomeAmount = " + recurringIncomeAmount);
            if (isCancelled()) return null;

            // recurring expenses
            BigDecimal recurringExpenseAmount = stats.countRecurringBudgetWithID(context, budgetId, TransactionElement.ETransactionType.EXPENSE.getType(), dateFrom, dateTill);
            Log.d(TAG, "recurringExpenseAmount = " + recurringExpenseAmount);
            if (isCancelled()) return null;

            // Totals combine one-off and recurring amounts; the total for the selected type
            // becomes the denominator of every bar's percentage.
            incomeAmount = incomeAmount.add(recurringIncomeAmount);
            expenseAmount = expenseAmount.add(recurringExpenseAmount);

            // transaction type
            if (TransactionElement.ETransactionType.EXPENSE == transactionType){
                transactionTypeAmount = expenseAmount;
            }else if (TransactionElement.ETransactionType.INCOME == transactionType){
                transactionTypeAmount = incomeAmount;
            }

            // The single total is wrapped in a list only because the result map holds lists.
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
        protected void onPostExecute(HashMap<String, List> result){
            Log.d(TAG, "onPostExecute()");

            super.onPostExecute(result);

            // hide progress bar
            if (result == null){
                // Empty or missing data hides the progress bar and shows the panel's empty text
                // instead of the graph.
                mProgressBar.setVisibility(View.GONE);
                mReportByCategoryLinearLayout.findViewById(R.id.reportByCategoryEmptyTextView).setVisibility(View.VISIBLE);
                Log.d(TAG, "finished (value 0)");

            }else {
                ArrayList<BigDecimal> values = (ArrayList<BigDecimal>) result.get(KEY_VALUES);
                ArrayList<String> labels = (ArrayList<String>) result.get(KEY_LABELS);
                ArrayList<BigDecimal> amounts = (ArrayList<BigDecimal>) result.get(KEY_AMOUNTS);
                final ArrayList<String> categories = (ArrayList<String>) result.get(KEY_CATEGORIES);
                ArrayList<String> valuesFormatted = (ArrayList<String>) result.get(KEY_VALUES_FORMATTED);

                // Type total computed in doInBackground, used as 100% for every bar.
                BigDecimal transactionTypeAmount = amounts.get(0);

                // Looked up again on the main thread to format the total in the same currency as
                // the bars.
                BudgetElement selectedBudget = BudgetElement.getBudget(context, budgetId);
                String selectedBudgetCurrency = selectedBudget.getCurrency();
                int selectedBudgetTrailingZeroes = selectedBudget.getTrailingZeroes();
                String transactionTypeAmountFormatted = BudgetCurrency.getFormattedCurrencyValue(transactionTypeAmount, selectedBudgetCurrency, selectedBudgetTrailingZeroes);

                // process values - percentage values
                final BigDecimal[] graphValues = new BigDecimal[values.size()];
                final String[] graphLabels = new String[labels.size()];
                final String[] infoMsgs = new String[labels.size()];
                for (int j = 0 ; j < values.size() ; j++){
                    Log.d(TAG, "values[j] bd: " + values.get(j) + ", transactionTypeAmout: " + transactionTypeAmount);
                    try{
                        // Percentage is the amount divided by the total at four decimal places,
                        // times 100. For example, 25 of 200 gives 0.1250, then 12.5000, which is
                        // rounded to 12.50 and shown as 12.5 in the label and the info message.
                        graphValues[j] = values.get(j).divide(transactionTypeAmount, 4, RoundingMode.HALF_EVEN);
                        Log.d(TAG, "alValues[j] bd: " + values.get(j) + ", transactionTypeAmout: " + transactionTypeAmount);
                        graphValues[j] = graphValues[j].multiply(new BigDecimal("100"));
                        Log.d(TAG, "graphValues[j] %: " + graphValues[j]);
                        Log.d(TAG, "graphValues[j] % (round): " + graphValues[j]);
                        infoMsgs[j] = String.format("%s\n\n(%s of %s)",
                                valuesFormatted.get(j),
                                graphValues[j].setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue() + "%",
                                transactionTypeAmountFormatted);
                        graphLabels[j] = labels.get(j) + " (" + graphValues[j].setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue() + "%)";
                        Log.d(TAG, "labels[" + j + "]: " + graphLabels[j]);
                    }catch (Exception e){
                        graphValues[j] = BigDecimal.ZERO;
                        infoMsgs[j] = "";
                        e.printStackTrace();
                    }
                    Log.d(TAG, "values[" + j + "]: " + graphValues[j]);
                }

                // The bar colour follows the transaction type currently selected in the fragment:
                // the expense colour or the income colour.
                int barColor = 0;
                if (TransactionElement.ETransactionType.EXPENSE == mSelectedTransactionType){
                    barColor = ColorProvider.getExpenseColor(getActivity());
                }else if (TransactionElement.ETransactionType.INCOME == mSelectedTransactionType){
                    barColor = ColorProvider.getIncomeColor(getActivity());
                }

                // add bars
                ArrayList<Bar> bars = new ArrayList<Bar>();
                for(int i = 0 ; i < graphValues.length ; i++) {
                    Bar d = new Bar();
                    d.setColor(barColor);
                    d.setValue(graphValues[i].floatValue());
                    d.setValueString(graphLabels[i]);
                    bars.add(d);
                }

                // set layout params
                DisplayMetrics metrics =  getResources().getDisplayMetrics();

                // The dp sizes are converted to pixels with +0.5 for rounding; at density 1.5,
                // 32dp gives 48.5, which becomes 48 px.
                final int barColumnHeight = 32;
                float fpixels = metrics.density * barColumnHeight;
                int pxBarColumnHeight = (int) (fpixels + 0.5f);

                final int paddingVertical = 16;
                fpixels = metrics.density * paddingVertical;
                int pxPaddingVertical = (int) (fpixels + 0.5f);

                // graph height: one row with padding per bar plus bottom padding [px]
                BarGraphHorizontal bargraph = (BarGraphHorizontal) mReportByCategoryLinearLayout.findViewById(R.id.reportByCategoryBargraph);
                // Height is one bar row plus padding per bar, plus one closing padding. At density
                // 2.0 with three bars this is (64 + 32) × 3 + 32 = 320 px.
                bargraph.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (pxBarColumnHeight + pxPaddingVertical) * bars.size() + pxPaddingVertical
                ));

                // set bar graph values
                TypedValue typedValue = new TypedValue();
                int[] textAttr = new int[] {R.attr.categoriesGraphTextColor};
                // Bar text colour comes from the categoriesGraphTextColor theme attribute, with
                // white as the fallback.
                TypedArray arr = getActivity().obtainStyledAttributes(typedValue.data, textAttr);
                bargraph.setTextColor(arr.getColor(0, Color.WHITE));
                arr.recycle(); // required when obtaining styled attributes from TypedArray
                arr = null;

                bargraph.setHorizontalPadding(8);
                bargraph.setVerticalPadding(paddingVertical);
                bargraph.setBars(bars);
                // Tapping a bar opens the host's info dialog titled with the category name
                // (trailing space included) and showing the amount, percentage and total message
                // for that index.
                bargraph.setOnBarClickedListener(new BarGraphHorizontal.OnBarClickedListener(){
                    @Override
                    public void onClick(int index){
                        Log.d(TAG, "BarGraph clicked index=" + index);

                        String infoTitle = categories.get(index);
                        String infoMessage = infoMsgs[index];

                        // trigger event
                        Bundle bundle = new Bundle();
                        bundle.putString("KEY_INFO_TITLE", infoTitle);
                        bundle.putString("KEY_INFO_MESSAGE", infoMessage);
                        callbackActivity.showInfoDialog(bundle);
                    }
                });

                // Only now is the graph made visible, replacing the progress bar.
                mProgressBar.setVisibility(View.GONE);
                mReportByCategoryLinearLayout.findViewById(R.id.reportByCategoryBargraph).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled(){
            Log.d(TAG, "onCancelled()");

            super.onCancelled();
        }
    }

    /**
     * Loads the balance trend as a list of string maps, one per interval, with keys
     * KEY_TREND_INTERVAL_VALUE, KEY_TREND_INTERVAL_LABEL and KEY_TREND_INTERVAL_TILL. It draws the
     * list as a single filled line whose points open an info dialog.
     */
    private class ReportBalanceTrendDataFetch extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        private static final String TAG = "ReportBalanceTrendDataFetch";

        private Context context;
        private StatisticalData stats;
        private long budgetId;
        private int numberOfValues;
        private long dateFrom;
        private long dateTill;

        public ReportBalanceTrendDataFetch(Context cont, StatisticalData statistics, long id, int numberOfVal, long dtFrom, long dtTill){
            context = cont;
            stats = statistics;
            budgetId = id;
            numberOfValues = numberOfVal;
            dateFrom = dtFrom;
            dateTill = dtTill;
        }

        public StatisticalData getStats(){
            return stats;
        }

        /**
         * The progress bar stays visible until onPostExecute or a cancel method hides it.
         */
        @Override
        protected void onPreExecute(){
            Log.d(TAG, "onPreExecute()");

            super.onPreExecute();

            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(final Void... params) {
            Log.d(TAG, "doInBackground()");

            // get trend array
            // This task has no isCancelled checks of its own; stopping early depends on the
            // interrupt flag that cancellation sets on stats.
            return stats.countBudgetBalanceTrend(getActivity(), budgetId, numberOfValues, dateFrom, dateTill);
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> graphData){
            Log.d(TAG, "onPostExecute()");

            super.onPostExecute(graphData);

            // check for non-zero values
            boolean emptyData = true;
            // Data counts as empty when the list is null or every interval value parses to zero;
            // only then is the empty text shown instead of the chart.
            if (graphData != null){
                for (int i = 0 ; i < graphData.size() ; i++){
                    HashMap<String, String> hm = graphData.get(i);
                    BigDecimal pointValue = new BigDecimal(hm.get("KEY_TREND_INTERVAL_VALUE"));
                    if (pointValue.signum() != 0){
                        emptyData = false;
                        break;
                    }
                }
            }
            if (emptyData){
                mProgressBar.setVisibility(View.GONE);
                mReportBalanceTrendLinearLayout.findViewById(R.id.reportBalanceTrendEmptyTextView).setVisibility(View.VISIBLE);
                Log.d(TAG, "finished (value 0)");

            }else {
                // display line chart
                Line l = new Line();
                // The trend line uses one fixed colour.
                l.setColor(Color.parseColor("#FFBB33"));

                // min and max start at zero, so the Y range always includes zero. For example,
                // values 5, 12 and -3 give a range from -3 to 12, and all-positive values still
                // start the axis at 0.
                float max = 0;
                float min = 0;

                for (int i = 0; i < graphData.size(); i++) {
                    HashMap<String, String> hm = graphData.get(i);
                    BigDecimal pointValue = new BigDecimal(hm.get("KEY_TREND_INTERVAL_VALUE"));
                    String pointTitle = hm.get("KEY_TREND_INTERVAL_LABEL");
                    // X is the interval index, so points are evenly spaced whatever their
                    // timestamps.
                    float pointX = i;
                    float pointY = pointValue.floatValue();

                    if (pointY > max){
                        max = pointY;
                    }
                    if (pointY < min){
                        min = pointY;
                    }

                    LinePoint p = new LinePoint();
                    p.setX(pointX);
                    p.setY(pointY);
                    p.setLabel(pointTitle);
                    l.addPoint(p);
                }

                // set layout params
                DisplayMetrics metrics =  getResources().getDisplayMetrics();

                // Height is a 320dp chart plus a 32dp band for axis values; at density 2.0 that is
                // 640 + 64 = 704 px.
                final int yAxisValueHeight = 32;
                float fpixels = metrics.density * yAxisValueHeight;
                int pxYAxisValueHeight = (int) (fpixels + 0.5f);

                final int lineChartHeight = 320;
                fpixels = metrics.density * lineChartHeight;
                int pxLineChartHeight = (int) (fpixels + 0.5f);

                LineGraph li = (LineGraph) mReportBalanceTrendLinearLayout.findViewById(R.id.reportBalanceTrendLinegraph);
                li.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        pxLineChartHeight + pxYAxisValueHeight
                ));

                // set line chart values
                TypedValue fontColorTypedValue = new TypedValue();
                int[] colorAttr = new int[] {R.attr.defaultTextColor, R.attr.graphDotColor};
                TypedArray arr = getActivity().obtainStyledAttributes(fontColorTypedValue.data, colorAttr);
                li.setTextColor(arr.getColor(0, Color.WHITE));
                li.setDotColor(arr.getColor(1, Color.WHITE));
                arr.recycle(); // required when obtaining styled attributes from TypedArray
                arr = null;

                // The click radius comes from the resolution selected when the result is drawn.
                li.setPointClickRadius(mSelectedGraphResolution.getPointClickRadius());
                li.setValueFontSize(12);
                li.setHorizontalPadding(8);
                li.setVerticalPadding(yAxisValueHeight);
                // Earlier lines are removed before the new one is added, so a reload replaces the
                // trend instead of stacking another line.
                li.removeAllLines();
                li.setRangeY(min, max);
                li.addLine(l);
                li.setLineToFill(0);
                // Tapping a point shows the interval label as title and the interval's end
                // timestamp, parsed from KEY_TREND_INTERVAL_TILL, as a long date and a time.
                li.setOnPointClickedListener(new LineGraph.OnPointClickedListener(){
                    @Override
                    public void onClick(int lineIndex, int pointIndex){
                        Log.d(TAG, "LineGraph clicked lineIndex=" + lineIndex + " pointIndex=" + pointIndex);

                        HashMap<String, String> hm = graphData.get(pointIndex);
                        long pointTimestamp = Long.valueOf(hm.get("KEY_TREND_INTERVAL_TILL"));
                        String infoTitle = hm.get("KEY_TREND_INTERVAL_LABEL");
                        String infoMessage = String.format("%s %s %s %s",
                                getString(R.string.on_date),
                                CommonUtils.formatDateLong(getActivity(), pointTimestamp),
                                getString(R.string.at_time),
                                CommonUtils.formatTime(getActivity(), pointTimestamp));

                        // trigger callback
                        Bundle bundle = new Bundle();
                        bundle.putString("KEY_INFO_TITLE", infoTitle);
                        bundle.putString("KEY_INFO_MESSAGE", infoMessage);
                        callbackActivity.showInfoDialog(bundle);
                    }
                });

                // The chart replaces the progress bar once all its settings are applied.
                mProgressBar.setVisibility(View.GONE);
                mReportBalanceTrendLinearLayout.findViewById(R.id.reportBalanceTrendLinegraph).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Called instead of onPostExecute after cancellation; it only logs, and the cancel method
         * has already hidden the progress bar.
         */
        @Override
        protected void onCancelled(){
            Log.d(TAG, "onCancelled()");

            super.onCancelled();
        }
    }
}
