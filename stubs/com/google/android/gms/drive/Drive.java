// Part of the Google Drive stand-in (com.google.android.gms.drive), which no registry serves: the
// entry point the API client is built with.
package com.google.android.gms.drive;

public class Drive {

	public static final String API = "drive";

	public static final String SCOPE_FILE = "https://www.googleapis.com/auth/drive.file";

	public static final DriveApi DriveApi = new DriveApi();
}
