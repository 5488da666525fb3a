/*
 * Offers two choices for a number passed as an extra: call it through CallUtil, or invite it by
 * SMS. The invite path first shows an in-activity confirmation about SMS charges. Confirming
 * broadcasts a compose request on the dialer GUI action and then shows an alert, and when that
 * alert is dismissed or cancelled the activity finishes. Without a number, the activity finishes
 * before any view is wired.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.util.CallUtil;

import app.logging.AppLogger;

public class CallOrInviteDialog extends Activity {

    private String number;
    Dialog confirmDialog;

    private Button okButton;
    private Button cancelButton;
    private static int maxSmsLength = 160;
    private static short smsPort = 8901;
    private static String SMS_SENT_ACTION = "sms_sent";
    private static String SMS_DELIVERED_ACTION = "sms_delivered";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_confirmation_dialog);

        number = getIntent().getStringExtra("number");
        if (number == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.confirmation_message))
                .setText(getString(R.string.message_call_or_invite_dialog));

        okButton = (Button) findViewById(R.id.buttonOK);
        // The confirmation layout's OK button is relabelled to become the call choice, and its
        // cancel button becomes the invite choice.
        okButton.setText(getString(R.string.app_out));

        okButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                CallUtil.placeCall(CallOrInviteDialog.this, number, true);
                // The activity ends right after the call is placed, so it does not stay behind the
                // call screen.
                CallOrInviteDialog.this.finish();
            }
        });

        cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setText(R.string.title_invite);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Invite does not finish the activity. It stays open until the user cancels the
                // charge confirmation's flow or closes the alert that follows it.
                showSmsChargeAlert(number);
            }
        });
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// A null intent leaves the dialog as it is.
		if(intent == null){
			return;
		}
		
		number = getIntent().getStringExtra("number");
		if(number != null){
			finish();
		}
	}

    /**
     * Does not send the SMS itself. It broadcasts locally with a "sendsms" key, a one-element
     * recipient array under "to1" and the body under "compose", for whichever receiver listens on
     * that action.
     */
    private void sendComposeIntent(String number, String body) {

    	LocalBroadcastManager.getInstance(this)
    	.sendBroadcast(
    			new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
    			.putExtra("sendsms", "")
    			.putExtra("to1", new String[]{number})
    			.putExtra("compose", body));

    }

	public final void showSmsChargeAlert(final String number) {
		confirmDialog = new Dialog(CallOrInviteDialog.this);
		confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirmDialog.setContentView(R.layout.layout_confirmation_dialog);
		confirmDialog.show();
		// Made non-cancelable after show, so the back key cannot dismiss it and only its two
		// buttons can close it.
		confirmDialog.setCancelable(false);
		((TextView) confirmDialog.findViewById(R.id.confirmation_message))
				.setText(getString(R.string.message_sms_charge_alert));

		((Button) confirmDialog.findViewById(R.id.buttonOK))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						sendComposeIntent(number, getString(R.string.sms_body));

						// The alert opens before the confirmation is dismissed. Its own dismiss
						// and cancel listeners are what finally end the activity.
						showAlert(getString(R.string.alert_invitation_sent_via_sms));
						confirmDialog.dismiss();
					}
				});
		((Button) confirmDialog.findViewById(R.id.buttonCancel))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancelling only closes the confirmation, which returns the user to the
						// call-or-invite choice.
						confirmDialog.cancel();
					}
				});
	}
    
    private void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A null click listener makes OK simply dismiss the alert, and that dismissal runs the
		// listener below to finish the activity.
		builder.setMessage(message).setNeutralButton(android.R.string.ok, null);

		AppLogger.logInfo("Showing alert dialog: " + message);

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public final void onDismiss(DialogInterface dialog) {
				CallOrInviteDialog.this.finish();
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog) {
				CallOrInviteDialog.this.finish();
			}
		});
		
		dialog.show();
	}
}
