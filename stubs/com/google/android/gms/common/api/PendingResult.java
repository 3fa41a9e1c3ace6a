// Stand-in for the play-services pending result (com.google.android.gms.common.api), which no
// registry serves. The stand-in calls finish at once, so await() just hands back the result.
package com.google.android.gms.common.api;

public class PendingResult<R> {

	private R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public R await() {
		return mResult;
	}
}
