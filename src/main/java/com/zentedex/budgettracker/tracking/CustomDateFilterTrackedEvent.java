/*
 * Analytics event in the "custom_date_filter" category, with action and label from the caller.
 */
package com.zentedex.budgettracker.tracking;

public class CustomDateFilterTrackedEvent extends TrackedEvent {

    public CustomDateFilterTrackedEvent(String action, String label) {
        super("custom_date_filter", action, label);
    }
}
