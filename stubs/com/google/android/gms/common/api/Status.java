// Stand-in for the play-services call status (com.google.android.gms.common.api), which no
// registry serves.
package com.google.android.gms.common.api;

public class Status {

	private boolean mSuccess;

	public Status(boolean success) {
		mSuccess = success;
	}

	public boolean isSuccess() {
		return mSuccess;
	}
}
