package com.zentedex.budgettracker.navigation;

/**
 * Spinner entry: an id and the title that ArrayAdapter shows through toString.
 */
public class SpinnerItem {
    private long mId;
    private String mTitle;

    public SpinnerItem(long id, String title) {
        mId = id;
        mTitle = title;
    }

    public long getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
