package com.zentedex.budgettracker.tracking;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.zentedex.budgettracker.PocketBudgetApplication;

/**
 * Sends screens and events through the application's tracker. Without an application instance
 * nothing is sent, so tracking never stops a screen from showing.
 */
public class GATracker {

    public static Tracker getNewInstance(Context context) {
        return new Tracker(context);
    }

    private static Tracker getTracker() {
        PocketBudgetApplication application = PocketBudgetApplication.getInstance();
        return application != null ? application.getGATracker() : null;
    }

    public static void trackScreen(TrackedScreen screen) {
        Tracker tracker = getTracker();
        if (tracker != null) {
            tracker.sendScreen(screen.name());
        }
    }

    public static void trackEvent(TrackedEvent event) {
        Tracker tracker = getTracker();
        if (tracker != null) {
            tracker.sendEvent(event.mCategory, event.mAction, event.mLabel);
        }
    }
}
