/*
 * Analytics event in the "transaction_list" category, with action and label from the caller.
 */
package com.zentedex.budgettracker.tracking;

public class TransactionListTrackedEvent extends TrackedEvent {

    public TransactionListTrackedEvent(String action, String label) {
        super("transaction_list", action, label);
    }
}
