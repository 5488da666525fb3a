/*
 * Shows a short summary after a call ends, with an optional title, message and duration taken from
 * intent extras, and then closes itself. It finishes when the user taps cancel, three seconds
 * after creation, or when a local broadcast on the dialer GUI action carries a call-start or close
 * key. The receiver is registered in onCreate and unregistered in onDestroy. onDestroy also
 * cancels the timer, so no close task is left pending.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;

import java.util.Timer;
import java.util.TimerTask;

import app.logging.AppLogger;

public class CallFinishedDialog extends Activity {

    private String number;
    private String message;
    private String title;
    private SharedPreferences preferences;
    private String duration;
    private Timer timer;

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
        // The message and duration rows are made visible or hidden explicitly in both branches, so
        // the layout's default visibility never decides what shows.
        if (message != null) {
            findViewById(R.id.confirmation_message).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.confirmation_message))
                    .setText(message);
        }else{
            findViewById(R.id.confirmation_message).setVisibility(View.GONE);
        }
        duration = getIntent().getStringExtra("show_duration");
        if (duration != null) {
            findViewById(R.id.call_duration).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.call_duration))
                    .setText(getString(R.string.call_duration) + duration);
        }else{
            findViewById(R.id.call_duration).setVisibility(View.GONE);
        }

        findViewById(R.id.buttonCancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        CallFinishedDialog.this.finish();
                    }
                });
        // This screen offers no call-back action, so the layout's call-back button is hidden.
        findViewById(R.id.buttonCallBack).setVisibility(View.GONE);

        timer = new Timer();
        // The task runs on the Timer's own thread. Any exception from finish is caught and logged
        // there instead of escaping that thread.
        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                try {
                    CallFinishedDialog.this.finish();

                } catch (Exception ex) {
                    AppLogger.logException(ex);
                }
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                closeReceiver);
        super.onDestroy();
    }

    /**
     * Only the presence of a key counts, not its value. Each of the five keys leads to the same
     * finish, while a broadcast with no extras or none of these keys leaves the screen open.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("startcall")) {
                        CallFinishedDialog.this.finish();
                    } else if (bundle.containsKey("startvideocall")) {
                        CallFinishedDialog.this.finish();
                    } else if (bundle.containsKey("startpaidcall")) {
                        CallFinishedDialog.this.finish();
                    } else if (bundle.containsKey("callivr")) {
                        CallFinishedDialog.this.finish();
                    } else if (bundle.containsKey("Close_call_dailogs")) {
                        CallFinishedDialog.this.finish();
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
}
