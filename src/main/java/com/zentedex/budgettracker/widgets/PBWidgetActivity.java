/*
 * Hosts the transaction-entry screen launched from a home-screen widget. On a first launch with
 * the CREATE_TRANSACTION action, it builds a TransactionEdit fragment from the intent's budget id
 * and transaction type, after theming itself from preferences and optionally blocking screenshots.
 * As the shared fragment callback, it swaps in a CategoryEdit fragment on request, relays back
 * presses to registered listeners, and pops or finishes on goBack. A password gate runs across
 * lifecycle calls: onResume launches PasswordActivity unless mAuthorized is set, onPause clears
 * the flag, and onActivityResult sets it on success or finishes the activity on failure.
 */
package com.zentedex.budgettracker.widgets;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;
import com.zentedex.budgettracker.PasswordActivity;
import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.elements.TransactionElement;
import com.zentedex.budgettracker.fragments.CategoryEdit;
import com.zentedex.budgettracker.fragments.ETopFragments;
import com.zentedex.budgettracker.fragments.IAdLoadedListener;
import com.zentedex.budgettracker.fragments.IBackPressListener;
import com.zentedex.budgettracker.fragments.IBackupListener;
import com.zentedex.budgettracker.fragments.IBudgetSelectedListener;
import com.zentedex.budgettracker.fragments.ICommonFragmentCallback;
import com.zentedex.budgettracker.fragments.TransactionEdit;
import com.zentedex.budgettracker.navigation.EPBThemes;
import com.zentedex.budgettracker.tracking.CategoryTrackedEvent;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TransactionTrackedEvent;
import com.zentedex.budgettracker.util.Log;

import java.util.HashSet;
import java.util.Iterator;

public class PBWidgetActivity extends ActionBarActivity implements ICommonFragmentCallback {

    /**
     * Request code that onActivityResult matches to recognise the result of the password prompt.
     */
    private static final int SHOW_PASSWORD_PROMPT_REQUEST = 0;
    /**
     * Intent extra keys set by whoever launches this activity; KEY_TRANSACTION_TYPE is also reused
     * as the fragment argument key for the transaction type.
     */
    public static final String KEY_BUDGET_ID = "KEY_BUDGET_ID";
    public static final String KEY_TRANSACTION_TYPE = "KEY_TRANSACTION_TYPE";
    private static final String KEY_BLOCK_BACK_PRESS = "KEY_BLOCK_BACK_PRESS";
    private static final String TAG = "PBWidgetActivity";

    /**
     * Listeners told about every back press before the default handling runs; being a set, a
     * listener registered twice is still notified once, in no fixed order.
     */
    private HashSet<IBackPressListener> mBackPressListeners = new HashSet<IBackPressListener>();
    /**
     * When true, onBackPressed only notifies listeners and skips the default back behaviour; kept
     * across recreation through the saved state.
     */
    private volatile boolean mBlockBackPress;
    /**
     * True once the password was accepted or no password is required; onPause resets it so each
     * return to the activity is checked again.
     */
    private volatile boolean mAuthorized;

    /**
     * Intent action names, compared by name() against the launching intent's action.
     */
    public enum EAction {CREATE_TRANSACTION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // theme the activity
        final SharedPreferences aSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored theme name defaults to DARK when absent; EPBThemes.valueOf throws
        // IllegalArgumentException for a stored name that matches no constant.
        Log.d(TAG, "restored theme name key: " + aSharedPreferences.getString("PREF_KEY_ACTUAL_THEME_NAME", EPBThemes.DARK.name()));
        final EPBThemes aActualTheme = EPBThemes.valueOf(
                aSharedPreferences.getString("PREF_KEY_ACTUAL_THEME_NAME", EPBThemes.DARK.name()));
        Log.d(TAG, "restored theme name: " + aActualTheme.name());
        setTheme(aActualTheme.getThemeResId());

