/*
 * A post-call screen for low balance. It shows an optional title and message, and a top-up button
 * that opens DashboardActivity with a show_topup extra. For a number that is not already a
 * subscriber in DialerDatabase, it also offers an invite button that texts an invitation directly
 * from the device. Either button closes the screen, as does a ten-second timer or a dialer GUI
 * broadcast carrying a call-start or close key. onDestroy cancels that timer and unregisters the
 * receiver added in onCreate.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.logging.AppLogger;

public class CallFinishedDialogLowBalance extends Activity {

    private static String SMS_SENT_ACTION = "sms_sent";
    private static String SMS_DELIVERED_ACTION = "sms_delivered";
    /**
     * Bodies longer than this are split by SmsManager and sent as a multipart message. Bodies of
     * 160 characters or fewer go out as one text.
     */
    private static int MAX_SINGLE_SMS_LENGTH = 160;
    private static short smsPort = 8901;
    private String number;
    private String message;
    private String title;
    private SharedPreferences preferences;
    private Timer closeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_call_finished_dialog);

        LocalBroadcastManager.getInstance(this).registerReceiver(
                closeReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        number = getIntent().getStringExtra("number");
        if (number == null) {
            number = "Unknown";
        }
        title = getIntent().getStringExtra("title");
        if (title != null) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }
        message = getIntent().getStringExtra("message");
        if (message != null) {
            findViewById(R.id.confirmation_message).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.confirmation_message))
                    .setText(message);
        } else {
            findViewById(R.id.confirmation_message).setVisibility(View.GONE);
        }
        // No duration is shown on this variant, so its row is always hidden.
        findViewById(R.id.call_duration).setVisibility(View.GONE);

        DialerDatabase database = DialerDatabase
                .getInstance(CallFinishedDialogLowBalance.this);

        Button cancelBtn = (Button) findViewById(R.id.buttonCancel);
        // Existing subscribers and missing numbers need no invite, so the cancel slot is hidden.
        // Otherwise it is relabelled as an invite that texts the number from this device.
        if (getIntent().getStringExtra("number") == null || database.hasSubscriber(number)) {
            cancelBtn.setVisibility(View.GONE);
        } else {
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setText(getString(R.string.menu_invite));
            findViewById(R.id.buttonCancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // The screen closes right after handing the message to SmsManager,
                            // without waiting for any sent or delivered report.
                            sendSms(number, getString(R.string.sms_body));
                            CallFinishedDialogLowBalance.this.finish();
                        }
                    });
        }

        Button topUpBtn = (Button) findViewById(R.id.buttonCallBack);
        topUpBtn.setText(getString(R.string.menu_topup));
        topUpBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        openTopUp();
                        CallFinishedDialogLowBalance.this.finish();
                    }
                });

        closeTimer = new Timer();
        // The same close task as the plain call-finished screen, but with a ten-second delay, so
        // the top-up and invite buttons stay reachable for longer.
        closeTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                try {
                    CallFinishedDialogLowBalance.this.finish();

                } catch (Exception ex) {
                    AppLogger.logException(ex);
                }
            }
        }, 10000);
    }

    private void openTopUp() {
        Intent intent = new Intent(this, DashboardActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing DashboardActivity in the task has the
        // activities above it removed and receives this intent through onNewIntent instead of
        // being created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only the presence of show_topup is passed on. Its value is an empty string.
        intent.putExtra("show_topup", "");
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        closeTimer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                closeReceiver);
        super.onDestroy();
    }

    /**
     * Uses the same five keys as the plain call-finished screen. Any one of them closes this
     * screen, and other broadcasts on the action are ignored.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("startcall")) {
                        CallFinishedDialogLowBalance.this.finish();
                    } else if (bundle.containsKey("startvideocall")) {
                        CallFinishedDialogLowBalance.this.finish();
                    } else if (bundle.containsKey("startpaidcall")) {
                        CallFinishedDialogLowBalance.this.finish();
                    } else if (bundle.containsKey("callivr")) {
                        CallFinishedDialogLowBalance.this.finish();
                    } else if (bundle.containsKey("Close_call_dailogs")) {
                        CallFinishedDialogLowBalance.this.finish();
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Sends smsBody directly through the default SmsManager. A 200-character body exceeds the
     * limit, so divideMessage splits it and the parts go out with no sent or delivered intents. A
     * 120-character body goes out as one text that reports back through sentPI and deliveredPI.
     */
    private void sendSms(String number, String smsBody) {
        SmsManager sms = SmsManager.getDefault();

        // Both PendingIntents use request code 0 but different actions, so they remain distinct.
        // Android 12 and later refuse a PendingIntent without a mutability flag.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
                SMS_SENT_ACTION), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SMS_DELIVERED_ACTION), PendingIntent.FLAG_IMMUTABLE);
        if (smsBody.length() > MAX_SINGLE_SMS_LENGTH) {
            ArrayList<String> messagePartList = sms.divideMessage(smsBody);

            sms.sendMultipartTextMessage(number, null, messagePartList, null,
                    null);

        } else {
            sms.sendTextMessage(number, null, smsBody, sentPI, deliveredPI);
        }
    }
}
