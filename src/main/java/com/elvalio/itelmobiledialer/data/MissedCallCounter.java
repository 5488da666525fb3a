/*
 * Keeps a missed-call count in AppPreferences under one key and announces it inside the app
 * through a local broadcast. Both init here and AppPreferences.init must run first, or the
 * broadcast manager and prefs are null.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class MissedCallCounter {
    private static LocalBroadcastManager broadcastManager;

    public static void init(final Context context) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Reads the count, adds one and writes it back, so a count that was never set becomes 1.
     */
    public static void incrementMissedCallCount() {
        AppPreferences.putInt("KEY_MISSED_CALL_COUNT",
                AppPreferences.getInt("KEY_MISSED_CALL_COUNT") + 1);
    }

    public static void broadcastMissedCallCount() {
        // This action is shared with UnseenImsCounter. Receivers tell the two apart by the extra
        // key.
        final Intent missedCallCountIntent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        missedCallCountIntent.putExtra("TYPE_MISSED_CALL_COUNT_SIGNAL", MissedCallCounter
                .getMissedCallCount());
        broadcastManager.sendBroadcast(missedCallCountIntent);
    }

    public static void resetMissedCallCount() {
        AppPreferences.putInt("KEY_MISSED_CALL_COUNT", 0);
    }

    public static int getMissedCallCount() {
        return AppPreferences.getInt("KEY_MISSED_CALL_COUNT");
    }
}
