package com.zentedex.budgettracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.zentedex.budgettracker.fragments.ETopFragments;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
	private AppDriver app;
	private String account = "someone@example.com";

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = new AppDriver();
	}

	/** A storage backup is shown on Home, and restoring it brings back a budget deleted since. */
	@Test
	public void backupToStorageThenRestore() {
		backupDeleteRestore(R.id.action_backup_storage, "BackupStorage", R.id.action_restore_storage, "RestoreStorage");
	}

	/** The same through Google Drive, with the account picked in the picker; another account finds no backup there. */
	@Test
	public void backupToGoogleDriveThenRestore() {
		backupDeleteRestore(R.id.action_backup_google_drive, "BackupGoogleDrive", R.id.action_restore_google_drive, "RestoreGoogleDrive");
		account = "other@example.com";
		assertTrue(run(R.id.action_restore_google_drive, "RestoreGoogleDrive").startsWith("Google Drive failed"));
	}

	/** Restoring before any backup exists, from storage or from Drive, ends in the error. */
	@Test
	public void restoreWithoutBackupShowsError() {
		app.createBudget("Rent", "100");
		assertTrue(run(R.id.action_restore_storage, "RestoreStorage").startsWith("No backup found at"));
		assertTrue(run(R.id.action_restore_google_drive, "RestoreGoogleDrive").startsWith("Google Drive failed"));
		assertEquals("Rent", firstBudget());
	}

	/** A Drive search that fails, as it does without a network, for the test alone. */
	@Implements(Drive.Files.List.class)
	public static class ShadowFailingSearch {
		@Implementation
		protected FileList execute() throws IOException {
			throw new IOException("no network");
		}
	}

	/** A Drive backup whose search for the backup folder fails ends in the error, not in a new folder. */
	@Test
	@Config(shadows = ShadowFailingSearch.class)
	public void driveBackupWithFailingSearchShowsError() {
		app.createBudget("Rent", "100");
		assertTrue(run(R.id.action_backup_google_drive, "BackupGoogleDrive").startsWith("Google Drive failed"));
	}

	private void backupDeleteRestore(int backupItem, String backupTag, int restoreItem, String restoreTag) {
		app.createBudget("Holiday", "250");
		assertTrue(run(backupItem, backupTag).startsWith("Your data has been backed up to"));
		assertTrue(((TextView) app.view(R.id.lastBackupTextView)).getText().toString().startsWith("Last backup on"));

		app.drawer(ETopFragments.BUDGETS);
		app.clickRow(budgets(), 0);
		app.menu(R.id.action_budget_detail_delete);
		((AlertDialog) dialog("BudgetDelete").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> budgets().getAdapter().getCount() == 0);

		assertEquals(app.activity.getString(R.string.restore_successful_message), run(restoreItem, restoreTag));
		assertEquals("Holiday", firstBudget());
	}

	private ListView budgets() {
		return (ListView) app.view(android.R.id.list);
	}

	/** The name in the first row of the Budgets screen. */
	private String firstBudget() {
		app.drawer(ETopFragments.BUDGETS);
		app.waitFor(() -> budgets().getAdapter().getCount() > 0);
		return ((TextView) budgets().getAdapter().getView(0, null, budgets()).findViewById(R.id.titleTextView)).getText().toString();
	}

	private DialogFragment dialog(String tag) {
		return (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Chooses the menu item, answers the account picker if one starts, confirms, and returns the result message. */
	private String run(int menuItem, String tag) {
		app.menu(menuItem);
		ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
		if (null != picker) {
			shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
			app.idle();
		}
		final AlertDialog d = (AlertDialog) dialog(tag).getDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> d.isShowing() && View.VISIBLE == d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		app.idle();
		return text;
	}
}
