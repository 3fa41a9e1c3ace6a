/*
 * Hosts the app's main screen: a navigation drawer whose entries swap top-level fragments into
 * content_frame, a budget spinner inside the drawer, and detail, edit and dialog screens that
 * fragments open through the ICommonFragmentCallback methods. Full-screen pushes go onto the
 * fragment back stack and lock the drawer, and onBackPressed or topFragmentResumed unlock it once
 * the back stack is empty again, restoring the title for mLastDrawerPosition. Shared state lives
 * in the default SharedPreferences: selected budget, theme, first-start flag, password lock, and
 * the PREF_KEY_SOUND_SWITCHER flag that hides the premium entry and suppresses the banner ad.
 * mAuthorized is cleared in onPause and set again in onResume or onActivityResult. Fragments
 * subscribe to budget, back-press, backup and ad-loaded events through register/unregister pairs.
 */
package com.zentedex.budgettracker;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.AccountPicker;
import com.zentedex.budgettracker.db.IDbCloudSync;
import com.zentedex.budgettracker.elements.BudgetElement;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.fragments.About;
import com.zentedex.budgettracker.fragments.BackupGoogleDrive;
import com.zentedex.budgettracker.fragments.BackupStorage;
import com.zentedex.budgettracker.fragments.BudgetDelete;
import com.zentedex.budgettracker.fragments.BudgetDetail;
import com.zentedex.budgettracker.fragments.BudgetEdit;
import com.zentedex.budgettracker.fragments.Budgets;
import com.zentedex.budgettracker.fragments.Categories;
import com.zentedex.budgettracker.fragments.CategoryDelete;
import com.zentedex.budgettracker.fragments.CategoryDetail;
import com.zentedex.budgettracker.fragments.CategoryEdit;
import com.zentedex.budgettracker.fragments.CustomDateFilter;
import com.zentedex.budgettracker.fragments.ETopFragments;
import com.zentedex.budgettracker.fragments.ExportToCSV;
import com.zentedex.budgettracker.fragments.Home;
import com.zentedex.budgettracker.fragments.IAdLoadedListener;
import com.zentedex.budgettracker.fragments.IBackPressListener;
import com.zentedex.budgettracker.fragments.IBackupListener;
import com.zentedex.budgettracker.fragments.IBudgetSelectedListener;
import com.zentedex.budgettracker.fragments.ICommonFragmentCallback;
import com.zentedex.budgettracker.fragments.InfoDialog;
import com.zentedex.budgettracker.fragments.Reports;
import com.zentedex.budgettracker.fragments.RestoreGoogleDrive;
import com.zentedex.budgettracker.fragments.RestoreStorage;
import com.zentedex.budgettracker.fragments.TransactionDelete;
import com.zentedex.budgettracker.fragments.TransactionDetail;
import com.zentedex.budgettracker.fragments.TransactionEdit;
import com.zentedex.budgettracker.fragments.Transactions;
import com.zentedex.budgettracker.fragments.util.TransactionFilter;
import com.zentedex.budgettracker.navigation.EPBThemes;
import com.zentedex.budgettracker.navigation.NavigationDrawerAdapter;
import com.zentedex.budgettracker.navigation.NavigationDrawerItem;
import com.zentedex.budgettracker.navigation.SpinnerItem;
import com.zentedex.budgettracker.tracking.BudgetTrackedEvent;
import com.zentedex.budgettracker.tracking.CategoryTrackedEvent;
import com.zentedex.budgettracker.tracking.CustomDateFilterTrackedEvent;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.HomescreenTrackedEvent;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.tracking.TransactionTrackedEvent;
import com.zentedex.budgettracker.util.BudgetCurrency;
import com.zentedex.budgettracker.util.Log;
import com.zentedex.budgettracker.widgets.PBWidgetProvider1x1;
import com.zentedex.budgettracker.widgets.PBWidgetProvider2x1;
import com.zentedex.budgettracker.widgets.PBWidgetProvider4x1;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Serves as the IBackupListener it hands to BackupStorage and BackupGoogleDrive and forwards their
 * success to its own subscribers; it is also the spinner's OnItemSelectedListener, and its
 * DelegateProvider role feeds the drawer toggle its icon delegate.
 */
public class PocketBudget extends ActionBarActivity implements ICommonFragmentCallback, OnItemSelectedListener, IBackupListener, ActionBarDrawerToggle.DelegateProvider {
	private static final String TAG = "PocketBudget";
	public static final String PREF_KEY_ACTUAL_THEME_NAME = "PREF_KEY_ACTUAL_THEME_NAME";
	public static final String PREF_KEY_ANIMATED_TRANSITIONS = "PREF_KEY_ANIMATED_TRANSITIONS";
	public static final String KEY_AUTHORIZED = "KEY_AUTHORIZED";
	public static final String PREF_PASSWORD_LOCK_ACTIVE = "password_auth_password_activated";
	public static final String PREF_PASSWORD = "password_screen_password";
	/**
	 * Written false on every onCreate and read once in onResume, where a true value stands in for
	 * the password prompt and is reset right away.
	 */
	public static final String PREF_AUTHENTICATED_IN_WIDGET = "PREF_AUTHENTICATED_IN_WIDGET";
	/**
	 * Selected budget id; -1 is the default read wherever no budget has been chosen yet.
	 */
	public static final String PREF_KEY_SELECTED_BUDGET_ID = "PREF_KEY_SELECTED_BUDGET_ID";
	/**
	 * The name, currency and trailing-zero keys below are written together with the id in
	 * onItemSelected, so readers of these keys get the selected budget's values without opening
	 * it.
	 */
	public static final String PREF_KEY_SELECTED_BUDGET_NAME = "PREF_KEY_SELECTED_BUDGET_NAME";
	public static final String PREF_KEY_SELECTED_BUDGET_CURRENCY = "PREF_KEY_SELECTED_BUDGET_CURRENCY";
	public static final String PREF_KEY_SELECTED_BUDGET_TRAILING_ZEROES = "PREF_KEY_SELECTED_BUDGET_TRAILING_ZEROES";
	/**
	 * Despite its name this flag drives premium behaviour here: when true the premium drawer entry
	 * is left out, the ad view is destroyed or never created, and premiumActivated runs after the
	 * shop returns.
	 */
	public static final String PREF_KEY_SOUND_SWITCHER = "soundswitcher";
	public static final String PREF_KEY_LAST_BACKUP_TIMESTAMP = "PREF_KEY_LAST_BACKUP_TIMESTAMP";
	public static final String PREF_KEY_FIRST_START = "PREF_KEY_FIRST_START";
	/**
	 * Read after the preferences activity returns; when set, it is cleared and the activity is
	 * restarted.
	 */
	public static final String PREF_TRIGGER_RESTART_ACTIVITY = "PREF_TRIGGER_RESTART_ACTIVITY";
	/**
	 * Defaults to false, so screenshots stay blocked until the user enables this preference.
	 */
	public static final String PREF_SCREENSHOTS_ALLOWED = "checkboxPrefScreenshotsAllowed";
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on each of them, so they
	 * must stay distinct from one another.
	 */
	private static final int SHOW_PREFERENCES_REQUEST = 0;
	private static final int SHOW_PASSWORD_PROMPT_REQUEST = 1;
	private static final int SHOW_PREMIUM_SHOP_REQUEST = 2;
	private static final int SHOW_GDRIVE_BACKUP_ACCOUNT_PICKER_REQUEST = 3;
	private static final int SHOW_GDRIVE_RESTORE_ACCOUNT_PICKER_REQUEST = 4;
	/**
	 * Public so code outside this class can start a resolution with it; an OK result reconnects
	 * mActiveSyncer.
	 */
	public static final int RESOLVE_CONNECTION_REQUEST_CODE = 10;
	/**
	 * The three keys below, plus KEY_AUTHORIZED, are the instance state saved in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_LAST_DRAWER_POSITION = "KEY_LAST_DRAWER_POSITION";
	private static final String KEY_DRAWER_ENABLED = "KEY_DRAWER_ENABLED";
	private static final String KEY_BLOCK_BACK_PRESS = "KEY_BLOCK_BACK_PRESS";
	/**
	 * The clicked position indexes mNavItems directly, which holds because the drawer adapter is
	 * built from that same array. The premium entry never becomes the selected drawer item: it
	 * closes the drawer and opens the shop activity, leaving the current fragment and
	 * mLastDrawerPosition unchanged.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			NavigationDrawerItem selected = mNavItems[position];
			if (ETopFragments.PREMIUM_CONTENT == selected.getId()) {
				mDrawerLayout.closeDrawer(mDrawerLinearLayout);
				showPremiumShop();
			} else {
				selectItem(position);
			}
		}
	}
	/**
	 * True once per activity instance (set in onCreate) so the budget-count event is sent only on
	 * the first spinner population, not on each refresh.
	 */
	private boolean mTrackBudgetCount;
	/**
	 * Hash sets mean a listener registered twice is called once, and callbacks fire in no defined
	 * order.
	 */
	private HashSet<IBudgetSelectedListener> mBudgetSelectedListeners = new HashSet<IBudgetSelectedListener>();
	private HashSet<IBackPressListener> mBackPressListeners = new HashSet<IBackPressListener>();
	private HashSet<IBackupListener> mBackupListeners = new HashSet<IBackupListener>();
	/**
	 * When true, a back press still notifies mBackPressListeners but does not pop anything;
	 * fragments toggle it through setBlockBackPress, and it survives recreation through saved
	 * state.
	 */
	private volatile boolean mBlockBackPress;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private ActionBarDrawerToggle mDrawerToggle;
	private Spinner mBudgetListSpinner;
	private Button mCreateBudgetButton;
	private TextView mSelectBudgetTitleTextView;
	/**
	 * Built from ETopFragments in declaration order, minus the premium entry when the premium flag
	 * is set; a drawer position is an index into this array.
	 */
	private NavigationDrawerItem[] mNavItems;
	private AdView mAdView = null;
	/**
	 * Set from the ad listener callback and cleared by unloadAd; fragments poll it through
	 * isAdLoaded or wait for adLoaded.
	 */
	private volatile boolean mAdLoaded;
	private long mSelectedBudgetId;
	/**
	 * Index into mNavItems of the top-level fragment on screen, or -1 before the first selection
	 * so that selectItem(0) is never skipped.
	 */
	private int mLastDrawerPosition;
	/**
	 * Set through setActiveSyncer; its connect is retried when a connection-resolution activity
	 * returns OK.
	 */
	private IDbCloudSync mActiveSyncer;
	/**
	 * Whether the password lock has been passed for the current foreground session; onPause clears
	 * it, so each return to the foreground needs a new authorization.
	 */
	private volatile boolean mAuthorized;
	private LinearLayout mDrawerLinearLayout;
	/**
	 * Static so it outlives the finishing instance in restartActivity; the new instance copies it
	 * into mAuthorized in onCreate and resets it, so it is used once.
	 */
	private static boolean sAuthorizedOnRestart;
	public static final String AD_ID = "YOUR_AD_UNIT_ID";
	private HashSet<IAdLoadedListener> mAdLoadedListeners = new HashSet<IAdLoadedListener>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate() savedInstanceState=" + savedInstanceState);
		super.onCreate(savedInstanceState);

