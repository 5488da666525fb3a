/*
 * Buys a package with a one-time code: the user asks for a code, types it in, and submits it with
 * the package id through a purchase client that answers via this activity's callback methods.
 * onCreate fills the header from the launching Intent's extras and the session number. It also
 * registers an SMS receiver that onDestroy unregisters. Resend asks the client to send a code,
 * while Submit resets the attempt counter and sends the typed code for purchase. Each status
 * callback dismisses the loading dialog after 50 ms and may retry a timed-out submission a bounded
 * number of times. Final outcomes open a non-cancelable result dialog whose button closes the
 * activity.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.logging.AppLogger;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.LoadingDialog;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelCallback;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelClient;

public class SingtelPackageSubscriptionActivity extends AppCompatActivity implements View.OnClickListener, SingtelCallback {

    Button cancelButton;
    Dialog resultDialog;
    Button resendButton;
    Button submitButton;
    Toolbar toolbar;
    EditText otpInput;
    String packageName;
    String packageId;
    String packageValue;
    String thumbnail;
    String packagePeriod;
    String packageSubtitle;
    String groupName;
    TextView packageNameText;
    TextView numberText;
    TextView subtitleText;
    ImageView logoView;
    private Handler handler;
    private Dialog progressDialog = null;
    /**
     * Set to 0 by both requestOtp and submitOtp and compared with 0 on timeout; no code here gives
     * it any other value, so in practice the retry check turns on submitAttempts.
     */
    private int otpRequestState = 0;
    /**
     * Counts submissions since the last Submit tap and bounds the automatic retries after a
     * timeout.
     */
    private int submitAttempts = 0;
    private SharedPreferences preferences;
    private String userNumber;
    private String userToken;
    /**
     * Reads an incoming SMS and compares its sender and body with the expected string resources.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                // A broadcast without extras or without PDUs is ignored silently.
                if (bundle == null) return;
                try {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    if (pdus == null) return;
                    // Only the first PDU is parsed, so a message split over several PDUs is seen
                    // only in part.
                    SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[0]);
                    String sender = message.getOriginatingAddress();
                    String instruction = message.getMessageBody();

                    AppLogger.debug(instruction);

                    // a matching message triggers no further action
                    if (sender.equalsIgnoreCase(getString(R.string.signup_sms_token_itel)) || instruction.contains(getString(R.string.signup_sms_body_itel))) {

                    }
                } catch (Exception exception) {
                    // Any failure while parsing, including a null sender reaching
                    // equalsIgnoreCase, is caught here and shown as a toast asking the user to
                    // enter the code by hand.
                    AppLogger.error(exception);
                    Toast.makeText(SingtelPackageSubscriptionActivity.this, getString(R.string.could_not_read_pass_enter_manually), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_singtel_package_subscription);

        setupToolbar();

        packageNameText = (TextView) this.findViewById(R.id.textViewPackageName);
        numberText = (TextView) this.findViewById(R.id.textViewNumber);
        subtitleText = (TextView) this.findViewById(R.id.textViewsubtile);

        cancelButton = (Button) this.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        resendButton = (Button) this.findViewById(R.id.buttonResendSMS);
        resendButton.setOnClickListener(this);


        submitButton = (Button) this.findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(this);

        logoView = (ImageView) this.findViewById(R.id.image_view);

        // getExtras() is dereferenced for each key, so the activity must be started with an extras
        // Bundle.
        packageName = this.getIntent().getExtras().getString("package_name");
        packageId = this.getIntent().getExtras().getString("package_id");
        packageValue = this.getIntent().getExtras().getString("package_value");
        thumbnail = this.getIntent().getExtras().getString("thumbnail");
        packagePeriod = this.getIntent().getExtras().getString("package_period");
        packageSubtitle = this.getIntent().getExtras().getString("package_subtitle");
        groupName = this.getIntent().getExtras().getString("group_name");
        packageNameText.setText(groupName);
        // Example: packageName "Gold" and packagePeriod "30" give "Gold (valid for 30 days)".
        subtitleText.setText(packageName + " (valid for " + packagePeriod + " days)");
        // Registered on each onCreate so that the unregisterReceiver in onDestroy always has a
        // matching registration.
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        userNumber = UserSession.getUserNumber();
        userToken = UserSession.getUserToken();
        numberText.setText(userNumber);

        otpInput = (EditText) this.findViewById(R.id.editText);

        preferences = this.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(2131231522);
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                super.onBackPressed();
                break;
            case R.id.buttonSubmit:
                // Each tap restarts the count. submitOtp raises it to 1, which leaves room for the
                // automatic retries in onStatus case 4.
                submitAttempts = 0;
                submitOtp();
                break;
            case R.id.buttonResendSMS:
                requestOtp();
                break;

        }
    }

    private void requestOtp() {
        otpRequestState = 0;
        AppLogger.debug("Requesting for singtel OTP");
        progressDialog = LoadingDialog.show(this);
        // The client reports back through onStatus: 21 means the code was sent and 31 means
        // sending failed. Both only log, after the loading dialog is dismissed.
        new SingtelClient(this, handler, userNumber, userToken, this).sendOtp(packageId);
    }

    private void submitOtp() {
        // Empty input does nothing: no counter change, no loading dialog, no request.
        if (otpInput.getText().length() == 0)
            return;
        otpRequestState = 0;
        submitAttempts++;
        progressDialog = LoadingDialog.show(this);
        // Sends the typed code with the package id; the outcome arrives through onStatus or
        // onStatusMessage.
        new SingtelClient(this, new Handler(), userNumber, userToken, this).purchasePackage(otpInput.getText().toString(), packageId);
    }

    @Override
    public final void onStatusMessage(final int status, final String message) {
        // The delayed dismissal reads the progressDialog field when it runs, not when the callback
        // arrives.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, 50);

        // Only statuses 3 and 92 produce a dialog here; any other status only dismisses the
        // loading dialog.
        if (status == 3) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showResultDialog("Singtel purchase failed", "Please contact support(" + message + ")");
                }
            }, 50);
        } else if (status == 92) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The reason is appended only when the message is non-empty, e.g. "Your
                    // purchase of Gold failed. Reason: X" versus "Your purchase of Gold failed.".
                    showResultDialog("Error", "Your purchase of " + packageName + " failed." + ((message.length() > 0) ? (" Reason: " + message) : ""));
                }
            }, 50);
        }
    }

    @Override
    public final void onStatus(final int status) {
        // Capturing the dialog now matters on a retry: submitOtp below replaces progressDialog
        // with a new loading dialog. The delayed dismiss then closes only the old one and leaves
        // the new one showing.
        final Dialog shownDialog = progressDialog;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shownDialog != null) {
                    shownDialog.dismiss();
                }
            }
        }, 50);
        switch (status) {
            case 4:
                // Trace: a tap submits with count 1, and each timeout resubmits while the count is
                // at most 3. The submissions with counts 2, 3 and 4 follow, and the timeout after
                // the fourth shows the error dialog. If the input is empty at retry time,
                // submitOtp returns and nothing is shown.
                if (otpRequestState == 0 && submitAttempts <= 3) {
                    submitOtp();
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showResultDialog("Error", "Purchase failed. Request timed out");
                        }
                    }, 50);
                }
                break;
            case 5:
                // Both result runnables use the same 50 ms delay as the dismissal posted above.
                // They run after it, so the loading dialog is gone before the result dialog
                // appears.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showResultDialog("Error", "Your purchase of " + packageName + " failed. Please try later.");
                    }
                }, 50);
                break;
            // Status 21 and 31 only log; nothing on screen changes except the dismissed loading
            // dialog.
            case 21:
                AppLogger.debug("OTP Request send successfully");
                break;
            case 31:
                AppLogger.debug("OTP Request sending Failed");
                break;
            case 91:

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showResultDialog("Success", "Your purchase of " + packageName + " has been successful. The pack has been applied to your account");
                    }
                }, 50);

                break;
            case 92:

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        showResultDialog("Error", "Your purchase of " + packageName + " failed.");
                    }
                }, 50);

                break;
        }
    }

    /**
     * Non-cancelable, so back cannot close it; the only exit is its button, which closes both the
     * dialog and the activity.
     */
    private void showResultDialog(String title, String message) {
        DialogProvider.DialogBuilder builder = DialogProvider.createBuilder(this);
        builder.setTitle(title);
        builder.setCancelable(false);
        if (message != null)
            builder.setMessage(message);

        builder.setType(DialogProvider.DialogType.GREEN);
        builder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resultDialog holds the most recently built dialog, which is this one as long as
                // only one result dialog is shown at a time.
                resultDialog.dismiss();
                finish();
            }
        });

        resultDialog = builder.build();

        resultDialog.show();
    }
}
