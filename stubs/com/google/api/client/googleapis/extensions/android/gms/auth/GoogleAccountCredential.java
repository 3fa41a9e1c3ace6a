// Stand-in for the Google account OAuth2 credential
// (com.google.api.client.googleapis.extensions.android.gms.auth), which no registry serves. There
// is no sign-in: it fetches no token and adds nothing to requests. The account name picks the Drive
// stand-in's store.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

	private Context mContext;
	private String mSelectedAccountName;

	private GoogleAccountCredential(Context context) {
		mContext = context;
	}

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		return new GoogleAccountCredential(context);
	}

	public void setSelectedAccountName(String accountName) {
		mSelectedAccountName = accountName;
	}

	@Override
	public void initialize(HttpRequest request) {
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
	public String getSelectedAccountName() {
		return mSelectedAccountName;
	}
}
