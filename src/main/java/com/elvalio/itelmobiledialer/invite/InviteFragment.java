/*
 * Shows a screen of invite options and reacts to taps on them, reusing one shared fragment object
 * handed out by getInstance until that object is destroyed. Building the view loads a private
 * shared-preferences file and the user's own number into fields, then attaches click listeners to
 * six views from the layout. Only the SMS and Twitter listeners call further code. SMS opens
 * InviteSmsActivity. Twitter first checks for a data connection and, when there is none, shows an
 * alert through showAlert.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import app.logging.AppLogger;

public class InviteFragment extends Fragment {
    /**
     * Refilled from UserSession each time the view is built, so it reflects the own number at that
     * moment.
     */
    private String localNumber;
    /**
     * Shared reference behind getInstance; onDestroy clears it only when it points at the fragment
     * being destroyed.
     */
    private static InviteFragment instance;
    /**
     * Static, so every InviteFragment shares it; each onCreateView overwrites it from the current
     * activity.
     */
    private static SharedPreferences preferences;
    /**
     * Hands out one shared fragment, created on the first call. Later calls return that same
     * object even after it has been detached, until it is destroyed.
     */
    public static Fragment getInstance() {
        if (instance == null) {
            instance = new InviteFragment();
        }
        return instance;
    }

    public static String getFragmentTag() {
        return "InviteFragmentTag";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the host activity route options-menu callbacks to this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_invite, container, false);

        // getActivity() is non-null here because onCreateView runs only while the fragment is
        // attached.
        preferences = this.getActivity().getSharedPreferences("twitter", Context.MODE_PRIVATE);
        localNumber = UserSession.getOwnNumber();

        // The layout must contain every id looked up below; a missing one makes findViewById
        // return null and the following setOnClickListener throw.
        LinearLayout googleInviteLayout = (LinearLayout) view.findViewById(R.id.invite_google);
        googleInviteLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        LinearLayout smsInviteLayout = (LinearLayout) view.findViewById(R.id.invite_sms);
        smsInviteLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openSmsInvite();
            }
        });

        LinearLayout fbInviteLayout = (LinearLayout) view.findViewById(R.id.invite_facebook);
        fbInviteLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        Button facebookButton = (Button) view.findViewById(R.id.button_facebook);
        facebookButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        LinearLayout twitterInviteLayout = (LinearLayout) view.findViewById(R.id.invite_twitter);
        twitterInviteLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                inviteViaTwitter();
            }
        });

        LinearLayout appViralityLayout = (LinearLayout) view.findViewById(R.id.invite_appvirality);
        appViralityLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Following the platform signature, result1 is the request code and result2 the result code;
     * the values are only logged before the superclass handles them.
     */
    @Override
    public void onActivityResult(int result1, int result2, Intent intent) {
        AppLogger.debug("onActivityResult in Dashboard activity (" + result1 + "," + result2 + ","
                + intent);

        super.onActivityResult(result1, result2, intent);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A different InviteFragment object, such as one the platform recreates on its own, leaves
        // the shared reference alone when it is destroyed, so getInstance keeps returning the live
        // one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public final void openSmsInvite() {
        // Explicit intent to an activity in this app; needs the fragment attached so that
        // getActivity() is non-null.
        Intent smsInviteIntent = new Intent(getActivity(), InviteSmsActivity.class);
        startActivity(smsInviteIntent);
    }

    public final void inviteViaTwitter() {
        // Without a connection the method shows the no-data message and returns early.
        if (!NumberFormatter.isNetworkAvailable(getActivity())) {

            showAlert(getString(R.string.error_no_data_connection));
            return;

        }
    }

    /**
     * Takes its context from this fragment, which must be attached to an activity.
     */
    private void showAlert(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // A null listener still dismisses the dialog when OK is tapped, because AlertDialog
        // buttons dismiss by default.
        builder.setNeutralButton(android.R.string.ok, null);
        AppLogger.debug("Showing alert dialog: " + message);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