        // activate progress feature
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        // activate indeterminate progress feature
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // FLAG_SECURE is applied on Honeycomb and later unless the user enabled the screenshots
        // preference, whose default of false keeps the window secure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // prevents the device from taking screenshots of the app unless previously allowed by the user
            if (!aSharedPreferences.getBoolean("checkboxPrefScreenshotsAllowed", false)) {
                Log.d(TAG, "disabling screenshots");
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

        // Comes after setTheme and the window feature requests, which must be in place before
        // content is set.
        setContentView(R.layout.widget_main);

        // On a fresh start the intent decides what to show; on recreation only the two flags are
        // restored, because the FragmentManager brings back the fragments itself.
        if (savedInstanceState == null) {

            mBlockBackPress = false;

            Intent aIntent = getIntent();

            if (aIntent != null) {

                Log.d(TAG, "intent action=" + aIntent.getAction());

                final String aIntentAction = aIntent.getAction();

                // Only the CREATE_TRANSACTION action adds a fragment; any other action leaves the
                // activity running with no fragment added.
                if (EAction.CREATE_TRANSACTION.name().equals(aIntentAction)) {

                    Log.d(TAG, "create transaction for budget: " + aIntent.getLongExtra(KEY_BUDGET_ID, -1));

                    // Missing extras become -1 for both the budget id and the transaction type.
                    // Passing these arguments makes showTransactionCreate skip its own defaults
                    // taken from preferences.
                    Bundle aArgs = new Bundle();
                    aArgs.putString("KEY_EDIT_MODE", TransactionEdit.EEditMode.CREATE.name());
                    aArgs.putBoolean("KEY_TRANSACTION_RECURRENCY", false);
                    aArgs.putLong("KEY_TRANSACTION_ID", -1);
                    aArgs.putInt(KEY_TRANSACTION_TYPE, aIntent.getIntExtra(KEY_TRANSACTION_TYPE, -1));
                    aArgs.putLong("KEY_SELECTED_BUDGET_ID", aIntent.getLongExtra(KEY_BUDGET_ID, -1));

                    // No source fragment exists here, so null is passed.
                    showTransactionCreate(null, false, aArgs);
                }

                // Starts unauthorized so the following onResume shows the prompt when a password
                // is enabled.
                mAuthorized = false;

            } else {

                // Without an intent there is nothing to create, so the activity closes.
                finish();
            }

        } else {
            mBlockBackPress = savedInstanceState.getBoolean(KEY_BLOCK_BACK_PRESS, false);
            mAuthorized = savedInstanceState.getBoolean("KEY_AUTHORIZED", false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle pOutState) {
        Log.d(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(pOutState);

        // Both flags are written under the keys that onCreate reads back on recreation.
        pOutState.putBoolean(KEY_BLOCK_BACK_PRESS, mBlockBackPress);
        pOutState.putBoolean("KEY_AUTHORIZED", mAuthorized);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

		/*
		 * Check whether password is required
		 */
        SharedPreferences my_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no password configured the activity counts as authorized immediately.
        boolean use_password = my_prefs.getBoolean("password_auth_password_activated", false);
        if (use_password == true) {
            // onActivityResult runs before onResume, so after a correct password this check sees
            // true and does not prompt again; after a cancel the activity is already finishing.
            if (mAuthorized == false) {
                showPasswordPrompt();
            }
        } else {
            mAuthorized = true;
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

        // unauthorize after user left
        mAuthorized = false;

        // Widgets are refreshed only when the activity is going away for good, not on a temporary
        // pause such as the password prompt covering it.
        if (isFinishing()) {

            // update my widgets
            PocketBudget.updateMyWidgets(this, true);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void showBudgetDetail(Fragment pFragment, long pBudgetId) {

    }

    @Override
    public void showBudgetCreate(Fragment pFragment) {

    }

    @Override
    public void showBudgetEdit(Fragment pFragment, long pBudgetId) {

    }

    @Override
    public void showBudgetDelete(Fragment pFragment, long pBudgetId) {

    }

    @Override
    public void showCategoryDetail(Fragment pFragment, long pCategoryId) {

    }

    @Override
    public void showCategoryCreate(Fragment pFragment, Bundle pArgs) {
        Log.d(TAG, "showCategoryCreate()");
        // The creation is tracked with source "widget" before the fragment is built.
        GATracker.trackEvent(new CategoryTrackedEvent("create", "widget"));

        CategoryEdit aCategoryEdit = new CategoryEdit();

        // A null argument bundle gets defaults: CREATE mode with category id -1.
        if (pArgs == null) {
            pArgs = new Bundle();
            pArgs.putString("KEY_EDIT_MODE", CategoryEdit.EEditMode.CREATE.name());
            pArgs.putLong("KEY_CATEGORY_ID", -1);
        }
        aCategoryEdit.setArguments(pArgs);
        // Results go to pFragment under the request code from KEY_CATEGORY_REQUEST_ID, or 99 when
        // the bundle lacks it.
        aCategoryEdit.setTargetFragment(pFragment, pArgs.getInt("KEY_CATEGORY_REQUEST_ID", 99));
        FragmentTransaction aTransaction = getSupportFragmentManager().beginTransaction();
        if (animateTransitions()) {
            aTransaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit,
                    R.anim.slide_pop_enter, R.anim.slide_pop_exit);
        }
        // Kept on the back stack, so back or goBack returns to the fragment it replaced instead of
        // closing the activity.
        aTransaction.addToBackStack("CategoryEdit");
        aTransaction.replace(R.id.content_frame, aCategoryEdit, "CategoryEdit");
        aTransaction.commit();
    }

    @Override
    public void showCategoryEdit(Fragment pFragment, long pCategoryId) {

    }

    @Override
    public void showCategoryDelete(Fragment pFragment, long pCategoryId) {

    }

    @Override
    public void showTransactionDetail(Fragment pFragment, long pTransactionId, boolean pIsRecurrent) {

    }

    @Override
    public void showTransactionCreate(Fragment pFragment, boolean pIsRecurrent, Bundle pArgs) {
        Log.d(TAG, "showTransactionCreate() recurrency=" + (pIsRecurrent ? "yes" : "no"));
        GATracker.trackEvent(new TransactionTrackedEvent("create", "widget"));

        // get selected budget that the new transaction should belong to
        final SharedPreferences aSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Budget id saved in preferences, -1 when unset; used only when the caller passes no
        // arguments.
        long selectedBudgetId = aSharedPreferences.getLong("PREF_KEY_SELECTED_BUDGET_ID", -1);

        TransactionEdit transactionEdit = new TransactionEdit();

        if (pArgs == null) {
            pArgs = new Bundle();
            pArgs.putString("KEY_EDIT_MODE", TransactionEdit.EEditMode.CREATE.name());
            pArgs.putBoolean("KEY_TRANSACTION_RECURRENCY", pIsRecurrent);
            pArgs.putLong("KEY_TRANSACTION_ID", -1);
            // The default transaction type is EXPENSE.
            pArgs.putInt(KEY_TRANSACTION_TYPE, TransactionElement.ETransactionType.EXPENSE.getType());
            pArgs.putLong("KEY_SELECTED_BUDGET_ID", selectedBudgetId);
        }

        transactionEdit.setArguments(pArgs);
        FragmentTransaction aTransaction = getSupportFragmentManager().beginTransaction();

        if (animateTransitions()) {
        }

        // This replacement is not added to the back stack, so while it is shown the back stack
        // count is 0 and goBack finishes the activity.
        aTransaction.replace(R.id.content_frame, transactionEdit, "TransactionEdit");
        aTransaction.commit();
    }

    @Override
    public void showTransactionEdit(Fragment pFragment, Bundle pArgs, long pTransactionId, boolean pIsRecurrent) {

    }

    @Override
    public void showTransactionDelete(Fragment pFragment, long pTransactionId, boolean pIsRecurrent) {

    }

    @Override
    public void showCustomDateFilter(Fragment pFragment, Bundle pArgs) {

    }

    @Override
    public void showInfoDialog(Bundle pArgs) {

    }

    @Override
    public void showBackupStorage(Fragment pFragment) {

    }

    @Override
    public void showBackupGoogleDrive(Fragment pFragment, String pAccountName) {

    }

    @Override
    public void showRestoreStorage(Fragment pFragment) {

    }

    @Override
    public void showRestoreGoogleDrive(Fragment pFragment, String pAccountName) {

    }

    @Override
    public void showExportCsv(Fragment pFragment) {

    }

    @Override
    public void registerBackPressListener(IBackPressListener pBackPressListener) {
        Log.d(TAG, "registerBackPressListener() listener=" + pBackPressListener);
        // Adding an already registered listener leaves the set unchanged.
        mBackPressListeners.add(pBackPressListener);
    }

    @Override
    public void unregisterBackPressListener(IBackPressListener pBackPressListener) {
        Log.d(TAG, "unregisterBackPressListener() listener=" + pBackPressListener);
        mBackPressListeners.remove(pBackPressListener);
    }

    @Override
    public void registerBudgetSelectedListener(IBudgetSelectedListener pBudgetSelectedListener) {

    }

    @Override
    public void unregisterBudgetSelectedListener(IBudgetSelectedListener pBudgetSelectedListener) {

    }

    @Override
    public void registerBackupListener(IBackupListener pBackupListener) {

    }

    @Override
    public void unregisterBackupListener(IBackupListener pBackupListener) {

    }

    @Override
    public AdView getAdView() {
        return null;
    }

    @Override
    public boolean isAdLoaded() {
        return false;
    }

    @Override
    public void registerAdLoadedListener(IAdLoadedListener pAdLoadListener) {

    }

    @Override
    public void unregisterAdLoadedListener(IAdLoadedListener pAdLoadListener) {

    }

    @Override
    public void refreshBudgetsList() {

    }

    @Override
    public void topFragmentResumed(ETopFragments pETopFragments) {

    }

    @Override
    public void restartActivity() {

    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");

        // All registered listeners are notified before deciding whether the press goes any
        // further.
        if (mBackPressListeners != null && mBackPressListeners.size() > 0) {
            Iterator<IBackPressListener> aIterator = mBackPressListeners.iterator();
            while (aIterator.hasNext()) {
                aIterator.next().backPressed();
            }
        }

        // When blocked, only the listeners see the press; the fragment stack and the activity stay
        // as they are.
        if (!mBlockBackPress) {

            // The default handling pops the fragment back stack if it has entries, for example
            // CategoryEdit back to TransactionEdit, and otherwise finishes the activity.
            super.onBackPressed();
            final FragmentManager aFragmentManager = getSupportFragmentManager();
            Log.d(TAG, "fragmentManager.getBackStackEntryCount()=" + aFragmentManager.getBackStackEntryCount());

            if (aFragmentManager.getBackStackEntryCount() == 0) {

            }
        }
    }

    @Override
    public void goBack(Fragment pSourceFragment) {
        Log.d(TAG, "goBack() sourceFragment=" + pSourceFragment);

        final FragmentManager aFragmentManager = getSupportFragmentManager();

        // An empty back stack means the transaction screen is the only content, so the activity
        // closes; otherwise the top entry, such as CategoryEdit, is popped.
        if (aFragmentManager.getBackStackEntryCount() == 0) {

            finish();

        } else {

            aFragmentManager.popBackStack();
        }
    }

    /**
     * Reads the animation preference, defaulting to true when it was never set.
     */
    public boolean animateTransitions() {
        final SharedPreferences aSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return aSharedPreferences.getBoolean("PREF_KEY_ANIMATED_TRANSITIONS", true);
    }

    @Override
    public void setBlockBackPress(boolean blockBackPress) {
        Log.d(TAG, "setBlockBackPress() blockBackPress=" + (blockBackPress ? "true" : "false"));
        mBlockBackPress = blockBackPress;
    }

    public void showPasswordPrompt() {
        Log.d(TAG, "showPasswordPrompt()");
        // Explicit intent to PasswordActivity with the ACTION_PROMPT action; its result returns
        // under SHOW_PASSWORD_PROMPT_REQUEST.
        Intent intent = new Intent(PBWidgetActivity.this, PasswordActivity.class);
        intent.setAction("ACTION_PROMPT");
        startActivityForResult(intent, SHOW_PASSWORD_PROMPT_REQUEST);
    }

    /**
     * This method is called when a child activity finishes. The result is passed as param and can be authorized or
     * unauthorized.
     *
     * @param pRequestCode Code to match the result with
     * @param pResultCode OK or CANCELED
     * @param pIntent Result data in form of an intent
     */
    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent) {
        Log.d(TAG, "onActivityResult() requestCode=" + pRequestCode + " resultCode=" + pResultCode + " data=" + pIntent);
        super.onActivityResult(pRequestCode, pResultCode, pIntent);

        final SharedPreferences aSharedPreferences = PreferenceManager.getDefaultSharedPreferences(PBWidgetActivity.this);
        SharedPreferences.Editor aEditSharedPreferences = aSharedPreferences.edit();

        switch (pRequestCode) {

            case SHOW_PASSWORD_PROMPT_REQUEST: {

                // RESULT_OK means the password was accepted; any other code, including
                // RESULT_CANCELED when the prompt is left, closes this activity.
                if (RESULT_OK == pResultCode) {
                    mAuthorized = true;

                    // commit writes the flag synchronously before the method continues.
                    aEditSharedPreferences.putBoolean("PREF_AUTHENTICATED_IN_WIDGET", true);
                    aEditSharedPreferences.commit();

                } else {

                    // This activity reports RESULT_CANCELED to its own caller and finishes, so no
                    // transaction can be entered without the password.
                    Intent aResultIntent = new Intent();
                    setResult(RESULT_CANCELED, aResultIntent);
                    aResultIntent.putExtra("KEY_AUTHORIZED", false);
                    finish();
                }
                break;
            }
        }
    }
}
