/*
 * Analytics event in the "budget" category, always sent with a null label.
 */
package com.zentedex.budgettracker.tracking;

public class BudgetTrackedEvent extends TrackedEvent {

    public BudgetTrackedEvent(String action) {
        super("budget", action, null);
    }
}
