// Part of the Google Drive stand-in (com.google.android.gms.drive), which no registry serves: a
// file or folder in the local store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public abstract class DriveResource {

	public static class MetadataResult {

		private Status mStatus;

		MetadataResult(Status status) {
			mStatus = status;
		}

		public Status getStatus() {
			return mStatus;
		}
	}

	private DriveId mDriveId;

	DriveResource(DriveId driveId) {
		mDriveId = driveId;
	}

	public DriveId getDriveId() {
		return mDriveId;
	}

	/**
	 * Succeeds when the entry is in the store; the metadata itself is not kept.
	 */
	public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
		byte[] bytes = LocalDriveStore.read(client.getContext(), client.getAccountName(),
				mDriveId.getResourceId());
		return new PendingResult<MetadataResult>(new MetadataResult(new Status(bytes != null)));
	}
}
