/*
 * Provides a password lock screen that runs in one of two modes, taken from the KEY_MODE argument.
 * CONFIG lets the user set or clear a password through a checkbox; PROMPT asks for the password
 * and reports the outcome to the hosting activity. Both modes share the default SharedPreferences
 * entries password_auth_password_activated and password_screen_password: CONFIG writes them and
 * PROMPT reads them. A new password is stored as a random salt plus a PBKDF2 hash in hex, and
 * passwordEntered checks input against it through passwordMatches. onAttach runs before
 * onCreateView, so in PROMPT mode the callback is already set when the fragment registers for back
 * presses.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.Log;

public class Password extends Fragment implements IBackPressListener {

	public static final String TAG = "Password";

	/**
	 * Holds an EMode name in the arguments and in saved state; onCreate passes it to
	 * EMode.valueOf, so a missing or unknown value makes onCreate throw.
	 */
	public static final String KEY_MODE = "KEY_MODE";

	/**
	 * The iteration count is not stored with the hash, so changing it makes every stored hash fail
	 * to verify.
	 */
	private static final int PASSWORD_HASH_ITERATIONS = 10000;
	/**
	 * A 16-byte salt and a 256-bit (32-byte) hash hex-encode to 32 and 64 characters, which is the
	 * shape HASHED_PASSWORD_PATTERN expects; changing a size without the pattern makes new hashes
	 * look like plain text.
	 */
	private static final int PASSWORD_SALT_BYTES = 16;
	private static final int PASSWORD_HASH_BITS = 256;
	/**
	 * Recognises the lowercase salt:hash form written by hashPassword; passwordMatches and
	 * passwordEntered use it to tell hashed values from plainly stored ones.
	 */
	private static final String HASHED_PASSWORD_PATTERN = "[0-9a-f]{32}:[0-9a-f]{64}";

	/**
	 * Set in onAttach; used to block and route back presses and to report whether the prompt
	 * succeeded.
	 */
	private IPasswordCallback callbackAuthActivity;

	/**
	 * Chooses the layout, the bound fields and the listeners; it is kept in saved state so it
	 * survives recreation.
	 */
	private EMode mMode;

	// layout config mode
	private EditText mPasswordEditText;
	private EditText mPasswordConfirmEditText;
	private CheckBox mPasswordActiveCheckbox;

	// layout prompt mode
	private Button mEnterPasswordButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);

		if (savedInstanceState == null) {

			Bundle args = getArguments();
			mMode = EMode.valueOf(args.getString(KEY_MODE));

		} else {

			mMode = EMode.valueOf(savedInstanceState.getString(KEY_MODE));
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");

		View view = null;

		// Only the views of the inflated layout are bound: in PROMPT mode mPasswordConfirmEditText
		// and mPasswordActiveCheckbox stay null, and in CONFIG mode mEnterPasswordButton does, so
		// later code checks mMode before touching them.
		if (EMode.CONFIG.equals(mMode)) {

			view = inflater.inflate(R.layout.password_screen_setup, container, false);

			mPasswordEditText = (EditText) view.findViewById(R.id.passwordEditText);
			mPasswordConfirmEditText = (EditText) view.findViewById(R.id.passwordConfirmEditText);
			mPasswordActiveCheckbox = (CheckBox) view.findViewById(R.id.passwordActiveCheckbox);

		} else if (EMode.PROMPT.equals(mMode)) {

			view = inflater.inflate(R.layout.password_screen, container, false);

			// Back presses are blocked while the prompt is shown and routed to backPressed;
			// onDestroyView undoes both steps.
			callbackAuthActivity.registerBackPressListener(this);
			callbackAuthActivity.setBlockBackPress(true);

			mPasswordEditText = (EditText) view.findViewById(R.id.passwordEditText);
			mEnterPasswordButton = (Button) view.findViewById(R.id.enterPasswordButton);
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach()");
		super.onAttach(activity);

		// Throws ClassCastException if the activity does not implement IPasswordCallback.
		callbackAuthActivity = (IPasswordCallback) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		// Puts the action bar back to standard navigation and removes any list navigation
		// callbacks while this screen is shown.
		if (getActivity() instanceof ActionBarActivity) {
			((ActionBarActivity) getActivity()).getSupportActionBar()
					.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			((ActionBarActivity) getActivity()).getSupportActionBar().setListNavigationCallbacks(null, null);
		}

		getActivity().setTitle(getString(R.string.password_lock));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (EMode.CONFIG.equals(mMode)) {

			// The stored activation state is applied to the checkbox and the fields only on first
			// creation; on recreation this step is skipped.
			if (savedInstanceState == null) {
				if (prefs.getBoolean("password_auth_password_activated", false)) {
					mPasswordActiveCheckbox.setChecked(true);
					passwordActivatedTextFields();

					// deactivate keyboard, we do not need it
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				}

			}

			// A click listener does not fire when setChecked is called, so the setChecked calls
			// here and in activationCheckBoxChanged do not run it again.
			mPasswordActiveCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "password activation clicked");
					activationCheckBoxChanged(mPasswordActiveCheckbox.isChecked());
				}
			});

		} else if (EMode.PROMPT.equals(mMode)) {

			if (getActivity() instanceof ActionBarActivity) {
				((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
						| ActionBar.DISPLAY_SHOW_HOME);
			}

			// Focuses the field and asks for the soft keyboard so the password can be typed
			// straight away.
			mPasswordEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);

			mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the Done action submits; returning true for every action marks it as
					// handled.
					if (EditorInfo.IME_ACTION_DONE == actionId) {
						passwordEntered();
					}

					return true;
				}

			});

			mEnterPasswordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "password ok clicked");
					passwordEntered();
				}
			});
		}

	}

	/**
	 * Reads both fields and applies the new checkbox state. Checking turns the lock on only when
	 * the password is non-empty and equals the confirmation; otherwise the box is unchecked again
	 * and a message is shown. For example, "abc" and "abd" leave the lock off with the mismatch
	 * message. Unchecking clears the stored password.
	 */
	private void activationCheckBoxChanged(boolean isChecked) {
		Log.d(TAG, "activationCheckBoxChanged() isChecked=" + (isChecked ? "true" : "false"));

		String password = null;
		String passwordConfirmed = null;

		if (mPasswordEditText.getText() != null) {
			password = mPasswordEditText.getText().toString();
		}
		if (mPasswordConfirmEditText.getText() != null) {
			passwordConfirmed = mPasswordConfirmEditText.getText().toString();
		}

		if (isChecked) {

			if (password.equals("")) {
				mPasswordActiveCheckbox.setChecked(false);
				Toast.makeText(getActivity(), R.string.password_cant_be_empty, Toast.LENGTH_SHORT).show();
			} else if (password.equals(passwordConfirmed)) {
				setPasswordActive(password);

				passwordActivatedTextFields();

				Toast.makeText(getActivity(), R.string.password_activated, Toast.LENGTH_SHORT).show();

			} else {
				mPasswordActiveCheckbox.setChecked(false);
				Toast.makeText(getActivity(), R.string.password_dont_match, Toast.LENGTH_SHORT).show();
			}

		} else {
			setPasswordInactive();

			passwordDeactivatedTextFields();

			Toast.makeText(getActivity(), R.string.password_deactivated, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The flag and the salted hash are written together in one commit, which writes synchronously.
	 */
	private void setPasswordActive(String password) {
		Log.d(TAG, "setPasswordActive()");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("password_auth_password_activated", true);
		edit.putString("password_screen_password", hashPassword(password));
		edit.commit();
	}

	/**
	 * A fresh random salt on each call means the same password hashed twice gives different stored
	 * strings. The result is 32 hex salt characters, a colon, then 64 hex hash characters.
	 */
	private static String hashPassword(String password) {
		byte[] salt = new byte[PASSWORD_SALT_BYTES];
		new SecureRandom().nextBytes(salt);
		return toHex(salt) + ":" + toHex(derivePasswordHash(password, salt));
	}

	/**
	 * PBKDF2 with HMAC-SHA1, 10000 iterations and 256 output bits gives 32 bytes. A missing
	 * algorithm is rethrown as an unchecked exception, so callers have no checked exception to
	 * handle.
	 */
	private static byte[] derivePasswordHash(String password, byte[] salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PASSWORD_HASH_ITERATIONS,
					PASSWORD_HASH_BITS);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A stored value in the salt:hash form is checked by deriving the hash again with its own salt
	 * and comparing bytes with MessageDigest.isEqual. Any other stored value, including an empty
	 * one, is compared as plain text.
	 */
	private static boolean passwordMatches(String password, String stored) {
		if (!stored.matches(HASHED_PASSWORD_PATTERN)) {
			return password.equals(stored);
		}
		// In the hashed form the colon always sits at index 32, so characters 0–31 decode to the
		// 16 salt bytes and characters 33–96 decode to the 32 expected bytes.
		int sep = stored.indexOf(':');
		byte[] salt = fromHex(stored.substring(0, sep));
		byte[] expected = fromHex(stored.substring(sep + 1));
		return MessageDigest.isEqual(expected, derivePasswordHash(password, salt));
	}

	/**
	 * Each byte is masked to 0–255 before formatting, so -1 becomes "ff" instead of the
	 * sign-extended "ffffffff". The output has two lowercase hex digits per byte, as the pattern
	 * requires.
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Reverses toHex two characters at a time: "ff" parses to 255 and the cast to byte gives -1.
	 * Integer division drops an odd trailing character.
	 */
	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Clears the flag and replaces the stored value with an empty string in one synchronous
	 * commit.
	 */
	private void setPasswordInactive() {
		Log.d(TAG, "setPasswordInactive()");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("password_auth_password_activated", false);
		edit.putString("password_screen_password", "");
		edit.commit();
	}

	/**
	 * Shows placeholder text in both fields and disables them while a password is set, so the
	 * stored value is never shown.
	 */
	private void passwordActivatedTextFields() {
		mPasswordEditText.setText("*****");
		mPasswordEditText.setEnabled(false);
		mPasswordConfirmEditText.setText("*****");
		mPasswordConfirmEditText.setEnabled(false);
	}

	private void passwordDeactivatedTextFields() {
		mPasswordEditText.setText("");
		mPasswordEditText.setEnabled(true);
		mPasswordConfirmEditText.setText("");
		mPasswordConfirmEditText.setEnabled(true);
	}

	/**
	 * Compares the typed text with the stored value. On a match, a value stored as plain text is
	 * first rewritten in hashed form and then the activity is told. On a mismatch the field is
	 * cleared for another try.
	 */
	private void passwordEntered() {
		Log.d(TAG, "passwordEntered()");

		String password = null;

		if (mPasswordEditText.getText() != null) {
			password = mPasswordEditText.getText().toString();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String actualPassword = prefs.getString("password_screen_password", "");

		if (password != null && passwordMatches(password, actualPassword)) {
			// The length check keeps an empty stored value from being replaced by a hash.
			if (actualPassword.length() > 0 && !actualPassword.matches(HASHED_PASSWORD_PATTERN)) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("password_screen_password", hashPassword(password));
				edit.commit();
			}
			callbackAuthActivity.correctPasswordEntered();
		} else {

			Toast.makeText(getActivity(), R.string.password_incorrect, Toast.LENGTH_SHORT).show();
			mPasswordEditText.setText("");
		}

	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();

		GATracker.trackScreen(TrackedScreen.PASSWORD);
	}

	/**
	 * In PROMPT mode a back press counts as failing to unlock and is reported to the activity as
	 * an incorrect password.
	 */
	@Override
	public void backPressed() {
		Log.d(TAG, "backPressed()");

		callbackAuthActivity.incorrectPasswordEntered();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);

		// Stores the mode under the argument key so onCreate can restore it after recreation.
		outState.putString(KEY_MODE, mMode.name());
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView()");
		super.onDestroyView();

		// Takes focus from each field and hides the keyboard for its window before the view goes
		// away.
		if (EMode.CONFIG.equals(mMode)) {

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);

			mPasswordEditText.clearFocus();
			imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);

			mPasswordConfirmEditText.clearFocus();
			imm.hideSoftInputFromWindow(mPasswordConfirmEditText.getWindowToken(), 0);

		} else if (EMode.PROMPT.equals(mMode)) {

			// Undoes the registration and back-press blocking from onCreateView and shows the up
			// indicator in the action bar again.
			callbackAuthActivity.unregisterBackPressListener(this);
			callbackAuthActivity.setBlockBackPress(false);

			if (getActivity() instanceof ActionBarActivity) {
				((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayOptions(
						ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
			}

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			mPasswordEditText.clearFocus();
			imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
		}

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	// callback interface that the enclosing activity has to implement
	public interface IPasswordCallback extends IBackPressFragmentCallback {
		/**
		 * Called after a matching password, once any rewrite of a plain-text value has been
		 * committed.
		 */
		void correctPasswordEntered();

		/**
		 * Called when the user backs out of the prompt.
		 */
		void incorrectPasswordEntered();
	}

	/**
	 * Stored by name in the arguments and saved state; it selects the layout and the behaviour.
	 */
	public enum EMode {
		CONFIG, PROMPT
	}

}
