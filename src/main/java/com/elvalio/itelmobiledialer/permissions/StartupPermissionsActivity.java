/*
 * Asks the user for the startup permission set before the app goes on. Tapping the grant button on
 * Android 6.0 or later requests whichever startup permissions are missing, under request code 111.
 * When none are missing, or on older releases, the activity reports RESULT_OK and finishes. If it
 * was opened from DialerService, it first starts that service. A request result in which all
 * permissions are granted takes the same success path; any denial shows a dialog that either exits
 * or opens the app's system settings.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.service.DialerService;

import app.logging.AppLogger;

public class StartupPermissionsActivity extends AppCompatActivity {

    /**
     * Value of the "activity_opened_from" extra; null when the launcher did not set it.
     */
    private String openedFrom = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_permissions);

        openedFrom = getIntent().getStringExtra("activity_opened_from");

        Button button = (Button) findViewById(R.id.grant_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android 6.0 permissions are granted at install, so the success path runs
                // at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    String[] permissionsNotGranted = PermissionHelper.getUngrantedStartupPermissions(StartupPermissionsActivity.this);
                    if (permissionsNotGranted.length > 0) {
                        // all or some are not granted. ask app to grant permission
                        AppLogger.info("Required permissions not granted. Requesting permissions.");
                        // The list is computed again for the request; 111 is the code matched in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(StartupPermissionsActivity.this, PermissionHelper.getUngrantedStartupPermissions(StartupPermissionsActivity.this), 111);
                    } else {
                        setResult(RESULT_OK);
                        // The service is started only when the launcher named DialerService's
                        // canonical class name; other launchers just receive RESULT_OK.
                        if (openedFrom != null && openedFrom.equals(DialerService.class.getCanonicalName())) {
                            Intent dialerServiceIntent = new Intent(StartupPermissionsActivity.this, DialerService.class);
                            startService(dialerServiceIntent);
                        }
                        finish();
                    }
                } else {
                    setResult(RESULT_OK);
                    if (openedFrom != null && openedFrom.equals(DialerService.class.getCanonicalName())) {
                        Intent dialerServiceIntent = new Intent(StartupPermissionsActivity.this, DialerService.class);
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
            // denial, so it also leads to the exit dialog.
            if (PermissionHelper.allGranted(grantResults)) {
                AppLogger.info("All required permissions have been granted, starting DialerService.");
                setResult(RESULT_OK);
                if (openedFrom != null && openedFrom.equals(DialerService.class.getCanonicalName())) {
                    Intent dialerServiceIntent = new Intent(this, DialerService.class);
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
                    // tapping the grant button checks the permissions again.
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    dialog.dismiss();
                }
            });
            // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick one
            // of the two buttons.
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
