/*
 * Gets backPressed notifications after registration through
 * IBackPressFragmentCallback.registerBackPressListener.
 */
package com.zentedex.budgettracker.fragments;

public interface IBackPressListener {
    void backPressed();
}
