// Part of the Google Drive stand-in (com.google.android.gms.drive), which no registry serves: the
// calls on the local store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

public class DriveApi {

	public static class ContentsResult {

		private Status mStatus;
		private Contents mContents;

		ContentsResult(Status status, Contents contents) {
			mStatus = status;
			mContents = contents;
		}

		public Status getStatus() {
			return mStatus;
		}

		public Contents getContents() {
			return mContents;
		}
	}

	public static class DriveIdResult {

		private DriveId mDriveId;

		DriveIdResult(DriveId driveId) {
			mDriveId = driveId;
		}

		public DriveId getDriveId() {
			return mDriveId;
		}
	}

	public static class MetadataBufferResult {

		private Status mStatus;

		MetadataBufferResult(Status status) {
			mStatus = status;
		}

		public Status getStatus() {
			return mStatus;
		}

		/**
		 * Query search is not offered by the stand-in, so there is never a buffer.
		 */
		public MetadataBuffer getMetadataBuffer() {
			return null;
		}
	}

	DriveApi() {
	}

	public DriveFolder getRootFolder(GoogleApiClient client) {
		return new DriveFolder(new DriveId(LocalDriveStore.ROOT_ID));
	}

	public DriveFolder getFolder(GoogleApiClient client, DriveId driveId) {
		return new DriveFolder(driveId);
	}

	public DriveFile getFile(GoogleApiClient client, DriveId driveId) {
		return new DriveFile(driveId);
	}

	public PendingResult<ContentsResult> newContents(GoogleApiClient client) {
		return new PendingResult<ContentsResult>(
				new ContentsResult(new Status(true), new Contents(new byte[0])));
	}

	public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
		return new PendingResult<DriveIdResult>(new DriveIdResult(new DriveId(resourceId)));
	}

	/**
	 * Query search is not offered by the stand-in: the result always fails.
	 */
	public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
		return new PendingResult<MetadataBufferResult>(new MetadataBufferResult(new Status(false)));
	}
}
