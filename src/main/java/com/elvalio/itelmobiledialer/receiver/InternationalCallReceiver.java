/*
 * Intercepts outgoing calls that look international and hands them to the app's own dialer.
 * onReceive first requires isInterceptEnabled, then normalizes the dialed digits with
 * normalizeNumber and lets calls to the user's own country code go through. A number that starts
 * with "+" or "00", or that passes isValidNumber, is taken from the system dialer while
 * DialerService.outgoingCallAllowed is true, and InternationalCallInterceptDialog opens with its
 * digits. Any exception is logged and the call is left alone.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialogues.InternationalCallInterceptDialog;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import app.logging.AppLogger;

public class InternationalCallReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            Context appContext = context.getApplicationContext();
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

            if (isInterceptEnabled(sharedPreferences)) {

                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                String regionCode = NumberFormatter.getCountryCode(phoneNumber);
                String callerCountryCode = sharedPreferences.getString("user_country_code", "");
                // Only digits are kept before normalizing. With user_country_code "44", "07123
                // 456789" becomes "447123456789", starts with "44" and is left alone. "+1 555
                // 0100" becomes "15550100" and goes on to the checks below.
                String numberToCall = normalizeNumber(sharedPreferences, phoneNumber.replaceAll("\\D", ""));
                if (numberToCall.startsWith(callerCountryCode)) {
                    return;
                }


                if (phoneNumber.startsWith("+") || phoneNumber.startsWith("00") || isValidNumber(phoneNumber.replaceAll("\\D", ""), regionCode)) {
                    if (DialerService.outgoingCallAllowed) {

                        // A leading "00" is dropped so the dialog gets the number without the
                        // international prefix; other non-digits are removed when the extra is
                        // built.
                        if (phoneNumber.startsWith("00")) {
                            phoneNumber = phoneNumber.substring(2);
                        }
                        // Null result data on the ordered outgoing-call broadcast keeps the system
                        // from placing the call.
                        setResultData(null);
                        Intent startIntent = new Intent(context, DialerService.class);
                        context.startService(startIntent);

                        Intent saveNumberIntent = new Intent(context, InternationalCallInterceptDialog.class);
                        saveNumberIntent.putExtra("number", phoneNumber.replaceAll("\\D", ""));
                        saveNumberIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(saveNumberIntent);
                        // Clearing the flag means later broadcasts are not intercepted until it is
                        // set to true again.
                        DialerService.outgoingCallAllowed = false;
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    private static String normalizeNumber(SharedPreferences sharedPreferences, String numberToCall) {
        AppLogger.logInfo("Number to call: " + numberToCall);

        // "00" and "011" are tested before the bare "0" check, which would otherwise catch them
        // and prepend the country code.
        if (numberToCall.startsWith("00")) {
            AppLogger.logInfo("Number to call starts with: 00");
            numberToCall = numberToCall.substring(2);
        } else if (numberToCall.startsWith("011")) {
            AppLogger.logInfo("Number to call starts with: 011");
            numberToCall = numberToCall.substring(3);
        } else if (numberToCall.startsWith("0")) {
            AppLogger.logInfo("Number to call starts with: 0 appending country code: " + sharedPreferences.getString("user_country_code", ""));
            numberToCall = sharedPreferences.getString("user_country_code", "") + numberToCall.substring(1);
        }
        return numberToCall;

    }

    private static boolean isValidNumber(String phoneNumberPar, String regionCode) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // The only caller passes digits, so this branch is the one taken, and the "+" makes
            // the parser read the number's own country code. If the region code is not numeric or
            // parsing fails, the result is false.
            if (!phoneNumberPar.startsWith("+")) {
                phoneNumber = phoneUtil.parse("+" + phoneNumberPar, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(regionCode.replaceAll("\\D", ""))));
            } else {
                phoneNumber = phoneUtil.parse(phoneNumberPar, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(regionCode.replaceAll("\\D", ""))));
            }
        } catch (Exception e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            return false;
        }

        return phoneUtil.isValidNumber(phoneNumber);

    }

    private static boolean isInterceptEnabled(SharedPreferences sharedPreferences) {
        String username = UserSession.getUsername();
        String secretKey = UserSession.getSecretKey();

        boolean interceptionPermitted = sharedPreferences.getBoolean("integratewithdialer", false);

        return username.length() != 0 && secretKey.length() != 0 && interceptionPermitted;
    }

}
