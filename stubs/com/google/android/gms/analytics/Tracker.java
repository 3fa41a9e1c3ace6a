// Stand-in for the play-services analytics tracker (com.google.android.gms.analytics), which no
// registry serves. It sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class Tracker {

	private static final String TAG = "Tracker";

	public Tracker(Context context) {
	}

	public void sendScreen(String name) {
		Log.d(TAG, "screen " + name);
	}

	public void sendEvent(String category, String action, String label) {
		Log.d(TAG, "event " + category + " " + action + " " + label);
	}
}
