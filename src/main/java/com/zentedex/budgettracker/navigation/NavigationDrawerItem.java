/*
 * Immutable navigation-drawer entry that pairs a top-level fragment identifier with its title and
 * icon.
 */
package com.zentedex.budgettracker.navigation;

import com.zentedex.budgettracker.fragments.ETopFragments;

public class NavigationDrawerItem {
    private ETopFragments mId;
    private CharSequence mTitle;
    private int mIconResId;

    /**
     * All three values are set once here, and no setters exist.
     */
    public NavigationDrawerItem(ETopFragments id, CharSequence title, int iconResId) {
        mId = id;
        mTitle = title;
        mIconResId = iconResId;
    }

    public ETopFragments getId() {
        return mId;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public int getIconResId() {
        return mIconResId;
    }
}
