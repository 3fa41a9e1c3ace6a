/*
 * Keeps a static reference to the Application, set in onCreate, so getInstance returns null until
 * then. It also lazily builds one cached Analytics tracker.
 */
package com.zentedex.budgettracker;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.zentedex.budgettracker.tracking.GATracker;

public class PocketBudgetApplication extends Application {

    private static PocketBudgetApplication sInstance;

    public PocketBudgetApplication() {
        super();
    }

    public static PocketBudgetApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // store instance of application
        sInstance = this;
    }

    // cache of Google Analytics tracker
    private Tracker mTracker;
    /**
     * Synchronized so that concurrent first calls create only one tracker through
     * GATracker.getNewInstance.
     */
    public synchronized Tracker getGATracker() {
        if (null == mTracker) {
            mTracker = GATracker.getNewInstance(this);
        }

        return mTracker;
    }
}
