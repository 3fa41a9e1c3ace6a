/*
 * Shows the app's name and version and offers three buttons that leave the app through intents:
 * share by email, open a web profile, and search an app store. onCreateView inflates the layout
 * and stores the text view and buttons in fields. onActivityCreated runs after it, so it can use
 * those fields to fill in the version and attach click listeners, after setting the action bar to
 * standard navigation and the activity title. onResume reports the screen to GATracker each time
 * the fragment comes back to the foreground.
 */
package com.zentedex.budgettracker.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zentedex.budgettracker.R;
import com.zentedex.budgettracker.tracking.GATracker;
import com.zentedex.budgettracker.tracking.TrackedScreen;
import com.zentedex.budgettracker.util.Log;

/**
 * Displays about information.
 * 
 */
public class About extends Fragment {

    public static final String TAG = "About";

    private TextView mAboutVersionTextView;

    private Button mTellFriendButton;
    private Button mTwitterButton;
    private Button mMarketButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // The fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here too would add it twice.
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        // Controls
        mAboutVersionTextView = (TextView) rootView.findViewById(R.id.aboutVersionTextView);
        mTellFriendButton = (Button) rootView.findViewById(R.id.tellFriendButton);
        mTwitterButton = (Button) rootView.findViewById(R.id.twitterIcon);
        mMarketButton = (Button) rootView.findViewById(R.id.market_button);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach()");
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Configure action bar
        if (this.getActivity() instanceof ActionBarActivity) {
            ((ActionBarActivity) this.getActivity()).getSupportActionBar().setNavigationMode(
                    ActionBar.NAVIGATION_MODE_STANDARD);
            ((ActionBarActivity) this.getActivity()).getSupportActionBar().setListNavigationCallbacks(null, null);
        }

        // Set activity title
        this.getActivity().setTitle(getString(R.string.about));

        // Load app version info
        String version = null;
        // The version lookup is done here rather than in onCreate because it needs the attached
        // activity's package manager.
        PackageManager packageManager = this.getActivity().getPackageManager();
        try {
            // Flags of 0 ask only for the basic package info, which already includes versionName.
            PackageInfo pi = packageManager.getPackageInfo("com.zentedex.budgettracker", 0 );
                    version = pi.versionName;
        } catch( PackageManager.NameNotFoundException e ) {
            // On a missing package, version stays null and is still passed to the format string
            // below, so the text is set in either case.
            Log.e(TAG, e + "");
        }

        // Display version using string resource
        mAboutVersionTextView.setText(getString(R.string.app_name_and_version, version));

        // The message/rfc822 type narrows the chooser to apps that handle email-style messages;
        // createChooser shows the picker even when a default app exists.
        mTellFriendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mail = new Intent(Intent.ACTION_SEND);
                mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tell_a_friend_msg_subject));
                mail.putExtra(Intent.EXTRA_TEXT, getString(R.string.tell_a_friend_msg_body));
                mail.setType("message/rfc822");
                startActivity(Intent.createChooser(mail, getString(R.string.tell_a_friend)));
            }
        });

        // ACTION_VIEW with an http URI lets a browser or matching app open the profile page.
        mTwitterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://twitter.com/sampledeveloper";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // The market scheme resolves only when an app-store client is installed, hence the catch
        // around startActivity.
        mMarketButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent marketActivity = new Intent(Intent.ACTION_VIEW);
                marketActivity.setData(Uri.parse("market://search?q=pub:sampledeveloper"));
                try {
                    startActivity(marketActivity);
                } catch (ActivityNotFoundException e) {
                    // no app-store client on this device: the tap opens nothing
                }
            }
        });

    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Tracking in onResume rather than onCreate counts every return to this screen, not just
        // its first creation.
        GATracker.trackScreen(TrackedScreen.ABOUT);
    }


    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

}
