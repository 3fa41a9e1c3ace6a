package com.zentedex.budgettracker.fragments;

// callback interface
public interface IBackPressFragmentCallback {
    // methods for the backpress handling
    void registerBackPressListener(IBackPressListener backPressListener);

    /**
     * Must receive the same instance that was passed to registerBackPressListener.
     */
    void unregisterBackPressListener(IBackPressListener backPressListener);

    /**
     * Toggles the blocking of back presses through the host.
     */
    void setBlockBackPress(boolean blockBackPress);
}
