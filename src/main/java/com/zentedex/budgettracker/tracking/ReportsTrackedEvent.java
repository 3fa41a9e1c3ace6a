/*
 * Analytics event in the "reports" category; the one-argument constructor leaves the label null.
 */
package com.zentedex.budgettracker.tracking;

public class ReportsTrackedEvent extends TrackedEvent {

    public ReportsTrackedEvent(String action) {
        super("reports", action, null);
    }

    public ReportsTrackedEvent(String action, String label) {
        super("reports", action, label);
    }
}
