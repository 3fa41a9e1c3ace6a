// Part of the Google Drive stand-in (com.google.android.gms.drive and
// com.google.api.services.drive), which no registry serves and whose server cannot be had: the
// store of files both sides work on, one per account name, each kept in a folder of its own under
// the app's files dir. Each entry is <id>.properties (title, mimeType, parent) and <id>.bytes.
package com.google.android.gms.drive;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class LocalDriveStore {

	private static final String TAG = "LocalDriveStore";

	public static final String ROOT_ID = "root";

	public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

	private static File dir(Context context, String accountName) {
		File dir = new File(new File(context.getFilesDir(), "drive-standin"), accountName);
		dir.mkdirs();
		return dir;
	}

	/**
	 * Returns the new entry's id, or null when it cannot be stored.
	 */
	public static synchronized String create(Context context, String accountName, String title,
			String mimeType, String parentId, byte[] bytes) {
		String id = UUID.randomUUID().toString();
		Properties props = new Properties();
		props.setProperty("title", title);
		props.setProperty("mimeType", mimeType == null ? "" : mimeType);
		props.setProperty("parent", parentId);
		try {
			OutputStream os = new FileOutputStream(new File(dir(context, accountName),
					id + ".properties"));
			try {
				props.store(os, null);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e));
			return null;
		}
		return write(context, accountName, id, bytes) ? id : null;
	}

	public static synchronized boolean write(Context context, String accountName, String id,
			byte[] bytes) {
		try {
			Files.write(new File(dir(context, accountName), id + ".bytes").toPath(), bytes);
			return true;
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e));
			return false;
		}
	}

	/**
	 * Returns the entry's bytes, or null when there is no such entry.
	 */
	public static synchronized byte[] read(Context context, String accountName, String id) {
		try {
			return Files.readAllBytes(new File(dir(context, accountName), id + ".bytes").toPath());
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e));
			return null;
		}
	}

	/**
	 * Returns the ids of the entries in the given parent with the given title and, unless mimeType
	 * is null, the given mime type.
	 */
	public static synchronized List<String> find(Context context, String accountName,
			String parentId, String title, String mimeType) {
		List<String> ids = new ArrayList<String>();
		File[] files = dir(context, accountName).listFiles();
		for (File f : files) {
			String name = f.getName();
			if (!name.endsWith(".properties")) {
				continue;
			}
			Properties props = new Properties();
			try {
				InputStream is = new FileInputStream(f);
				try {
					props.load(is);
				} finally {
					is.close();
				}
			} catch (IOException e) {
				Log.e(TAG, String.valueOf(e));
				continue;
			}
			if (parentId.equals(props.getProperty("parent"))
					&& title.equals(props.getProperty("title"))
					&& (mimeType == null || mimeType.equals(props.getProperty("mimeType")))) {
				ids.add(name.substring(0, name.length() - ".properties".length()));
			}
		}
		return ids;
	}
}
