/*
 * Provides one shared instance for action-bar search, created eagerly when the class loads and
 * reached through getInstance.
 */
package com.zentedex.budgettracker.fragments.util;

import android.support.v4.widget.SearchViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

public class SearchManager {
    private static final String TAG = SearchManager.class.getSimpleName();
    private static SearchManager sInstance = new SearchManager();

    private SearchManager() {
    }

    public static SearchManager getInstance() {
        return sInstance;
    }

    /**
     * Manage search in action bar
     */
    public void manageActionBarSearch(ActionBarActivity activity, MenuItem searchActionItem) {
        // Builds the search view from the action bar's themed context so it matches action-bar
        // styling. This needs the activity to have a support action bar, since that result is
        // dereferenced directly.
        SearchViewCompat.newSearchView(activity.getSupportActionBar().getThemedContext());
    }

    private boolean performSearch(String s) {
        // Answers true for any query string.
        return true;
    }
}
