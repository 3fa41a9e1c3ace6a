/*
 * Backs up the app's budgettracker.db file to a folder in the Drive root and restores it back. Two
 * clients share the account given at construction. A Play services GoogleApiClient handles
 * folders, file contents and metadata, and a REST Drive service is used only to find a child by
 * title. connect() must succeed, which onConnected reports to the callback, before backup() or
 * restore() are called. Both block on await() and network calls, and each returns RESULT_OK or a
 * numeric code naming the step that failed.
 */
package com.zentedex.budgettracker.db;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.zentedex.budgettracker.PocketBudget;
import com.zentedex.budgettracker.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * GoogleDrive DB backup/restore utility class
 */
public class DbGoogleDriveSync implements IDbCloudSync,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	public static final String TAG = "DbGoogleDriveSync";

	/**
	 * Title of the backup folder in the Drive root. backup creates it when it is missing, but
	 * restore fails with 102 without it.
	 */
	public static final String GOOGLE_DRIVE_BACKUP_DIRECTORY = "com.zentedex.pocketbudget";

    /**
     * Name used twice in restore: first for the download in the cache dir, then for the copy
     * beside the database that is renamed over it.
     */
    private static final String TMP_FILE = "db.tmp";

	/**
	 * Play services client used for every folder, contents and metadata call. It must be connected
	 * before backup or restore.
	 */
	private GoogleApiClient mGoogleApiClient;

	private IDbCloudSyncCallback mDbCloudSyncCallback;

	private Activity mParentActivity;

	private String mAccountName;

	/**
	 * REST client used only by getDriveIdWithRest to find children by title and parent.
	 */
	private Drive mDriveRestService;

	/**
	 * Builds both clients but connects neither; connect() starts the Play services side. Both use
	 * the drive.file scope, which limits access to files this app created or opened.
	 */
	public DbGoogleDriveSync(String accountName, Activity parentActivity,
			IDbCloudSyncCallback dbCloudSyncCallback) {
		mAccountName = accountName;
		mParentActivity = parentActivity;
		mDbCloudSyncCallback = dbCloudSyncCallback;
		// Create a GoogleApiClient instance
		mGoogleApiClient = new GoogleApiClient.Builder(mParentActivity)
				.setAccountName(mAccountName).addApi(com.google.android.gms.drive.Drive.API)
				.addScope(com.google.android.gms.drive.Drive.SCOPE_FILE)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

        // The credential uses the same account and scope as the Play services client, so both
        // clients see the same files.
        GoogleAccountCredential crd = GoogleAccountCredential.usingOAuth2(mParentActivity,
                Arrays.asList("https://www.googleapis.com/auth/drive.file"));
        crd.setSelectedAccountName(mAccountName);
        mDriveRestService = new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), crd).build();
	}

	@Override
	public void connect() {
		Log.d(TAG, "connect()");
		// The outcome arrives asynchronously in onConnected or onConnectionFailed.
		mGoogleApiClient.connect();
	}

	@Override
	public int backup() {
		Log.d(TAG, "backup()");
		// Local database file whose bytes are uploaded.
		Uri fileUri = Uri.fromFile(mParentActivity.getDatabasePath("budgettracker.db"));
		final File dbFileContent = new File(fileUri.getPath());

		DriveFolder rootFolder = com.google.android.gms.drive.Drive.DriveApi.getRootFolder(mGoogleApiClient);
		DriveId dirId;
		try {
			// A lookup that throws maps to 111, both here and for the file lookup below.
			dirId = getDriveIdWithRest(mDriveRestService,
					mGoogleApiClient, GOOGLE_DRIVE_BACKUP_DIRECTORY,
					"application/vnd.google-apps.folder", rootFolder);
		} catch (Exception e) {
			return 111;
		}
		// A missing folder is created in the root, and a failed creation returns 101.
		if (dirId == null) {
			// dir doesn't exist, create it
			MetadataChangeSet dirMetadata = new MetadataChangeSet.Builder()
					.setTitle(GOOGLE_DRIVE_BACKUP_DIRECTORY).build();
			DriveFolder.DriveFolderResult dirResult = rootFolder.createFolder(
					mGoogleApiClient, dirMetadata).await();
			if (!dirResult.getStatus().isSuccess()) {
				return 101;
			}
			dirId = dirResult.getDriveFolder().getDriveId();
		}

		// Folder handle built from the found or new id. The database file is searched only inside
		// this folder.
		DriveFolder dirFolder = com.google.android.gms.drive.Drive.DriveApi.getFolder(mGoogleApiClient,
				dirId);
		DriveId fileId;
		try {
			fileId = getDriveIdWithRest(mDriveRestService,
					mGoogleApiClient, "budgettracker.db", null, dirFolder);
		} catch (Exception e) {
			return 111;
		}
		// When the file already exists, its contents are opened write-only, overwritten with the
		// local bytes and committed. Codes 102 to 105 mark each of these steps in turn.
		if (fileId != null) {
			// db file exists, update it
			Log.d(TAG, "db file exists! fileId: " + fileId.getResourceId());
			DriveFile contentFile = com.google.android.gms.drive.Drive.DriveApi.getFile(
					mGoogleApiClient, fileId);
			DriveApi.ContentsResult contentsResult = contentFile
					.openContents(mGoogleApiClient,
							DriveFile.MODE_WRITE_ONLY, null).await();
			if (!contentsResult.getStatus().isSuccess()) {
				return 102;
			}
			Contents fileContentsUpdate = contentsResult.getContents();
			OutputStream osUpdate = fileContentsUpdate.getOutputStream();
			InputStream isUpdate;
			try {
				// A missing local database returns 103 here and 107 on the create path.
				isUpdate = new FileInputStream(dbFileContent);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return 103;
			}
			// transferFile closes both streams whether or not the copy succeeds.
			if (!transferFile(isUpdate, osUpdate)) {
				return 104;
			}

			Status fileUpdateResult = contentFile
					.commitAndCloseContents(mGoogleApiClient,
							fileContentsUpdate).await();
			if (!fileUpdateResult.isSuccess()) {
				return 105;
			}
			Log.d(TAG, "db file updated successfully!");

			// Metadata is fetched only to confirm the file is reachable. Its value is not read,
			// and a failure returns 110.
			DriveResource.MetadataResult fileMetadataResult = contentFile.getMetadata(
					mGoogleApiClient).await();
			if (!fileMetadataResult.getStatus().isSuccess()) {
				return 110;
			}
		} else {
			// db file doesn't exist, create it
			Log.d(TAG, "db file not found! fileId NULL");
			// When no file exists, fresh contents are filled first and then passed to createFile
			// with the title. Codes 106 to 109 mark each step.
			DriveApi.ContentsResult contentsResult = com.google.android.gms.drive.Drive.DriveApi.newContents(
					mGoogleApiClient).await();
			if (!contentsResult.getStatus().isSuccess()) {
				return 106;
			}
			Contents fileContents = contentsResult.getContents();
			OutputStream os = fileContents.getOutputStream();
			InputStream is;
			try {
				is = new FileInputStream(dbFileContent);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return 107;
			}
			if (!transferFile(is, os)) {
				// error file transfer
				return 108;
			}

			MetadataChangeSet fileMetadata = new MetadataChangeSet.Builder()
					.setTitle("budgettracker.db").build();
			DriveFolder.DriveFileResult fileResult = dirFolder.createFile(
					mGoogleApiClient, fileMetadata, fileContents).await();
			if (!fileResult.getStatus().isSuccess()) {
				return 109;
			}
			fileResult.getDriveFile().commitAndCloseContents(mGoogleApiClient,
					fileContents).await();
			Log.d(TAG, "db file created successfully!");

			DriveResource.MetadataResult fileMetadataResult = fileResult.getDriveFile()
					.getMetadata(mGoogleApiClient).await();
			if (!fileMetadataResult.getStatus().isSuccess()) {
				return 110;
			}
		}

		return RESULT_OK;
	}

	@Override
    public int restore() {
        Log.d(TAG, "restore()");
        int result;
        try {
            // Check for external storage
            File tmpDir = new File(Environment.getExternalStorageDirectory(),
                    "com.zentedex.budgettracker");
            // Returns 101 when the external storage root is not writable, before any Drive call is
            // made.
            if (!Environment.getExternalStorageDirectory().canWrite())
                return 101;

            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            // The downloaded database stays in the app's private cache, out of shared storage.
            File tmpFile = new File(mParentActivity.getCacheDir(), TMP_FILE);

            // A leftover download from an earlier run is removed before this one starts.
            if (tmpFile.exists())
                tmpFile.delete();

            DriveFolder rootFolder = com.google.android.gms.drive.Drive.DriveApi
                    .getRootFolder(mGoogleApiClient);

            DriveId dirId = getDriveIdWithRest(mDriveRestService,
                    mGoogleApiClient, GOOGLE_DRIVE_BACKUP_DIRECTORY,
                    "application/vnd.google-apps.folder", rootFolder);
            // Unlike backup, restore never creates the folder. A missing folder means there is no
            // backup, so it returns 102.
            if (dirId == null) {
                Log.d(TAG, "backup dir doesn't exist");
                return 102;
            }

            DriveFolder dirFolder = com.google.android.gms.drive.Drive.DriveApi.getFolder(mGoogleApiClient,
                    dirId);

            DriveId fileId = getDriveIdWithRest(mDriveRestService,
                    mGoogleApiClient, "budgettracker.db", null, dirFolder);
            if (fileId != null) {
                Log.d(TAG, "db file exists! fileId: " + fileId.getResourceId());
                // The result is only logged; the FileOutputStream below creates or truncates the
                // file either way.
                boolean createResult = tmpFile.createNewFile();
                Log.i(TAG, "tmp file create result = " + createResult);

                DriveFile contentFile = com.google.android.gms.drive.Drive.DriveApi.getFile(
                        mGoogleApiClient, fileId);
                DriveApi.ContentsResult contentsResult = contentFile
                        .openContents(mGoogleApiClient,
                                DriveFile.MODE_READ_ONLY, null).await();
                if (!contentsResult.getStatus().isSuccess()) {
                    return 103;
                }
                InputStream isRestore = contentsResult.getContents()
                        .getInputStream();
                OutputStream osRestore;
                try {
                    osRestore = new FileOutputStream(tmpFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return 104;
                }
                // transferFile closes both the Drive input stream and the temp file stream.
                if (!transferFile(isRestore, osRestore)) {
                    return 105;
                }
                Log.d(TAG, "db file downloaded successfully!");

                // The database directory is created if absent, and it must then be writable or 107
                // is returned.
                File dbFileDir = mParentActivity.getDatabasePath("budgettracker.db").getParentFile();
                if (!dbFileDir.exists()) {
                    dbFileDir.mkdirs();
                }

                if (!dbFileDir.canWrite())
                    return 107;

                File dbFile = new File(dbFileDir, "budgettracker.db");
                // The copy goes to a file beside the database, which it replaces only once whole.
                File newDbFile = new File(dbFileDir, TMP_FILE);
                if (newDbFile.exists()) {
                    newDbFile.delete();
                }
                boolean newDbFileCreateResult = newDbFile.createNewFile();
                Log.i(TAG, "db file create result = " + newDbFileCreateResult);

                // These channels are opened outside the try, so a failure to open either one ends
                // in the outer catch with 108.
                FileChannel src = new FileInputStream(tmpFile).getChannel();
                FileChannel dst = new FileOutputStream(newDbFile).getChannel();
                try {
                    // Copies the whole temp file, from offset 0 to its size, into the new file.
                    src.transferTo(0, src.size(), dst);
                } finally {
                    if (src != null) {
                        src.close();
                    }
                    if (dst != null) {
                        dst.close();
                    }
                }
                // On failure 109 is returned, leaving the old database and the copy in place.
                if (!newDbFile.renameTo(dbFile)) {
                    return 109;
                }
                // The cache download is removed only after a successful rename.
                tmpFile.delete();
                result = RESULT_OK;
            } else {
                Log.d(TAG, "db file not found! fileId NULL");
                return 106;
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e));
            result = 108;
        }
        return result;
    }

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "onConnected()");
		// Tells the caller that backup or restore may now be called.
		mDbCloudSyncCallback.connected();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Only logs; the callback is not told about the suspension.
		Log.d(TAG, "onConnectionSuspended()");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed()");
		// The parent activity must be a PocketBudget; the cast throws otherwise. It is told which
		// syncer is active before the resolution starts, and the result comes back to it under
		// PocketBudget.RESOLVE_CONNECTION_REQUEST_CODE.
		if (connectionResult.hasResolution()) {
			try {
				((PocketBudget) mParentActivity).setActiveSyncer(this);

				connectionResult.startResolutionForResult(mParentActivity, PocketBudget.RESOLVE_CONNECTION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				// Couldn't resolve
				mDbCloudSyncCallback.connectionError();
			}
		} else {
			// Without a resolution, the error dialog, if the error has one, is shown and the
			// callback is told.
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), mParentActivity,
					0);
			if (errorDialog != null) {
				errorDialog.show();
			}
			mDbCloudSyncCallback.connectionError();
		}
	}

	/**
	 * Copies in 16384-byte chunks, always flushes and closes the output stream, then closes the
	 * input stream. Returns false on a read or write error, or if closing fails.
	 */
	private boolean transferFile(InputStream is, OutputStream os) {
		Log.d(TAG, "transferFile() is=" + is + " os=" + os);
		boolean result = false;
		try {
			try {
				byte[] buffer = new byte[16384];
				int read;
				int count = 0;
				// read returns -1 at end of stream, and each write sends only the bytes just read.
				// For example, a 20000-byte file goes out as 16384 bytes and then 3616.
				while ((read = is.read(buffer)) != -1) {
					os.write(buffer, 0, read);
					if (read != -1) {
						count += read;
						Log.d(TAG, "bytes send: " + count);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The finally block still closes both streams before this return takes effect.
				return false;
			} finally {
				if (os != null) {
					os.flush();
					os.close();
				}
				is.close();
			}
			// Reached only when copying and closing both succeeded.
			result = true;
		} catch (IOException e) {
			// A close failure lands here and leaves result false.
			Log.e(TAG, "error: " + e);
		}
		return result;
	}

	@SuppressWarnings("unused")
	private DriveId getDriveId(GoogleApiClient googleApiClient, String title,
			String mime, DriveFolder fldr) {
		ArrayList<Filter> fltrs = new ArrayList<Filter>();
		fltrs.add(Filters.eq(SearchableField.TRASHED, false));
		if (title != null) {
			fltrs.add(Filters.eq(SearchableField.TITLE, title));
		}
		if (mime != null) {
			fltrs.add(Filters.eq(SearchableField.MIME_TYPE, mime));
		}
		Query qry = new Query.Builder().addFilter(Filters.and(fltrs)).build();
		MetadataBuffer mdb = null;
		DriveApi.MetadataBufferResult rslt;
		if (fldr == null) {
			rslt = com.google.android.gms.drive.Drive.DriveApi.query(mGoogleApiClient, qry).await();
		} else {
			rslt = fldr.queryChildren(mGoogleApiClient, qry).await();
		}
		if (rslt.getStatus().isSuccess()) {
			try {
				mdb = rslt.getMetadataBuffer();
				if (null != mdb) {
					for (Metadata md : mdb) {
						Log.d(TAG,
								"md " + md.getTitle() + " trashed: "
										+ (md.isTrashed() ? "Y" : "N"));
						if (md != null && !md.isTrashed()) {
							return md.getDriveId();
						}
					}
				}
			} finally {
				if (mdb != null) {
					mdb.close();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first matching child of fldr, fetched as a DriveId, or null when nothing matches;
	 * a call that throws is logged and passed on. fldr must not be null. With title
	 * budgettracker.db and no mime, the query reads: '<folder resource id>' in parents and
	 * title = 'budgettracker.db' and trashed = false.
	 */
	private DriveId getDriveIdWithRest(Drive driveRestService,
			GoogleApiClient googleApiClient, String title, String mime,
			DriveFolder fldr) throws IOException {
		Log.d(TAG, "getDriveIdWithRest()");
		DriveId dId = null;
		String query;

		// With a mime, such as the folder type, the query also requires mimeType =
		// 'application/vnd.google-apps.folder', so a plain file with the same title does not
		// match.
		if (mime != null) {
			query = "'" + fldr.getDriveId().getResourceId()
					+ "' in parents and title = '" + title
					+ "' and mimeType = '" + mime + "' and trashed = false";
		} else {
			query = "'" + fldr.getDriveId().getResourceId()
					+ "' in parents and title = '" + title
					+ "' and trashed = false";
		}
		Log.d(TAG, "query: " + query);
		try {
			FileList gLst = driveRestService.files().list().setQ(query)
					.setFields("items(id)").execute();
			Log.d(TAG, "gLst.getItems().size() = " + gLst.getItems().size());
			if (gLst.getItems().size() > 0) {
				// When several children share the title, the first returned id is used.
				String sId = gLst.getItems().get(0).getId();
				DriveApi.DriveIdResult didResult = com.google.android.gms.drive.Drive.DriveApi
						.fetchDriveId(googleApiClient, sId).await();
				dId = didResult.getDriveId();
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e));
			e.printStackTrace();
			// Rethrown after logging so that backup and restore see the failure.
			throw e;
		}
		return dId;
	}
}
