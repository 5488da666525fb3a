/*
 * Keeps one static handle on the app's private preferences file and exposes typed get and put
 * helpers over it. It also keeps the context passed to init so that other code can reach it
 * through getContext. Each put writes through apply(), which updates memory at once and saves to
 * disk in the background. Until init has run, prefs is null and every put or get throws a
 * NullPointerException.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.util.NumberFormatter;

public final class AppPreferences {
    private static SharedPreferences prefs;
    private static Context context;

    /**
     * Must run before any other method. The context is held statically for getAccountDirectory.
     */
    public static void init(final Context context) {
        AppPreferences.context = context;
        prefs = AppPreferences.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    public static Context getContext() {
        return context;
    }

    public static void putString(final String key, final String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void putBoolean(final String key, final boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putInt(final String key, final int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void putFloat(final String key, final float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    /**
     * An absent key reads as false.
     */
    public static boolean getBoolean(final String key) {
        return prefs.getBoolean(key, false);
    }

    public static String getString(final String key, final String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * An absent key reads as 0, so counters stored here start from zero with no setup.
     */
    public static int getInt(final String key) {
        return prefs.getInt(key, 0);
    }

    public static float getFloat(final String key, final float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    /**
     * Passes on the context stored by init, so this returns nothing useful before init has run.
     */
    public static String getAccountDirectory() {
        return NumberFormatter.getAccountDirectory(context);
    }
}
