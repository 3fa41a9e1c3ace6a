/*
 * Analytics event in the "transaction" category, with action and label from the caller.
 */
package com.zentedex.budgettracker.tracking;

public class TransactionTrackedEvent extends TrackedEvent {

    public TransactionTrackedEvent(String action, String label) {
        super("transaction", action, label);
    }
}
