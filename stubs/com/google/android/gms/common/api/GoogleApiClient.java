// Stand-in for the play-services API client (com.google.android.gms.common.api), which no registry
// serves. There is no sign-in: connect() always succeeds and calls back onConnected on the main
// looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {

		private Context mContext;
		private ConnectionCallbacks mConnectionCallbacks;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setAccountName(String accountName) {
			// one local Drive store serves every account
			return this;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mConnectionCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			// connecting never fails here
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mConnectionCallbacks);
		}
	}

	private Context mContext;
	private ConnectionCallbacks mConnectionCallbacks;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
		mContext = context;
		mConnectionCallbacks = callbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mConnectionCallbacks != null) {
					mConnectionCallbacks.onConnected(null);
				}
			}
		});
	}

	/**
	 * For the Drive stand-in, which keeps its files under this context's files dir.
	 */
	public Context getContext() {
		return mContext;
	}
}
