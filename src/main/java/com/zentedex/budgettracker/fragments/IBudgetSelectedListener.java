/*
 * Gets budgetSelected notifications after registration through
 * IBudgetSelectedFragmentCallback.registerBudgetSelectedListener.
 */
package com.zentedex.budgettracker.fragments;

public interface IBudgetSelectedListener {
    void budgetSelected();
}
