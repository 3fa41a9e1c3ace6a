package com.zentedex.budgettracker.tracking;

/**
 * An analytics event: its category is fixed by the subclass, action and label come from the
 * caller. The label may be null.
 */
public abstract class TrackedEvent {
    final String mCategory;
    final String mAction;
    final String mLabel;

    TrackedEvent(String category, String action, String label) {
        mCategory = category;
        mAction = action;
        mLabel = label;
    }
}
