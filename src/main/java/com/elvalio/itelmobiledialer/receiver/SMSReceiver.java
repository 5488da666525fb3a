/*
 * Saves each incoming SMS broadcast to DialerDatabase and marks it unread unless it comes from the
 * configured IMS number. The PDUs of one broadcast become SmsMessage objects that are saved
 * together with one unread flag. Any exception, including one from a null action, is logged and
 * nothing is saved.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.ims.ImsSettings;

import app.logging.AppLogger;

public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Context appContext = context.getApplicationContext();
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

            DialerDatabase databaseInstance = DialerDatabase.getInstance(context);

            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                Object[] pdus = (Object[]) bundle.get("pdus");
                // A long message can arrive as several PDUs; the sender is read from the first one
                // and applies to all of them.
                SmsMessage messages[] = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                final String originatingAddress = messages[0].getDisplayOriginatingAddress();
                // The flag is read (0) only when IMS is enabled and the sender, with "+" removed,
                // equals ImsSettings.number ignoring case.
                final boolean unread = !ImsSettings.enabled || originatingAddress == null || !originatingAddress.replaceAll("[+]", "").equalsIgnoreCase(ImsSettings.number);

                databaseInstance.saveIncomingSms(messages, unread ? 1 : 0);
            }
        }catch (Exception ex){
            AppLogger.logException(ex);
        }
    }
}
