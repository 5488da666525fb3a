/*
 * Post-call prompt that offers a rating bar, a "stop showing" checkbox and, for numbers that are
 * not subscribers, an invite-by-SMS button. onCreate wires every listener and starts a 15-second
 * auto-close timer. The prompt closes on the cancel button, on the timer, after the invite alert
 * is dismissed or cancelled, or when a local broadcast on the dialer GUI action carries one of the
 * call-start or close keys. The invite path runs from a confirmation dialog to a compose-SMS
 * broadcast and then to an alert whose dismissal finishes the activity. onDestroy undoes the
 * receiver registration and the timer.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import app.logging.AppLogger;

import java.util.Timer;
import java.util.TimerTask;

public class RateCallActivity extends Activity {

	/**
	 * Invite confirmation dialog; reassigned on each showInviteDialog call and read by its own
	 * button listeners to dismiss or cancel it.
	 */
	Dialog confirmationDialog;

	private SharedPreferences sharedPreferences;
	private String phoneNumber;
	/**
	 * Rating scaled by ten by the bar listener; 0 means no rating yet.
	 */
	private float rating = 0f;
	/**
	 * Auto-close timer started in onCreate and cancelled in onDestroy so its pending task stops
	 * with the activity.
	 */
	private Timer closeTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);


		setContentView(R.layout.layout_rate_call_prompt);

		sharedPreferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		// Paired with the unregister in onDestroy; the receiver finishes this prompt when another
		// screen starts a call or asks call dialogs to close.
		LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));


		phoneNumber = getIntent().getStringExtra("number");
		// The "Unknown" fallback never reaches the invite path, because the invite check below
		// tests the raw extra first and short-circuits before the subscriber lookup.
		if (phoneNumber == null) {
			phoneNumber = "Unknown";
		}

		((CheckBox) findViewById(R.id.stop_showing_checkbox))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {

						// The box means "stop showing", so the stored flag is its inverse: checked
						// stores false.
						sharedPreferences.edit().putBoolean("rate_call_enabled", !isChecked).apply();
						AppLogger.log("Rate call enabled : " + !isChecked);
					}
				});


		//Set on rating bar change listener
		((RatingBar) findViewById(R.id.rate_bar)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

				// The parameter shadows the field, so this scales only the local copy; for
				// example, 3.5 stars becomes 35 and is logged as 35.
				rating = rating * 10;

				AppLogger.log("Rate : " + (int) rating);

				RateCallActivity.this.rating = rating;

				// The button label follows the rating: above 0 shows submit, and clearing back to
				// 0 restores no thanks.
				if (RateCallActivity.this.rating > 0.0f) {
					((Button) findViewById(R.id.buttonCancel)).setText(getString(R.string.submit));
				} else {

					((Button) findViewById(R.id.buttonCancel)).setText(getString(R.string.no_thanks));
				}
			}
		});

		// The invite button is offered only when a number was given and it is not a subscriber.
		// Otherwise it is removed from the layout with GONE.
		if (getIntent().getStringExtra("number") != null && !DialerDatabase.getInstance(this).hasSubscriber(phoneNumber)) {
			findViewById(R.id.buttonInvite).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					showInviteDialog(phoneNumber);
				}
			});
		} else{
			findViewById(R.id.buttonInvite).setVisibility(View.GONE);
		}

		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whatever the label says, this click closes the prompt through the overridden
				// finish().
				finish();

			}
		});

		closeTimer = new Timer();
		// One-shot task after 15000 ms that runs on the Timer's own thread; exceptions are logged
		// rather than thrown out of run().
		closeTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					finish();
				} catch (Exception e) {
					AppLogger.logException(e);
				}

			}
		}, 15000);

	}

	/**
	 * Uses the same action that closeReceiver listens on, but carries none of the keys it checks,
	 * so sending it does not close this prompt; "to1" holds a one-element recipient array.
	 */
	private void sendComposeSms(String number, String sms) {
		Intent intent_sms = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent_sms.putExtra("sendsms", "");
		intent_sms.putExtra("to1", new String[]{number});
		intent_sms.putExtra("compose", sms);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent_sms);
	}

	public final void showInviteDialog(final String number){
		confirmationDialog = new Dialog(this);
		confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirmationDialog.setContentView(R.layout.layout_confirmation_dialog);
		confirmationDialog.show();
		// Not cancelable, so back and outside touches are ignored and only its two buttons close
		// it.
		confirmationDialog.setCancelable(false);

		TextView confirmationMessage = (TextView) confirmationDialog.findViewById(R.id.confirmation_message);
		confirmationMessage.setText(getString(R.string.message_sms_charge_alert));

		Button buttonOK = (Button) confirmationDialog.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComposeSms(number, getString(R.string.sms_body));
				// The alert is shown before this dialog is dismissed; the alert's own dismiss or
				// cancel then finishes the activity.
				showAlertDialog(getString(R.string.alert_invitation_sent_via_sms));
				confirmationDialog.dismiss();
			}
		});

		Button buttonCancel = (Button) confirmationDialog.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling only closes the confirmation and leaves the rate prompt open.
				confirmationDialog.cancel();
			}
		});

	}

	private void showAlertDialog(String message) {

        AlertDialog.Builder builder;
        // The Builder constructor that takes a theme exists only from API 11, so older devices
        // fall back to the default theme.
        if (Build.VERSION.SDK_INT > 10) {
            builder = new AlertDialog.Builder(this, R.style.BaseTheme_Dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }

		builder.setMessage(message);
		builder.setNeutralButton(android.R.string.ok, null);
		AppLogger.log("Showing alert dialog: " + message);
        AlertDialog alertDialog = builder.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();

			}
		});
		alertDialog.show();

	}

	@Override
	public void finish() {
		super.finish();
		// Passing 0, 0 removes the exit animation; doing it here covers every close path,
		// including the timer, the receiver and the alert.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
        // Unregister first so no broadcast reaches a destroyed activity, then stop the pending
        // timer task.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
		if (closeTimer != null) {
			closeTimer.cancel();
		}
		super.onDestroy();
	}

	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				// Intents with no extras, or with none of these five keys, are ignored and the
				// prompt stays open.
				if (bundle != null) {
					if (bundle.containsKey("startcall")) {
						finish();
					} else if (bundle.containsKey("startvideocall")) {
						finish();
					} else if (bundle.containsKey("startpaidcall")) {
						finish();
					} else if (bundle.containsKey("callivr")) {
						finish();
					} else if (bundle.containsKey("Close_call_dailogs")) {
						finish();
					}
				}
			} catch (Exception e) {
				AppLogger.logException(e);
			}

		}
	};
}
