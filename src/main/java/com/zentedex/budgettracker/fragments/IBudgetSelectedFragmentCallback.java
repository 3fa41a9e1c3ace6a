package com.zentedex.budgettracker.fragments;

// callback interface
public interface IBudgetSelectedFragmentCallback {
    // methods for the budget selection handling
    public void registerBudgetSelectedListener(IBudgetSelectedListener receiver);

    /**
     * Must receive the same receiver that was passed to register.
     */
    public void unregisterBudgetSelectedListener(IBudgetSelectedListener receiver);
}
