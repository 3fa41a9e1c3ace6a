// Stand-in for the play-services connection result (com.google.android.gms.common), which no
// registry serves. The stand-in GoogleApiClient always connects, so none is ever handed out.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
		// there is nothing to resolve
		throw new IntentSender.SendIntentException();
	}

	public int getErrorCode() {
		return 0;
	}
}
