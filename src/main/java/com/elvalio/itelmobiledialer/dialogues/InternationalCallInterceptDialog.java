package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * Offers the international call that InternationalCallReceiver took from the phone's dialer
 * ("number" extra, digits only) through the app. Calling hands it to the dialer service and lets
 * the next international call be offered again; cancelling leaves it to the phone, so a redial
 * goes out natively.
 */
public class InternationalCallInterceptDialog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String number = getIntent().getStringExtra("number");
		if (number == null) {
			finish();
			return;
		}

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.message_international_call_intercept, "+" + number))
				.setPositiveButton(R.string.call_through_app, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						IntentUtil.sendStartCall(InternationalCallInterceptDialog.this, number);
						DialerService.outgoingCallAllowed = true;
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public final void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}
}