		// before setting theme store the information that authentication in widget was not done
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Because onCreate clears the flag before onResume reads it, a widget authentication only
		// counts for an instance that already exists when the flag is set.
		Editor edit = prefs.edit();
		edit.putBoolean(PREF_AUTHENTICATED_IN_WIDGET, false);
		edit.commit();
		// Re-arms the one-time budget-count event for this instance.
		mTrackBudgetCount = true;

		Log.d(TAG, "restored theme name key: " + prefs.getString(PREF_KEY_ACTUAL_THEME_NAME, EPBThemes.DARK.name()));
		// The stored value must be an EPBThemes constant name, since valueOf throws
		// IllegalArgumentException for any other string; with nothing stored, DARK is used.
		// setTheme runs before setContentView so the layout inflates with this theme.
		EPBThemes theme = EPBThemes.valueOf(prefs.getString(PREF_KEY_ACTUAL_THEME_NAME, EPBThemes.DARK.name()));
		Log.d(TAG, "restored theme name: " + theme.name());
		setTheme(theme.getThemeResId());

		// Window features must be requested before setContentView, otherwise the framework rejects
		// the request.
		supportRequestWindowFeature(Window.FEATURE_PROGRESS);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// disable screenshot functionality if not allowed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Only applied from Honeycomb on; FLAG_SECURE keeps the window out of screenshots and
			// non-secure displays.
			if (!prefs.getBoolean(PREF_SCREENSHOTS_ALLOWED, false)) {
				Log.d(TAG, "disabling screenshots");
				getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
			}
		}

		setContentView(R.layout.main);

		// mTitle is what the action bar shows while the drawer is closed; mDrawerTitle is shown
		// while it is open.
		mTitle = mDrawerTitle = getTitle();

		mDrawerLinearLayout = (LinearLayout) findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer_list);
		mBudgetListSpinner = (Spinner) findViewById(R.id.budgetListSpinner);
		mSelectBudgetTitleTextView = (TextView) findViewById(R.id.selectBudgetTitleTextView);
		mCreateBudgetButton = (Button) findViewById(R.id.createBudgetButton);

		// Needs the spinner, label and button found just above, which is why it runs after the
		// findViewById calls.
		refreshBudgetsList();

		ETopFragments[] topFragments = ETopFragments.values();
		ArrayList<NavigationDrawerItem> navItemsList = new ArrayList<NavigationDrawerItem>();
		TypedValue typedValue;
		int[] attr;
		TypedArray arr;
		// The premium entry is dropped when the premium flag is true; every other constant is
		// always listed.
		for (ETopFragments topFragment : topFragments) {
			// the premium item is only listed while premium is not activated
			if (ETopFragments.PREMIUM_CONTENT != topFragment || (ETopFragments.PREMIUM_CONTENT == topFragment && !prefs.getBoolean(PREF_KEY_SOUND_SWITCHER, false))) {
				// A fresh TypedValue has data 0, so obtainStyledAttributes resolves the icon
				// attribute against the activity theme set above; each theme can therefore supply
				// its own drawable, and getResourceId yields -1 when the theme does not define it.
				typedValue = new TypedValue();
				attr = new int[] { topFragment.getIconResId() };
				arr = obtainStyledAttributes(typedValue.data, attr);
				navItemsList.add(new NavigationDrawerItem(topFragment, getString(topFragment.getTitleResId()), arr.getResourceId(0, -1)));
				// The TypedArray has to be recycled after every lookup in this loop.
				arr.recycle();
			}
		}

		mNavItems = navItemsList.toArray(new NavigationDrawerItem[navItemsList.size()]);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// Single choice mode lets updateDrawer mark the current entry with setItemChecked.
		mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mDrawerList.setAdapter(new NavigationDrawerAdapter(this, R.layout.drawer_item, mNavItems));

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Opening and closing the drawer swap the action bar title and invalidate the options
		// menu, so onPrepareOptionsMenu can switch between the two copies of settings and about.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				GATracker.trackScreen(TrackedScreen.NAVIGATION_DRAWER);

				// The first time the drawer opens, the first-start flag is cleared, which ends the
				// automatic opening below and lets selections close the drawer.
				if (isStartedFirstTime()) {
					setStartedFirstTime(false);
				}

				getSupportActionBar().setTitle(mDrawerTitle);
				supportInvalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// auto open navigation view if application is started first time
		if (isStartedFirstTime()) {
			// The drawer cannot be opened before layout, so opening waits for the first pre-draw
			// pass; the listener removes itself so it opens the drawer only once.
			mDrawerLayout.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					Log.d(TAG, "onPreDraw()");
					mDrawerLayout.openDrawer(mDrawerLinearLayout);
					mDrawerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
					return true;
				}
			});
		}

		// On a fresh start, -1 makes selectItem(0) add the first drawer fragment. On recreation
		// the FragmentManager restores the fragments itself, so only the drawer check mark, title,
		// lock state and flags are applied again.
		if (null == savedInstanceState) {
			mLastDrawerPosition = -1;
			selectItem(0);
			mBlockBackPress = false;

			// Picks up authorization carried over by restartActivity; for a normal launch the
			// static is false.
			mAuthorized = sAuthorizedOnRestart;
			sAuthorizedOnRestart = false;
		} else {
			mLastDrawerPosition = savedInstanceState.getInt(KEY_LAST_DRAWER_POSITION, 0);
			updateDrawer(mLastDrawerPosition);

			if (savedInstanceState.getBoolean(KEY_DRAWER_ENABLED, true)) {
				// The saved indicator state tells whether a pushed screen was on top; restoring it
				// keeps the drawer locked over restored detail or edit screens.
				enableDrawer();
			} else {
				disableDrawer();
			}

			mBlockBackPress = savedInstanceState.getBoolean(KEY_BLOCK_BACK_PRESS, false);
			mAuthorized = savedInstanceState.getBoolean(KEY_AUTHORIZED, false);
		}

		// Runs on every creation; loadAd itself skips the ad when the premium flag is set.
		loadAd();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_LAST_DRAWER_POSITION, mLastDrawerPosition);
		// The indicator flag doubles as the "top level showing" marker, since enableDrawer and
		// disableDrawer always change it together with the lock mode.
		outState.putBoolean(KEY_DRAWER_ENABLED, mDrawerToggle.isDrawerIndicatorEnabled());
		outState.putBoolean(KEY_BLOCK_BACK_PRESS, mBlockBackPress);
		outState.putBoolean(KEY_AUTHORIZED, mAuthorized);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu()");
		// Settings and about exist in two menu copies, one shown while the drawer is open and one
		// while it is closed. Over a pushed screen (indicator disabled) all of them, plus backup,
		// restore and CSV export, are hidden.
		if (mDrawerToggle.isDrawerIndicatorEnabled()) {
			boolean drawerOpen = isDrawerOpen();
			menu.findItem(R.id.action_settings_drawer_visible).setVisible(drawerOpen);
			menu.findItem(R.id.action_settings_drawer_invisible).setVisible(!drawerOpen);
			menu.findItem(R.id.action_about_drawer_visible).setVisible(drawerOpen);
			menu.findItem(R.id.action_about_drawer_invisible).setVisible(!drawerOpen);
			menu.findItem(R.id.action_backup).setVisible(true);
			menu.findItem(R.id.action_restore).setVisible(true);
			menu.findItem(R.id.action_export_csv).setVisible(true);
		} else {
			menu.findItem(R.id.action_settings_drawer_visible).setVisible(false);
			menu.findItem(R.id.action_settings_drawer_invisible).setVisible(false);
			menu.findItem(R.id.action_about_drawer_visible).setVisible(false);
			menu.findItem(R.id.action_about_drawer_invisible).setVisible(false);
			menu.findItem(R.id.action_backup).setVisible(false);
			menu.findItem(R.id.action_restore).setVisible(false);
			menu.findItem(R.id.action_export_csv).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mDrawerLinearLayout);
	}

	@Override
	public void setBlockBackPress(boolean blockBackPress) {
		Log.d(TAG, "setBlockBackPress() blockBackPress=" + (blockBackPress ? "true" : "false"));
		mBlockBackPress = blockBackPress;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// The toggle only gets the home button while the drawer is usable; over a pushed screen
		// the home button is handled below as a back press.
		if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
			result = true;
		} else {
			switch (item.getItemId()) {
				case android.R.id.home:
					onBackPressed();
					result = true;
					break;
				case R.id.action_settings_drawer_visible:
				case R.id.action_settings_drawer_invisible:
					Log.d(TAG, "action settings");
					showSettings();
					result = true;
					break;
				case R.id.action_about_drawer_visible:
				case R.id.action_about_drawer_invisible:
					Log.d(TAG, "action about");
					showAbout();
					result = true;
					break;
				case R.id.action_backup_storage:
					Log.d(TAG, "action backup storage");
					showBackupStorage(null);
					result = true;
					break;
				case R.id.action_backup_google_drive:
					Log.d(TAG, "action backup google drive");
					// The picker offers only accounts of type com.google; the chosen account name
					// comes back under SHOW_GDRIVE_BACKUP_ACCOUNT_PICKER_REQUEST and
					// onActivityResult passes it to showBackupGoogleDrive.
					Intent intent = AccountPicker.newChooseAccountIntent(null, null,
							new String[] { "com.google" }, false, null, null, null, null);
					startActivityForResult(intent, SHOW_GDRIVE_BACKUP_ACCOUNT_PICKER_REQUEST);
					result = true;
					break;
				case R.id.action_restore_storage:
					Log.d(TAG, "action restore");
					showRestoreStorage(null);
					result = true;
					break;
				case R.id.action_restore_google_drive:
					Log.d(TAG, "action_restore google drive");
					// Same picker as for backup, but its result is routed to
					// showRestoreGoogleDrive.
					intent = AccountPicker.newChooseAccountIntent(null, null,
							new String[] { "com.google" }, false, null, null, null, null);
					startActivityForResult(intent, SHOW_GDRIVE_RESTORE_ACCOUNT_PICKER_REQUEST);
					result = true;
					break;
				case R.id.action_export_csv:
					Log.d(TAG, "action export csv");
					showExportCsv(null);
					result = true;
					break;
				default:
					result = super.onOptionsItemSelected(item);
					break;
			}
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");

		// Listeners are told about every back press, even when mBlockBackPress suppresses the pop
		// below.
		if (null != mBackPressListeners && mBackPressListeners.size() > 0) {
			for (IBackPressListener listener : mBackPressListeners) {
				listener.backPressed();
			}
		}

		if (!mBlockBackPress) {

			// The superclass pops the fragment back stack first, or finishes the activity when the
			// stack is already empty.
			super.onBackPressed();

			FragmentManager fragmentManager = getSupportFragmentManager();

			Log.d(TAG, "fragmentManager.getBackStackEntryCount()=" + fragmentManager.getBackStackEntryCount());
			// An empty back stack means the top-level fragment is visible again, so the drawer is
			// unlocked and the title of the remembered drawer entry is restored.
			if (0 == fragmentManager.getBackStackEntryCount()) {
				// enable drawer's visibility
				enableDrawer();
				updateDrawer(mLastDrawerPosition);
			}
		}
	}

	@Override
	public void topFragmentResumed(ETopFragments id) {
		Log.d(TAG, "fragmentResumed: " + id);
		// when fragments on the top of each other return to last one, elevate drawer
		if (0 == getSupportFragmentManager().getBackStackEntryCount()) {
			// enable drawer's visibility
			enableDrawer();
			updateDrawer(mLastDrawerPosition);
		}
	}

	@Override
	public void goBack(Fragment sourceFragment) {
		Log.d(TAG, "goBack() sourceFragment=" + sourceFragment);
		// popBackStack is asynchronous; the drawer comes back when the revealed top-level fragment
		// reports topFragmentResumed.
		getSupportFragmentManager().popBackStack();
	}

	private void populateBudgetListSpinner() {
		Log.d(TAG, "populateBudgetListSpinner()");
		// Used both at startup and whenever refreshBudgetsList is called after budgets change.
		BudgetElement[] budgets = BudgetElement.getAllBudgets(this);
		ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();

		if (null != budgets && budgets.length > 0) {

			if (mTrackBudgetCount) {
				mTrackBudgetCount = false;
				GATracker.trackEvent(new HomescreenTrackedEvent("budget_count", String.valueOf(budgets.length)));
			}

			for (int i = 0; i < budgets.length; i++) {
				// Each label is the budget name followed by the currency symbol in parentheses; a
				// budget named Home shows as Home plus a space and its symbol in brackets, while
				// the item keeps the budget id for onItemSelected.
				items.add(new SpinnerItem(budgets[i].getId(), String.format("%s (%s)", budgets[i].getName(), BudgetCurrency.getCurrencySymbol(budgets[i].getCurrency()))));
			}
		}

		ArrayAdapter<SpinnerItem> budgetListAdapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item, items);
		budgetListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// If the stored id is missing (default -1) or no longer among the budgets, the loop finds
		// no match and position 0 is selected.
		int selectedPosition = 0;

		mSelectedBudgetId = prefs.getLong(PocketBudget.PREF_KEY_SELECTED_BUDGET_ID, -1L);
		// filter selected id position
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId() == mSelectedBudgetId) {
				selectedPosition = i;
				break;
			}
		}

		Log.d(TAG, "mSelectedBudgetId=" + mSelectedBudgetId);
		Log.d(TAG, "spinner position: " + selectedPosition);

		// Undoes showCreateBudgetButton, which may have hidden the spinner and label on an earlier
		// call.
		mCreateBudgetButton.setVisibility(View.GONE);
		mBudgetListSpinner.setVisibility(View.VISIBLE);
		mSelectBudgetTitleTextView.setVisibility(View.VISIBLE);

		mBudgetListSpinner.setAdapter(budgetListAdapter);
		mBudgetListSpinner.setSelection(selectedPosition);
		mBudgetListSpinner.setOnItemSelectedListener(this);

		// With no items the spinner stays visible but cannot be used.
		if (0 == items.size()) {
			mBudgetListSpinner.setEnabled(false);
		} else {
			mBudgetListSpinner.setEnabled(true);
		}
	}

	/**
	 * Shown when no budget exists; the button opens the create form just like the create action
	 * elsewhere.
	 */
	private void showCreateBudgetButton() {
		mBudgetListSpinner.setVisibility(View.GONE);
		mSelectBudgetTitleTextView.setVisibility(View.GONE);
		mCreateBudgetButton.setVisibility(View.VISIBLE);
		mCreateBudgetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateBudgetButtonClick();
			}
		});
	}

	private void onCreateBudgetButtonClick() {
		showBudgetCreate(null);
	}

	@Override
	public void showBudgetDetail(Fragment sourceFragment, long id) {
		Log.d(TAG, "showBudgetDetail() sourceFragment=" + sourceFragment + " id=" + id);
		GATracker.trackEvent(new BudgetTrackedEvent("show"));

		BudgetDetail budgetDetail = new BudgetDetail();
		Bundle args = new Bundle();
		args.putLong("KEY_BUDGET_ID", id);
		budgetDetail.setArguments(args);
		// Full-screen pushes share one pattern: replace the content frame, add the transaction to
		// the back stack under the fragment's name so back returns to the previous screen, then
		// lock the drawer. The four animations are enter, exit, pop-enter and pop-exit, used only
		// while animated transitions are enabled.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animateTransitions()) {
			transaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_pop_enter, R.anim.slide_pop_exit);
		}
		transaction.addToBackStack("BudgetDetail");
		transaction.replace(R.id.content_frame, budgetDetail, "BudgetDetail");
		transaction.commit();

		// disable drawer's visibility
		disableDrawer();
	}

	@Override
	public void showBudgetCreate(Fragment sourceFragment) {
		Log.d(TAG, "showBudgetCreate()");

		GATracker.trackEvent(new BudgetTrackedEvent("create"));

		BudgetEdit budgetEdit = new BudgetEdit();
		Bundle args = new Bundle();
		args.putString("KEY_EDIT_MODE", BudgetEdit.EEditMode.CREATE.name());
		// Create mode carries -1 as the budget id since no row exists yet.
		args.putLong("KEY_BUDGET_ID", -1L);
		budgetEdit.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animateTransitions()) {
			transaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_pop_enter, R.anim.slide_pop_exit);
		}
		transaction.addToBackStack("BudgetEdit");
		transaction.replace(R.id.content_frame, budgetEdit, "BudgetEdit");
		transaction.commit();

		// disable drawer's visibility
		disableDrawer();
	}

	@Override
	public void showBudgetEdit(Fragment sourceFragment, long id) {
		Log.d(TAG, "showBudgetEdit() id=" + id);
		GATracker.trackEvent(new BudgetTrackedEvent("edit"));

		BudgetEdit budgetEdit = new BudgetEdit();
		Bundle args = new Bundle();
		args.putString("KEY_EDIT_MODE", BudgetEdit.EEditMode.EDIT.name());
		args.putLong("KEY_BUDGET_ID", id);
		budgetEdit.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animateTransitions()) {
			// Edit screens use a fade instead of the slide used for detail and create screens.
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		}
		transaction.addToBackStack("BudgetEdit");
		transaction.replace(R.id.content_frame, budgetEdit, "BudgetEdit");
		transaction.commit();

		// disable drawer's visibility
		disableDrawer();
	}

	@Override
	public void showBudgetDelete(Fragment sourceFragment, long id) {
		Log.d(TAG, "showBudgetDelete() sourceFragment=" + sourceFragment + " id=" + id);
		GATracker.trackEvent(new BudgetTrackedEvent("delete"));

		BudgetDelete budgetDelete = new BudgetDelete();
		Bundle args = new Bundle();
		args.putLong("KEY_BUDGET_ID", id);
		budgetDelete.setArguments(args);
		// Delete confirmations are dialogs, not back-stack entries, so the drawer lock and title
		// are left untouched.
		budgetDelete.show(getSupportFragmentManager(), "BudgetDelete");

	}

	@Override
	public void showCategoryDetail(Fragment sourceFragment, long id) {
		Log.d(TAG, "showCategoryDetail() id=" + id);
		GATracker.trackEvent(new CategoryTrackedEvent("show"));

		CategoryDetail categoryDetail = new CategoryDetail();
		Bundle args = new Bundle();
		args.putLong("KEY_CATEGORY_ID", id);
		categoryDetail.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animateTransitions()) {
			transaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_pop_enter, R.anim.slide_pop_exit);
		}
		transaction.addToBackStack("CategoryDetail");
		transaction.replace(R.id.content_frame, categoryDetail, "CategoryDetail");
		transaction.commit();

		// disable drawer's visibility
		disableDrawer();
	}

	@Override
	public void showCategoryCreate(Fragment sourceFragment, Bundle args) {
		Log.d(TAG, "showCategoryCreate()");
		GATracker.trackEvent(new CategoryTrackedEvent("create"));

		CategoryEdit categoryEdit = new CategoryEdit();
		// Caller-supplied arguments are used as given, so they must carry the edit mode and
		// category id themselves; only a null bundle gets the create defaults.
		if (null == args) {
			args = new Bundle();
			args.putString("KEY_EDIT_MODE", CategoryEdit.EEditMode.CREATE.name());
			args.putLong("KEY_CATEGORY_ID", -1L);
		}
		categoryEdit.setArguments(args);
		// The source fragment becomes the target so the editor can send its result back; the
		// request code comes from the arguments, or 99 when absent.
		categoryEdit.setTargetFragment(sourceFragment, args.getInt("KEY_CATEGORY_REQUEST_ID", 99));
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animateTransitions()) {
			transaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_pop_enter, R.anim.slide_pop_exit);
		}
		transaction.addToBackStack("CategoryEdit");
		transaction.replace(R.id.content_frame, categoryEdit, "CategoryEdit");
		transaction.commit();

		// disable drawer's visibility
		disableDrawer();
	}

	@Override
	public void showCustomDateFilter(Fragment sourceFragment, Bundle args) {
		Log.d(TAG, "showCustomDateFilter()");

		CustomDateFilter dateFilter = new CustomDateFilter();

		// Without caller arguments the filter opens in TRANSACTIONS mode, and the tracked event
		// records whichever mode is used.
		if (null == args) {
			args = new Bundle();
			args.putString("KEY_MODE", CustomDateFilter.EMode.TRANSACTIONS.name());
		}

		dateFilter.setArguments(args);

		GATracker.trackEvent(new CustomDateFilterTrackedEvent("show", args.getString("KEY_MODE")));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animateTransitions()) {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		}
		transaction.addToBackStack("CustomDateFilter");
		transaction.replace(R.id.content_frame, dateFilter, "CustomDateFilter");
		transaction.commit();

		// disable drawer's visibility
		disableDrawer();
	}

	@Override
	public void showCategoryEdit(Fragment sourceFragment, long id) {
		Log.d(TAG, "showCategoryEdit() id=" + id);

		GATracker.trackEvent(new CategoryTrackedEvent("edit"));

		CategoryEdit categoryEdit = new CategoryEdit();
		Bundle args = new Bundle();
		args.putString("KEY_EDIT_MODE", CategoryEdit.EEditMode.EDIT.name());
		args.putLong("KEY_CATEGORY_ID", id);
		categoryEdit.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animateTransitions()) {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		}
		transaction.addToBackStack("CategoryEdit");
		transaction.replace(R.id.content_frame, categoryEdit, "CategoryEdit");
		transaction.commit();

		// disable drawer's visibility
		disableDrawer();
	}

	@Override
	public void showCategoryDelete(Fragment sourceFragment, long id) {
		Log.d(TAG, "showCategoryDelete() id=" + id);
		GATracker.trackEvent(new CategoryTrackedEvent("delete"));

		CategoryDelete categoryDelete = new CategoryDelete();
		Bundle args = new Bundle();
		args.putLong("KEY_CATEGORY_ID", id);
		categoryDelete.setArguments(args);
		categoryDelete.show(getSupportFragmentManager(), "CategoryDelete");

	}

	@Override
	public void showTransactionDetail(Fragment sourceFragment, long id, boolean recurrency) {
		Log.d(TAG, "showTransactionDetail() id=" + id + " recurrency=" + (recurrency ? "yes" : "no"));
		GATracker.trackEvent(new TransactionTrackedEvent("show", recurrency ? "recurrent" : "non-recurrent"));

		TransactionDetail transactionDetail = new TransactionDetail();
		Bundle args = new Bundle();
		args.putLong("KEY_TRANSACTION_ID", id);
		args.putBoolean("KEY_TRANSACTION_RECURRENCY", recurrency);
		transactionDetail.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animateTransitions()) {
			transaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_pop_enter, R.anim.slide_pop_exit);
		}
		transaction.addToBackStack("TransactionDetail");
		transaction.replace(R.id.content_frame, transactionDetail, "TransactionDetail");
		transaction.commit();

		// disable drawer's visibility
		disableDrawer();
	}

	@Override
	public void showTransactionCreate(Fragment sourceFragment, boolean recurrency, Bundle args) {
		Log.d(TAG, "showTransactionCreate() recurrency=" + (recurrency ? "yes" : "no"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The currently selected budget (-1 when none) is passed to a new transaction only when
		// default arguments are built here.
		long selectedBudgetId = prefs.getLong(PREF_KEY_SELECTED_BUDGET_ID, -1L);

		TransactionEdit transactionEdit = new TransactionEdit();

		if (null == args) {
			args = new Bundle();
			args.putString("KEY_EDIT_MODE", TransactionEdit.EEditMode.CREATE.name());
			args.putBoolean("KEY_TRANSACTION_RECURRENCY", recurrency);
			args.putLong("KEY_TRANSACTION_ID", -1L);
			args.putInt("KEY_TRANSACTION_TYPE", TransactionElement.ETransactionType.EXPENSE.getType());
			args.putLong("KEY_SELECTED_BUDGET_ID", selectedBudgetId);
		}

		transactionEdit.setArguments(args);

		// Any type other than EXPENSE is tracked as income; caller arguments lacking
		// KEY_TRANSACTION_TYPE read as 0 and are labelled by comparing 0 with the EXPENSE type.
		GATracker.trackEvent(new TransactionTrackedEvent("create", args.getInt("KEY_TRANSACTION_TYPE") == TransactionElement.ETransactionType.EXPENSE.getType() ? "expense" : "income"));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animateTransitions()) {
			transaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_pop_enter, R.anim.slide_pop_exit);
		}
		transaction.addToBackStack("TransactionEdit");
		transaction.replace(R.id.content_frame, transactionEdit, "TransactionEdit");
		transaction.commit();

		// disable drawer's visibility
		disableDrawer();
	}

	@Override
	public void showTransactionEdit(Fragment sourceFragment, Bundle args, long id, boolean recurrency) {
		Log.d(TAG, "showTransactionEdit() id=" + id + " recurrency=" + (recurrency ? "yes" : "no"));
		GATracker.trackEvent(new TransactionTrackedEvent("edit", recurrency ? "recurrent" : "non-recurrent"));

		TransactionEdit transactionEdit = new TransactionEdit();

		// As with categories, caller arguments replace the defaults entirely, so id and recurrency
		// parameters are only used when args is null.
		if (null == args) {
			args = new Bundle();
			args.putString("KEY_EDIT_MODE", TransactionEdit.EEditMode.EDIT.name());
			args.putBoolean("KEY_TRANSACTION_RECURRENCY", recurrency);
			args.putLong("KEY_TRANSACTION_ID", id);
		}

		transactionEdit.setArguments(args);
		// Result routing mirrors showCategoryCreate: target is the source fragment, request code
		// from KEY_TRANSACTION_REQUEST_ID, default 99.
		transactionEdit.setTargetFragment(sourceFragment, args.getInt("KEY_TRANSACTION_REQUEST_ID", 99));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animateTransitions()) {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		}
		transaction.addToBackStack("TransactionEdit");
		transaction.replace(R.id.content_frame, transactionEdit, "TransactionEdit");
		transaction.commit();

		// disable drawer's visibility
		disableDrawer();
	}

	@Override
	public void showTransactionDelete(Fragment sourceFragment, long id, boolean recurrency) {
		Log.d(TAG, "showTransactionDelete() id=" + id + " recurrency=" + (recurrency ? "yes" : "no"));
		GATracker.trackEvent(new TransactionTrackedEvent("delete", recurrency ? "recurrent" : "non-recurrent"));

		TransactionDelete transactionDelete = new TransactionDelete();
		Bundle args = new Bundle();
		args.putBoolean("KEY_TRANSACTION_RECURRENCY", recurrency);
		args.putLong("KEY_TRANSACTION_ID", id);
		transactionDelete.setArguments(args);
		transactionDelete.show(getSupportFragmentManager(), "TransactionDelete");

	}

	@Override
	public void showInfoDialog(Bundle args) {
		Log.d(TAG, "showInfoDialog()");
		InfoDialog infoDialog = new InfoDialog();

		// A null bundle shows nothing, since the dialog would have no title or message.
		if (null != args) {
			infoDialog.setArguments(args);
			infoDialog.show(getSupportFragmentManager(), "InfoDialog");
		}
	}

	public void showAbout() {
		Log.d(TAG, "showAbout()");
		About about = new About();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animateTransitions()) {
			transaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_pop_enter, R.anim.slide_pop_exit);
		}
		transaction.addToBackStack("About");
		transaction.replace(R.id.content_frame, about, "About");
		transaction.commit();

		// disable drawer's visibility
		disableDrawer();
	}

	public void showSettings() {
		Log.d(TAG, "showSettings()");
		Intent i;
		// Honeycomb and later get PreferencesActivity11; older releases use PreferencesActivity.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			i = new Intent(this, PreferencesActivity11.class);
		} else {
			i = new Intent(this, PreferencesActivity.class);
		}

		// The current authorization travels with the intent; the returned KEY_AUTHORIZED extra
		// decides in onActivityResult whether this activity stays open.
		i.putExtra(PocketBudget.KEY_AUTHORIZED, mAuthorized);
		startActivityForResult(i, SHOW_PREFERENCES_REQUEST);
	}

	public void showPasswordPrompt() {
		Log.d(TAG, "showPasswordPrompt()");
		Intent i = new Intent(this, PasswordActivity.class);
		// The action string selects prompt mode in PasswordActivity; RESULT_OK authorizes, and any
		// other result finishes this activity.
		i.setAction("ACTION_PROMPT");
		startActivityForResult(i, SHOW_PASSWORD_PROMPT_REQUEST);
	}

	public void showPremiumShop() {
		Log.d(TAG, "showPremiumShop()");
		Intent i = new Intent(this, PremiumShopActivity.class);
		i.putExtra(PocketBudget.KEY_AUTHORIZED, mAuthorized);
		startActivityForResult(i, SHOW_PREMIUM_SHOP_REQUEST);
	}

	@Override
	public void showBackupStorage(Fragment sourceFragment) {
		Log.d(TAG, "showBackup()");

		GATracker.trackEvent(new HomescreenTrackedEvent("backup_storage"));

		// Ensure that the device encountered has SD Card
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			BackupStorage backupStorage = new BackupStorage();
			// Registering this activity means a successful backup reaches backupSuccessful, which
			// fans it out to mBackupListeners.
			backupStorage.addListener(this);
			backupStorage.show(getSupportFragmentManager(), "BackupStorage");

		} else {
			// external storage is not available, an information dialog
			// notifies the user
			Bundle args = new Bundle();
			args.putString("KEY_INFO_TITLE", getString(R.string.error));
			args.putString("KEY_INFO_MESSAGE", getString(R.string.backup_no_external_storage));
			showInfoDialog(args);
		}
	}

	@Override
	public void showBackupGoogleDrive(Fragment sourceFragment, String accountName) {
		Log.d(TAG, "showBackupGoogleDrive() accountName=" + accountName);

		GATracker.trackEvent(new HomescreenTrackedEvent("backup_google_drive"));

		BackupGoogleDrive backupGoogleDrive = new BackupGoogleDrive();
		// The account name comes from the account picker result.
		backupGoogleDrive.setAccountName(accountName);
		backupGoogleDrive.addListener(this);
		backupGoogleDrive.show(getSupportFragmentManager(), "BackupGoogleDrive");
	}

	@Override
	public void showRestoreStorage(Fragment sourceFragment) {
		Log.d(TAG, "showRestore()");

		GATracker.trackEvent(new HomescreenTrackedEvent("restore_storage"));

		// Ensure that the device encountered has SD Card
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Unlike the backup dialogs, the restore dialogs get no backup listener.
			RestoreStorage restoreStorage = new RestoreStorage();
			restoreStorage.show(getSupportFragmentManager(), "RestoreStorage");
		} else {
			// Failed to find or access the SD card, a information dialog is
			// prepared here to notify the users unable to restore databases
			Bundle args = new Bundle();
			args.putString("KEY_INFO_TITLE", getString(R.string.error));
			args.putString("KEY_INFO_MESSAGE", getString(R.string.restore_no_external_storage));
			showInfoDialog(args);
		}
	}

	@Override
	public void showRestoreGoogleDrive(Fragment sourceFragment, String accountName) {
		Log.d(TAG, "showRestoreGoogleDrive() accountName=" + accountName);

		GATracker.trackEvent(new HomescreenTrackedEvent("restore_google_drive"));

		RestoreGoogleDrive restoreGoogleDrive = new RestoreGoogleDrive();
		restoreGoogleDrive.setAccountName(accountName);
		restoreGoogleDrive.show(getSupportFragmentManager(), "RestoreGoogleDrive");
	}

	@Override
	public void showExportCsv(Fragment sourceFragment) {
		Log.d(TAG, "showExportCsv()");

		GATracker.trackEvent(new HomescreenTrackedEvent("export_csv"));

		// Ensure that the device encountered has SD Card
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ExportToCSV exportToCsv = new ExportToCSV();
			exportToCsv.show(getSupportFragmentManager(), "ExportToCSV");
		} else {
			// external storage is not available, an information dialog
			// notifies the user
			Bundle args = new Bundle();
			args.putString("KEY_INFO_TITLE", getString(R.string.error));
			args.putString("KEY_INFO_MESSAGE", getString(R.string.export_csv_no_external_storage));
			showInfoDialog(args);
		}
	}

	/**
	 * enableDrawer and disableDrawer always change the indicator and the lock mode together; other
	 * code reads the indicator alone to know whether a top-level screen is showing.
	 */
	public void enableDrawer() {
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * LOCK_MODE_LOCKED_CLOSED closes the drawer and blocks swipe-open while a pushed screen is
	 * active.
	 */
	public void disableDrawer() {
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Linear search over mNavItems; an id not in the array yields 0, the first drawer entry.
	 */
	private int getDrawerPosition(ETopFragments id) {
		int result = 0;
		for (int i = 0; i < mNavItems.length; i++) {
			if (id == mNavItems[i].getId()) {
				result = i;
				break;
			}
		}

		return result;
	}

	@Override
	public void registerBudgetSelectedListener(IBudgetSelectedListener listener) {
		Log.d(TAG, "registerBudgetSelectedListener() listener=" + listener);
		mBudgetSelectedListeners.add(listener);
	}

	@Override
	public void unregisterBudgetSelectedListener(IBudgetSelectedListener listener) {
		Log.d(TAG, "unregisterBudgetSelectedListener() listener=" + listener);
		mBudgetSelectedListeners.remove(listener);
	}

	@Override
	public void registerBackPressListener(IBackPressListener listener) {
		Log.d(TAG, "registerBackPressListener() listener=" + listener);
		mBackPressListeners.add(listener);
	}

	@Override
	public void unregisterBackPressListener(IBackPressListener listener) {
		Log.d(TAG, "unregisterBackPressListener() listener=" + listener);
		mBackPressListeners.remove(listener);
	}

	@Override
	public void registerBackupListener(IBackupListener listener) {
		Log.d(TAG, "registerBackupListener() listener=" + listener);
		mBackupListeners.add(listener);
	}

	@Override
	public void unregisterBackupListener(IBackupListener listener) {
		Log.d(TAG, "unregisterBackupListener() listener=" + listener);
		mBackupListeners.remove(listener);
	}

	@Override
	public void registerAdLoadedListener(IAdLoadedListener listener) {
		Log.d(TAG, "registerAdLoadedListener() listener=" + listener);
		mAdLoadedListeners.add(listener);
	}

	@Override
	public void unregisterAdLoadedListener(IAdLoadedListener listener) {
		Log.d(TAG, "unregisterAdLoadedListener() listener=" + listener);
		mAdLoadedListeners.remove(listener);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "onItemSelected() position=" + position + " id=" + id);

		// Guards against selection events from any adapter view other than the budget spinner.
		if (mBudgetListSpinner.getId() == parent.getId()) {
			SpinnerItem item = (SpinnerItem) mBudgetListSpinner.getAdapter().getItem(position);
			mSelectedBudgetId = item.getId();
			Log.d(TAG, "mSelectedBudgetId=" + mSelectedBudgetId);

			// The budget's name, currency and trailing-zero count are stored next to its id, so
			// this lookup must find the budget for the id taken from the spinner item.
			BudgetElement budgetElement = BudgetElement.getBudget(this, mSelectedBudgetId);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor edit = prefs.edit();
			edit.putLong(PREF_KEY_SELECTED_BUDGET_ID, mSelectedBudgetId);
			edit.putString(PREF_KEY_SELECTED_BUDGET_NAME, budgetElement.getName());
			edit.putString(PREF_KEY_SELECTED_BUDGET_CURRENCY, budgetElement.getCurrency());
			edit.putInt(PREF_KEY_SELECTED_BUDGET_TRAILING_ZEROES, budgetElement.getTrailingZeroes());
			edit.commit();

			// update all widgets with the newly selected budget
			PocketBudget.updateMyWidgets(this, false);

			if (null != mBudgetSelectedListeners && mBudgetSelectedListeners.size() > 0) {
				for (IBudgetSelectedListener listener : mBudgetSelectedListeners) {
					// Subscribed fragments reload for the new budget after the preferences above
					// are committed, so they read the new id.
					listener.budgetSelected();
				}
			}

			// During the first start the drawer stays open after a selection so the automatically
			// opened drawer is not closed at once.
			if (!isStartedFirstTime()) {
				mDrawerLayout.closeDrawer(mDrawerLinearLayout);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void refreshBudgetsList() {
		Log.d(TAG, "refreshBudgetsList()");
		// With at least one budget the spinner is filled; otherwise the create button replaces it.
		if (BudgetElement.isAnyBudgetCreated(this)) {
			populateBudgetListSpinner();
		} else {
			showCreateBudgetButton();
		}
	}

	@Override
	public void backupSuccessful() {
		Log.d(TAG, "backupSuccessful()");

		// Fired by the backup dialogs, which hold this activity as their listener.
		if (null != mBackupListeners && mBackupListeners.size() > 0) {
			for (IBackupListener listener : mBackupListeners) {
				listener.backupSuccessful();
			}
		}
	}

	private void selectItem(int position) {
		Log.d(TAG, "selectItem() position=" + position);

		// Re-selecting the current entry adds no transaction; the drawer is only closed below.
		if (mLastDrawerPosition != position) {

			FragmentManager fragmentManager = getSupportFragmentManager();

			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// get last fragment and remove it
			if (-1 != mLastDrawerPosition) {
				NavigationDrawerItem lastSelected = mNavItems[mLastDrawerPosition];
				// Top-level fragments are tagged with String.valueOf of their ETopFragments id,
				// that is the constant's name, which is how the previous one is found and removed
				// here.
				Fragment lastFragment = fragmentManager.findFragmentByTag(String.valueOf(lastSelected.getId()));
				Log.d(TAG, "lastFragment: " + lastSelected.getTitle());
				if (null != lastFragment) {
					transaction.remove(lastFragment);
				}
			}

			Fragment fragment = null;
			NavigationDrawerItem selected = mNavItems[position];
			fragment = fragmentManager.findFragmentByTag(String.valueOf(selected.getId()));
			Log.d(TAG, "findFragmentByTag returns: " + fragment);

			// Missing fragments are created with their default arguments: Transactions opens
			// unfiltered over all time, Reports opens the by-category report over all time at
			// medium graph resolution, and any entry not listed falls back to Home.
			if (null == fragment) {
				// if fragment is non existing, create new one

				if (ETopFragments.BUDGETS == selected.getId()) {
					fragment = new Budgets();
				} else if (ETopFragments.CATEGORIES == selected.getId()) {
					fragment = new Categories();
				} else if (ETopFragments.TRANSACTIONS == selected.getId()) {
					fragment = new Transactions();
					Bundle args = new Bundle();
					args.putString("KEY_SELECTED_TYPE_FILTER", TransactionFilter.EType.ALL.name());
					args.putLong("KEY_SELECTED_CATEGORY_FILTER", -1L);
					args.putString("KEY_SELECTED_DATE_FILTER", TransactionFilter.EDateFilter.ALL_TIME.name());
					fragment.setArguments(args);
				} else if (ETopFragments.REPORTS == selected.getId()) {
					fragment = new Reports();
					Bundle args = new Bundle();
					args.putString("KEY_SELECTED_REPORT", Reports.EReport.BY_CATEGORY.name());
					args.putString("KEY_SELECTED_DATE_FILTER", TransactionFilter.EDateFilter.ALL_TIME.name());
					args.putString("KEY_SELECTED_GRAPH_RESOLUTION", Reports.EGraphResolution.MEDIUM.name());
					fragment.setArguments(args);
				} else {
					fragment = new Home();
				}

				// Added rather than replaced, and never put on the back stack, so back from a
				// top-level screen leaves the activity instead of revisiting earlier drawer
				// choices.
				transaction.add(R.id.content_frame, fragment, String.valueOf(selected.getId()));
			} else {
				// there is already added fragment
				transaction.add(R.id.content_frame, fragment, String.valueOf(selected.getId()));
			}

			transaction.commit();

			// Example: a fresh start calls selectItem(0) with mLastDrawerPosition -1, so nothing
			// is removed, the first entry's fragment is added, and updateDrawer(0) checks it and
			// sets its title.
			updateDrawer(position);
		}

		if (!isStartedFirstTime()) {
			mDrawerLayout.closeDrawer(mDrawerLinearLayout);
		}
	}

	private void updateDrawer(int position) {
		// Records the position even when the title is left alone, so the correct title is set once
		// the drawer is unlocked again.
		mDrawerList.setItemChecked(position, true);
		mLastDrawerPosition = position;

		// Titles change only at top level; over a pushed screen the pushed fragment keeps the
		// action bar title.
		if (mDrawerToggle.isDrawerIndicatorEnabled()) {
			CharSequence title = null;
			// Transactions shows the selected budget's name when getBudget finds one, Reports
			// shows an empty title, and every other entry, or a budget lookup that returns null,
			// falls back to the drawer entry's title.
			if (ETopFragments.TRANSACTIONS == mNavItems[position].getId()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				long selectedBudgetId = prefs.getLong(PREF_KEY_SELECTED_BUDGET_ID, -1L);
				BudgetElement selectedBudget = BudgetElement.getBudget(this, selectedBudgetId);
				if (null != selectedBudget) {
					title = selectedBudget.getName();
				}
			} else if (ETopFragments.REPORTS == mNavItems[position].getId()) {
				title = "";
			}

			if (null == title) {
				title = mNavItems[position].getTitle();
			}

			setTitle(title);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Keeping mTitle in step lets onDrawerClosed restore whatever title was last set.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// syncState runs after onCreate has restored state, so the indicator matches whether the
		// drawer is open.
		mDrawerToggle.syncState();
	}

	/**
	 * The drawer toggle sets its icon only through this delegate, so the action bar's own delegate
	 * is handed to it.
	 */
	@Override
	public ToggleDelegate getDrawerToggleDelegate() {
		final android.support.v7.app.ActionBarDrawerToggle.Delegate delegate = super.getDrawerToggleDelegate();
		return new ToggleDelegate() {
			public Drawable getThemeUpIndicator() {
				return delegate.getThemeUpIndicator();
			}
			public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
				delegate.setActionBarUpIndicator(upDrawable, contentDescRes);
			}
			public void setActionBarDescription(int contentDescRes) {
				delegate.setActionBarDescription(contentDescRes);
			}
			public Context getActionBarThemedContext() {
				return delegate.getActionBarThemedContext();
			}
			public boolean isNavigationVisible() {
				return delegate.isNavigationVisible();
			}
		};
	}

	/**
	 * Combines the v4 and v7 Delegate interfaces so one object can satisfy this activity's
	 * DelegateProvider return type while every call is forwarded to the v7 action bar delegate.
	 */
	private interface ToggleDelegate extends ActionBarDrawerToggle.Delegate, android.support.v7.app.ActionBarDrawerToggle.Delegate {
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The ad is handled before super.onResume: destroyed for good when the premium flag is now
		// set, otherwise resumed.
		if (prefs.getBoolean(PREF_KEY_SOUND_SWITCHER, false)) {
			if (null != mAdView) {
				mAdView.destroy();
				mAdView = null;
			}
		} else {
			if (null != mAdView) {
				mAdView.resume();
			}
		}

		super.onResume();

		// if password security is on
		if (prefs.getBoolean(PREF_PASSWORD_LOCK_ACTIVE, false)) {
			// check authentication when we are resumed
			if (!mAuthorized) {
				// Reached only while the lock is on and this session is not yet authorized;
				// results from child activities arrive in onActivityResult before onResume and can
				// already have set mAuthorized.
				if (prefs.getBoolean(PREF_AUTHENTICATED_IN_WIDGET, false)) {
					mAuthorized = true;

					// authentication done in the widget is used only once, reset the flag
					Editor edit = prefs.edit();
					edit.putBoolean(PREF_AUTHENTICATED_IN_WIDGET, false);
					edit.commit();
				} else {
					// The prompt's result comes back as SHOW_PASSWORD_PROMPT_REQUEST; cancelling
					// it finishes this activity.
					showPasswordPrompt();
				}
			}
		} else {
			// Without the lock every resume counts as authorized.
			mAuthorized = true;
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();

		if (null != mAdView) {
			mAdView.pause();
		}

		// Clearing on every pause makes each return to the foreground pass through the checks in
		// onResume or onActivityResult.
		mAuthorized = false;

		// A finishing activity also refreshes the widget balances.
		if (isFinishing()) {
			// update widget whenever application is finishing
			updateMyWidgets(this, true);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		// The ad view is released after the superclass has torn the activity down.
		unloadAd();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged()");
		// reload the smart banner for the new configuration
		unloadAd();
		// The new ad view starts with mAdLoaded false, which unloadAd set, until its listener
		// reports a loaded ad.
		loadAd();
		super.onConfigurationChanged(newConfig);
		// The toggle must see the new configuration so its indicator matches the new action bar.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		Log.d(TAG, "onSupportActionModeStarted()");
		super.onSupportActionModeStarted(mode);
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		Log.d(TAG, "onSupportActionModeFinished()");
		super.onSupportActionModeFinished(mode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
		super.onActivityResult(requestCode, resultCode, data);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor edit = prefs.edit();

		if (SHOW_PREFERENCES_REQUEST == requestCode) {
			// A missing intent or a missing extra counts as authorized; only an explicit false
			// closes this activity as well.
			if (null == data || !data.hasExtra(KEY_AUTHORIZED) || data.getBooleanExtra(KEY_AUTHORIZED, false)) {
				mAuthorized = true;
				// check whether we need to restart activity
				if (prefs.getBoolean(PREF_TRIGGER_RESTART_ACTIVITY, false)) {
					Log.d(TAG, "received restart activity trigger");
					// reset trigger
					edit.putBoolean(PREF_TRIGGER_RESTART_ACTIVITY, false);
					edit.commit();

					// restart activity
					restartActivity();
				}
			} else {
				finish();
			}
		} else if (SHOW_PASSWORD_PROMPT_REQUEST == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				mAuthorized = true;
			} else {
				finish();
			}
		} else if (SHOW_PREMIUM_SHOP_REQUEST == requestCode) {
			// Same authorization rule as for preferences; the premium flag is re-read because the
			// shop may have changed it.
			if (null == data || !data.hasExtra(KEY_AUTHORIZED) || data.getBooleanExtra(KEY_AUTHORIZED, false)) {
				mAuthorized = true;

				Log.d(TAG, "rechecking premium state...");
				if (prefs.getBoolean(PREF_KEY_SOUND_SWITCHER, false)) {
					Log.d(TAG, "premium activated");
					premiumActivated();
				} else {
					Log.d(TAG, "premium not activated");
				}
			} else {
				finish();
			}
		} else if (SHOW_GDRIVE_BACKUP_ACCOUNT_PICKER_REQUEST == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// On RESULT_OK the picker's intent carries the chosen account under
				// AccountManager.KEY_ACCOUNT_NAME.
				showBackupGoogleDrive(null, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			}
		} else if (SHOW_GDRIVE_RESTORE_ACCOUNT_PICKER_REQUEST == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				showRestoreGoogleDrive(null, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			}
		} else if (RESOLVE_CONNECTION_REQUEST_CODE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// Only a syncer registered through setActiveSyncer is reconnected; otherwise the
				// result is ignored.
				if (null != mActiveSyncer) {
					mActiveSyncer.connect();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void premiumActivated() {
		Log.d(TAG, "premiumActivated()");

		// reload navigation drawer (remove premium navigation item)
		NavigationDrawerItem[] navItems = new NavigationDrawerItem[mNavItems.length - 1];
		for (int i = 0; i < mNavItems.length - 1; i++) {
			navItems[i] = mNavItems[i];
		}

		mNavItems = navItems;

		mDrawerList.setAdapter(new NavigationDrawerAdapter(this, R.layout.drawer_item, mNavItems));

		// The new adapter loses the check mark, so the current position is marked again.
		mDrawerList.setItemChecked(mLastDrawerPosition, true);
	}

	public boolean animateTransitions() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Animations are on unless the user turned this preference off.
		return prefs.getBoolean(PREF_KEY_ANIMATED_TRANSITIONS, true);
	}

	@SuppressWarnings("deprecation")
	public static void updateMyWidgets(Context context, boolean updateBalance) {
		Log.d(TAG, "Updating widgets... updateBalance=" + (updateBalance ? "yes" : "no"));

		AppWidgetManager man = AppWidgetManager.getInstance(context);

		// One broadcast goes to each of the three widget providers, carrying the ids of that
		// provider's placed widgets under a provider-specific extra key; it is sent even when no
		// widget of that size exists.
		int[] ids = man.getAppWidgetIds(new ComponentName(context,
				PBWidgetProvider1x1.class));

		Intent updateIntent = new Intent();
		updateIntent.setClass(context, PBWidgetProvider1x1.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra("pbwidgetproviderwidgetids1x1", ids);
		context.sendBroadcast(updateIntent);

		ids = man.getAppWidgetIds(new ComponentName(context,
				PBWidgetProvider2x1.class));

		updateIntent = new Intent();
		updateIntent.setClass(context, PBWidgetProvider2x1.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra("pbwidgetproviderwidgetids2x1", ids);
		context.sendBroadcast(updateIntent);

		ids = man.getAppWidgetIds(new ComponentName(context,
				PBWidgetProvider4x1.class));
		updateIntent = new Intent();
		updateIntent.setClass(context, PBWidgetProvider4x1.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra("pbwidgetproviderwidgetids4x1", ids);
		// Only the 4x1 provider receives the balance flag.
		updateIntent.putExtra("UPDATE_BALANCE_KEY", updateBalance);
		context.sendBroadcast(updateIntent);
	}

	@SuppressLint("NewApi")
	@Override
	public void restartActivity() {
		// Reusing the launching intent restarts the activity with its original extras and action.
		Intent intent = getIntent();

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// onPause, which runs as the old instance finishes, clears mAuthorized, so the value is
		// carried over through the static field and read in the new instance's onCreate.
		sAuthorizedOnRestart = mAuthorized;

		finish();
		// Called after both finish and startActivity so neither the closing nor the opening shows
		// a transition.
		overridePendingTransition(0, 0);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	@Override
	public AdView getAdView() {
		return mAdView;
	}

	@Override
	public boolean isAdLoaded() {
		return mAdLoaded;
	}

	private void loadAd() {
		Log.d(TAG, "loadAd()");

		// check if sound switcher is on or not
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With the premium flag set no ad view exists, and getAdView returns null.
		if (!prefs.getBoolean(PREF_KEY_SOUND_SWITCHER, false)) {
			mAdView = new AdView(this);
			mAdView.setAdUnitId(AD_ID);
			mAdView.setAdSize(AdSize.SMART_BANNER);

			// Create an ad request.
			mAdView.loadAd(new AdRequest.Builder().build());

			// The listener is attached after loadAd, and on a load it sets mAdLoaded and notifies
			// the current subscribers.
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					Log.d(TAG, "onAdLoaded()");
					mAdLoaded = true;

					for (IAdLoadedListener listener : mAdLoadedListeners) {
						listener.adLoaded();
					}
				}
			});
		} else {
			mAdView = null;
		}
	}

	private void unloadAd() {
		Log.d(TAG, "unloadAd()");

		// Safe to call repeatedly: after the first call mAdView is null and nothing happens.
		if (null != mAdView) {
			mAdView.pause();
			mAdView.destroy();
			mAdView = null;
			mAdLoaded = false;
		}
	}

	/**
	 * Holds the syncer whose connection a resolution activity may fix; see
	 * RESOLVE_CONNECTION_REQUEST_CODE in onActivityResult.
	 */
	public void setActiveSyncer(IDbCloudSync activeSyncer) {
		mActiveSyncer = activeSyncer;
	}

	private boolean isStartedFirstTime() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so the app counts as first started until the drawer has been opened
		// once.
		return prefs.getBoolean(PocketBudget.PREF_KEY_FIRST_START, true);
	}

	/**
	 * commit writes synchronously, so isStartedFirstTime sees the new value right away.
	 */
	private void setStartedFirstTime(boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor edit = prefs.edit();
		edit.putBoolean(PocketBudget.PREF_KEY_FIRST_START, value);
		edit.commit();
	}
}
