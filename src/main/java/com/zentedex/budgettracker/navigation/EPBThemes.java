/*
 * Lists the app's selectable themes. Each theme binds a numeric id, a display-name string resource
 * and the style resource to apply.
 */
package com.zentedex.budgettracker.navigation;

import com.zentedex.budgettracker.R;

public enum EPBThemes {
    DARK(0, R.string.dark, R.style.HoloDarkTheme),
    LIGHT(1, R.string.light, R.style.HoloLightTheme);

    private int mId;
    private int mTitleResId;
    private int mThemeResId;

    /**
     * Every value is fixed at construction and only exposed through getters.
     */
    private EPBThemes(int id, int titleResId, int themeResId) {
        mId = id;
        mTitleResId = titleResId;
        mThemeResId = themeResId;
    }

    public int getId() {
        return mId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getThemeResId() {
        return mThemeResId;
    }

}
