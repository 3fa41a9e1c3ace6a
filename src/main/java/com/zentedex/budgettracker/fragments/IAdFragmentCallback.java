package com.zentedex.budgettracker.fragments;

import com.google.android.gms.ads.AdView;

// callback interface
public interface IAdFragmentCallback {
    // methods for the ad handling
    AdView getAdView();

    /**
     * Completed by registerAdLoadedListener for callers that must wait for the ad.
     */
    boolean isAdLoaded();
    /**
     * Pair each call with unregisterAdLoadedListener, passing the same listener instance.
     */
    void registerAdLoadedListener(IAdLoadedListener adLoadedListener);
    void unregisterAdLoadedListener(IAdLoadedListener adLoadedListener);
}
