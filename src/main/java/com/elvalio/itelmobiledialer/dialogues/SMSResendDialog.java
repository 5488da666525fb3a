/*
 * Dialog-styled activity that asks whether to resend a message identified by the "request_id"
 * extra. The id and the text come from the launching intent in onCreate and again in onNewIntent
 * when the activity is reused, and the dialog closes if either is missing. On resend with a
 * network connection, it looks up the stored record by request id, broadcasts a compose-SMS
 * intent, clears the notification and finishes. Without a network it shows an alert and stays
 * open.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.databaseentry.SubscribedPackage;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import app.logging.AppLogger;

public class SMSResendDialog extends Activity {
	
	private Button okButton;
	/**
	 * Replaced by each incoming intent and read at click time, so after onNewIntent a resend uses
	 * the newest id.
	 */
	private String requestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_confirmation_dialog);

		requestId = getIntent().getStringExtra("request_id");

		// A null or empty id closes the dialog.
		if (requestId == null || requestId.equals("")) {
			finish();
		}

		String confirmationMessage = getIntent().getStringExtra("message");

		// The message is required; without it the dialog closes.
		if (confirmationMessage != null){
			((TextView) findViewById(R.id.confirmation_message)).setText(confirmationMessage);
		} else {
			finish();
		}

		okButton = (Button) findViewById(R.id.buttonOK);
		// Reuses the generic confirmation layout and relabels OK as resend.
		okButton.setText(getString(R.string.resend));
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (NumberFormatter.isNetworkAvailable(SMSResendDialog.this)) {
					// The record is looked up at click time using the current request id.
					SubscribedPackage subscribedPackage = DialerDatabase.getInstance(SMSResendDialog.this).getMessageByCallerId(requestId);
					// The record's packageId is sent as the recipient and its packageName as the
					// SMS text.
					sendComposeSms(subscribedPackage.packageId, subscribedPackage.packageName);
					NotificationHelper.getInstance(SMSResendDialog.this).clearNotification();
					finish();
				} else {
					// With no network, only an alert is shown and the dialog stays open so the
					// user can retry.
					showAlertDialog(getString(R.string.error_no_data_connection));
				}
				
			}
		});

		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The notification is cleared as soon as the dialog opens, and again after a resend.
		NotificationHelper.getInstance(SMSResendDialog.this).clearNotification();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A null intent leaves the current id and message unchanged.
		if (intent == null) {
			return;
		}

		requestId = intent.getStringExtra("request_id");

		if (requestId == null || requestId.equals("")) {
			finish();
		}

		String confirmationMessage = intent.getStringExtra("message");

		if (confirmationMessage != null){
			((TextView) findViewById(R.id.confirmation_message)).setText(confirmationMessage);
		} else {
			finish();
		}
	}

	private void sendComposeSms(String number, String sms){
		Intent intent_sms = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent_sms.putExtra("sendsms","");
		intent_sms.putExtra("to1", new String[]{number});
		intent_sms.putExtra("compose", sms);
		// Unlike the rate prompt's version, this broadcast also carries the request id under
		// "callerid".
		intent_sms.putExtra("callerid", requestId);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_sms);
	}

	private void showAlertDialog(String message){

		// Without a dismiss listener, closing this alert leaves the resend dialog showing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton(android.R.string.ok, null);
		AppLogger.log("Showing alert dialog: " + message);
        AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}
	
}
