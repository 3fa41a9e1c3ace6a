/*
 * Analytics event in the "category" category; the one-argument constructor leaves the label null.
 */
package com.zentedex.budgettracker.tracking;

public class CategoryTrackedEvent extends TrackedEvent {

    public CategoryTrackedEvent(String action) {
        super("category", action, null);
    }

    public CategoryTrackedEvent(String action, String label) {
        super("category", action, label);
    }
}
