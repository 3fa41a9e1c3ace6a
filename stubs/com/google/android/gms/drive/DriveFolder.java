// Part of the Google Drive stand-in (com.google.android.gms.drive), which no registry serves: a
// folder in the local store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

/**
 * Creates folders and files as entries in the local store under this folder's id, titled from the
 * change set, and hands back results already finished, where the real Drive API works
 * asynchronously.
 */
public class DriveFolder extends DriveResource {

	public static class DriveFolderResult {

		private Status mStatus;
		private DriveFolder mDriveFolder;

		DriveFolderResult(Status status, DriveFolder driveFolder) {
			mStatus = status;
			mDriveFolder = driveFolder;
		}

		public Status getStatus() {
			return mStatus;
		}

		public DriveFolder getDriveFolder() {
			return mDriveFolder;
		}
	}

	public static class DriveFileResult {

		private Status mStatus;
		private DriveFile mDriveFile;

		DriveFileResult(Status status, DriveFile driveFile) {
			mStatus = status;
			mDriveFile = driveFile;
		}

		public Status getStatus() {
			return mStatus;
		}

		public DriveFile getDriveFile() {
			return mDriveFile;
		}
	}

	DriveFolder(DriveId driveId) {
		super(driveId);
	}

	public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client,
			MetadataChangeSet changeSet) {
		String id = LocalDriveStore.create(client.getContext(), client.getAccountName(),
				changeSet.getTitle(), LocalDriveStore.FOLDER_MIME, getDriveId().getResourceId(),
				new byte[0]);
		return new PendingResult<DriveFolderResult>(new DriveFolderResult(new Status(id != null),
				new DriveFolder(new DriveId(id))));
	}

	public PendingResult<DriveFileResult> createFile(GoogleApiClient client,
			MetadataChangeSet changeSet, Contents contents) {
		String id = LocalDriveStore.create(client.getContext(), client.getAccountName(),
				changeSet.getTitle(), null, getDriveId().getResourceId(), contents.getBytes());
		return new PendingResult<DriveFileResult>(new DriveFileResult(new Status(id != null),
				new DriveFile(new DriveId(id))));
	}

	/**
	 * Query search is not offered by the stand-in: the result always fails.
	 */
	public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client,
			Query query) {
		return new PendingResult<DriveApi.MetadataBufferResult>(
				new DriveApi.MetadataBufferResult(new Status(false)));
	}
}
