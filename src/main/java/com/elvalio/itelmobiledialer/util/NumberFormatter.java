package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.io.IOException;
import com.elvalio.itelmobiledialer.data.UserSession;

/**
 * Number, password and account helpers shared by the screens and the API clients.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    private static final java.util.Random random = new java.util.Random();

    /** A random int, for ports, ids and padding. */
    public static int nextRandom() {
        return random.nextInt();
    }

    /** The first length bytes of data as hex, for the signalling logs. */
    public static String bytesToString(byte[] data, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length && i < data.length; i++) {
            hex.append(String.format("%02x ", data[i]));
        }
        return hex.toString();
    }

    /** The password proof sent to the servers: md5 hex of nonce, user and password. */
    public static String encodePassword(String nonce, String user, String password) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5")
                    .digest((nonce + user + password).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The folder where the app keeps the signed-in account's files.
     */
    public static String getAccountDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The digits of a number that number matching compares: all of them, or the last
     * digitPrecision when it is above 0.
     */
    public static String format(String number, int digitPrecision) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        if (digitPrecision > 0 && digits.length() > digitPrecision) {
            return digits.substring(digits.length() - digitPrecision);
        }
        return digits;
    }

    /**
     * The number in international digits: "00" is dropped, and a trunk "0" becomes the country code
     * when one is given.
     */
    public static String normalize(String number, int countryCode) {
        String digits = format(number, 0);
        if (number != null && number.trim().startsWith("+")) {
            return digits;
        }
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        if (digits.startsWith("0") && countryCode > 0) {
            return countryCode + digits.substring(1);
        }
        return digits;
    }

    public static String formatNumber(String number, int countryCode) {
        return normalize(number, countryCode);
    }

    /**
     * The number as the app dials it: digits only.
     */
    public static String toDialNumber(String number) {
        return format(number, 0);
    }

    /**
     * A stored number as a list shows it, "+" and spaced when it reads as international.
     */
    public static String formatForDisplay(String number) {
        if (number == null) {
            return "";
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse("+" + format(number, 0), null), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            return number;
        }
    }

    /**
     * Seconds as m:ss, or h:mm:ss from an hour.
     */
    public static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The phone-book name of a number, or null when no contact has it. */
    public static String getContactName(String number) {
        return ContactHelper.getContactName(com.elvalio.itelmobiledialer.data.AppPreferences.getContext(), number);
    }

    public static String normalizeNumber(String number) {
        return normalize(number, 0);
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("\\d+");
    }

    /** A new, empty JPEG file in the pictures folder, for a photo or a cropped picture. */
    public static File createImageFile() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return File.createTempFile("JPEG_" + System.currentTimeMillis() + "_", ".jpg", dir);
    }

    /** An analytics event with its parameters. */
    public static void trackEvent(Context context, String name, EventParam... params) {
        Bundle bundle = new Bundle();
        for (EventParam param : params) {
            bundle.putString(param.name, param.value);
        }
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
    }

    /**
     * The calling code that the number carries when read in international form, as digits; the
     * user's own when it carries none.
     */
    public static String getCountryCode(String number) {
        try {
            return String.valueOf(PhoneNumberUtil.getInstance().parse("+" + number.replaceAll("\\D", ""), null).getCountryCode());
        } catch (Exception e) {
            return String.valueOf(UserSession.getCountryCode());
        }
    }
}
