/*
 * Gets the adLoaded notification after registration through
 * IAdFragmentCallback.registerAdLoadedListener.
 */
package com.zentedex.budgettracker.fragments;

public interface IAdLoadedListener {
    void adLoaded();
}
