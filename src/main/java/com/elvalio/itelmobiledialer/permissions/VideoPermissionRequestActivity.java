/*
 * Asks for the microphone and camera permissions needed for a video call, reusing the
 * startup-permissions layout with its own message. Tapping the grant button on Android 6.0 or
 * later requests whichever of the two are missing, under request code 111. When none are missing,
 * or on older releases, the activity reports RESULT_OK and finishes. If it was opened from
 * DialerService, it first restarts that service with all the extras of the intent that launched
 * this activity. Any denial shows a dialog that either exits or opens the app's system settings.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import app.logging.AppLogger;

public class VideoPermissionRequestActivity extends BaseActivity {

    /**
     * Value of the "activity_opened_from" extra; null when the launcher did not set it.
     */
    private String openedFrom = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_permissions);

        openedFrom = getIntent().getStringExtra("activity_opened_from");

        TextView messageTextView = (TextView) findViewById(R.id.message_textview);
        // Replaces the text that the shared layout shows for the startup screen.
        messageTextView.setText("We need some permission to be granted before making video call. Please grant them first.");

        // Kept as a plain View because only a click listener is attached to it.
        View button = findViewById(R.id.grant_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android 6.0 permissions are granted at install, so the success path runs
                // at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    String[] permissionsNotGranted = PermissionHelper.getUngrantedCallVideoPermissions(VideoPermissionRequestActivity.this);
                    if (permissionsNotGranted.length > 0) {
                        // all or some are not granted. ask app to grant permission
                        AppLogger.info("Required permissions not granted. Requesting permissions.");
                        // Request code 111 matches the value checked in
                        // onRequestPermissionsResult; results come back to the activity that made
                        // the request, so sharing the number with the startup screen causes no
                        // clash.
                        ActivityCompat.requestPermissions(VideoPermissionRequestActivity.this, PermissionHelper.getUngrantedCallVideoPermissions(VideoPermissionRequestActivity.this), 111);
                    } else {
                        setResult(RESULT_OK);
                        if (openedFrom != null && openedFrom.equals(DialerService.class.getCanonicalName())) {
                            // putExtras(getIntent()) copies every extra from the launching intent,
                            // "activity_opened_from" included, so the service receives whatever
                            // its caller passed in.
                            Intent dialerServiceIntent = new Intent(VideoPermissionRequestActivity.this, DialerService.class).putExtras(getIntent());
                            startService(dialerServiceIntent);
                        }
                        finish();
                    }
                } else {
                    setResult(RESULT_OK);
                    if (openedFrom != null && openedFrom.equals(DialerService.class.getCanonicalName())) {
                        Intent dialerServiceIntent = new Intent(VideoPermissionRequestActivity.this, DialerService.class).putExtras(getIntent());
                        startService(dialerServiceIntent);
                    }
                    finish();
                }

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 111) {
            AppLogger.info("Received response for required permissions request.");
            // An interrupted request gives an empty result array, which allGranted treats as a
            // denial.
            if (PermissionHelper.allGranted(grantResults)) {
                AppLogger.info("All required permissions have been granted, starting DialerService.");
                setResult(RESULT_OK);
                if (openedFrom != null && openedFrom.equals(DialerService.class.getCanonicalName())) {
                    // Same forwarding of the launching intent's extras as the button's success
                    // path.
                    Intent dialerServiceIntent = new Intent(this, DialerService.class).putExtras(getIntent());
                    startService(dialerServiceIntent);
                }

                finish();
            } else {
                AppLogger.info("Permissions were NOT granted. Showing exit dialog");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showExitDialog();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Any exception while building or showing the dialog is logged and swallowed, leaving the
     * activity open with no dialog.
     */
    private void showExitDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You did not grant required permissions. Do you want to exit?");
            builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Finishing here without setResult leaves the activity's default
                    // RESULT_CANCELED.
                    finish();
                }
            });
            builder.setNegativeButton("Request Permission", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this package's app-details screen in a new task; after returning,
                    // tapping the grant button checks the two permissions again.
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    dialog.dismiss();
                }
            });
            // Not cancelable, so the user must choose between exiting and opening settings.
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed(), which finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

}
