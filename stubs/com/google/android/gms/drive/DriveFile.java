// Part of the Google Drive stand-in (com.google.android.gms.drive), which no registry serves: a
// file in the local store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveFile extends DriveResource {

	public static final int MODE_READ_ONLY = 1;

	public static final int MODE_WRITE_ONLY = 2;

	DriveFile(DriveId driveId) {
		super(driveId);
	}

	/**
	 * Read-only contents hold the stored bytes, write-only contents start empty. No progress is
	 * reported, so the listener is not used.
	 */
	public PendingResult<DriveApi.ContentsResult> openContents(GoogleApiClient client, int mode,
			Object listener) {
		byte[] bytes = new byte[0];
		if (mode == MODE_READ_ONLY) {
			bytes = LocalDriveStore.read(client.getContext(), client.getAccountName(),
					getDriveId().getResourceId());
			if (bytes == null) {
				return new PendingResult<DriveApi.ContentsResult>(
						new DriveApi.ContentsResult(new Status(false), null));
			}
		}
		return new PendingResult<DriveApi.ContentsResult>(
				new DriveApi.ContentsResult(new Status(true), new Contents(bytes)));
	}

	/**
	 * Replaces the stored bytes with the contents' bytes.
	 */
	public PendingResult<Status> commitAndCloseContents(GoogleApiClient client, Contents contents) {
		boolean written = LocalDriveStore.write(client.getContext(), client.getAccountName(),
				getDriveId().getResourceId(), contents.getBytes());
		return new PendingResult<Status>(new Status(written));
	}
}
