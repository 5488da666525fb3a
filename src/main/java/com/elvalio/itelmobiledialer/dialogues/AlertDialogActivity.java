/*
 * Shows the "message" extra of its launching intent as a plain alert with one OK button, and ends
 * the activity as soon as that alert goes away. If the extra is missing, it finishes at once and
 * shows nothing.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.logging.AppLogger;

public class AlertDialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String message = getIntent().getStringExtra("message");
		if(message == null){
			finish();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog,
							int which) {
						finish();
					}
				});
		AppLogger.logInfo("Showing alert dialog: " + message);

		AlertDialog dialog = builder.create();
		// Dismiss, cancel and the OK button all call finish, so the activity is closed by the
		// button or by the back key.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public final void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		
		dialog.show();
	}
}
