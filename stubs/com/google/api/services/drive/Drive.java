// Part of the Google Drive stand-in (com.google.api.services.drive), which no registry serves and
// whose server cannot be had: the REST file list, answered from the credential's account's local
// store that the play-services Drive stand-in writes.
package com.google.api.services.drive;

import android.content.Context;

import com.google.android.gms.drive.LocalDriveStore;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {

	/**
	 * The only query form the stand-in understands:
	 * '<parent>' in parents and title = '<title>' [and mimeType = '<mime>'] and trashed = false
	 */
	private static final Pattern QUERY = Pattern.compile("^'([^']*)' in parents and title = '([^']*)'"
			+ "(?: and mimeType = '([^']*)')? and trashed = false$");

	public static class Builder {

		private HttpRequestInitializer mInitializer;

		public Builder(HttpTransport transport, JsonFactory jsonFactory,
				HttpRequestInitializer initializer) {
			mInitializer = initializer;
		}

		public Drive build() {
			GoogleAccountCredential credential = (GoogleAccountCredential) mInitializer;
			return new Drive(credential.getContext(), credential.getSelectedAccountName());
		}
	}

	public class Files {

		public class List {

			private String mQ;

			public List setQ(String q) {
				mQ = q;
				return this;
			}

			/**
			 * Only ids are ever returned, so the field mask is not used.
			 */
			public List setFields(String fields) {
				return this;
			}

			public FileList execute() throws IOException {
				Matcher m = QUERY.matcher(mQ);
				if (!m.matches()) {
					throw new IOException("query not understood by the Drive stand-in: " + mQ);
				}
				ArrayList<File> items = new ArrayList<File>();
				for (String id : LocalDriveStore.find(mContext, mAccountName, m.group(1), m.group(2),
						m.group(3))) {
					items.add(new File(id));
				}
				return new FileList(items);
			}
		}

		public List list() {
			return new List();
		}
	}

	private Context mContext;
	private String mAccountName;

	private Drive(Context context, String accountName) {
		mContext = context;
		mAccountName = accountName;
	}

	public Files files() {
		return new Files();
	}
}
