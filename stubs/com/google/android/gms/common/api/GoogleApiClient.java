// Stand-in for the play-services API client (com.google.android.gms.common.api), which no registry
// serves. There is no sign-in: connect() always succeeds and calls back onConnected on the main
// looper. The account name picks the Drive stand-in's store.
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
		private String mAccountName;
		private ConnectionCallbacks mConnectionCallbacks;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setAccountName(String accountName) {
			mAccountName = accountName;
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
			return new GoogleApiClient(mContext, mAccountName, mConnectionCallbacks);
		}
	}

	private Context mContext;
	private String mAccountName;
	private ConnectionCallbacks mConnectionCallbacks;

	private GoogleApiClient(Context context, String accountName, ConnectionCallbacks callbacks) {
		mContext = context;
		mAccountName = accountName;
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

	/**
	 * For the Drive stand-in, which keeps one store per account name.
	 */
	public String getAccountName() {
		return mAccountName;
	}
}
