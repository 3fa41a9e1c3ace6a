// Part of the Google Drive stand-in (com.google.android.gms.drive), which no registry serves. The
// stand-in offers no Query search, so it never hands out metadata.
package com.google.android.gms.drive;

public abstract class Metadata {

	public abstract String getTitle();

	public abstract boolean isTrashed();

	public abstract DriveId getDriveId();
}
