package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends an unseen-IMS signal on the same local broadcast action as the missed-call count. init
 * must run first.
 */
public final class UnseenImsCounter {
    private static LocalBroadcastManager broadcastManager;

    public static void init(final Context context) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public static void broadcastUnseenImsCount() {
        Intent unseenImsCountIntent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        // Carries only a true flag and no count.
        unseenImsCountIntent.putExtra("TYPE_UNSEEN_IMS_COUNT_SIGNAL", true);
        broadcastManager.sendBroadcast(unseenImsCountIntent);
    }
}
