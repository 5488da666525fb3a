package com.elvalio.itelmobiledialer.util;

import android.content.Context;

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
}
