/*
 * Analytics event in the "homescreen" category; the one-argument constructor leaves the label
 * null.
 */
package com.zentedex.budgettracker.tracking;

public class HomescreenTrackedEvent extends TrackedEvent {

    public HomescreenTrackedEvent(String action) {
        super("homescreen", action, null);
    }

    public HomescreenTrackedEvent(String action, String label) {
        super("homescreen", action, label);
    }
}
