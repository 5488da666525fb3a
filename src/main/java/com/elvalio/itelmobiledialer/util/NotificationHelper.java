/*
 * Posts the app's notifications through one lazily created singleton bound to the application
 * context. Every message notification uses id 1, so each call replaces the last one with a new
 * inbox list. Sign-up notices share id 2 in the same way. Both kinds go to the one "messages"
 * channel, created when the helper is first built on Android 8 and later.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.airtel.airteltalk.R;

import java.util.ArrayList;

/**
 * The app's status bar notifications: received messages (one notification listing the recent
 * ones) and contacts who signed up.
 */
public final class NotificationHelper {
    private static final String CHANNEL_ID = "messages";
    private static final int MESSAGE_NOTIFICATION_ID = 1;
    private static final int SIGNUP_NOTIFICATION_ID = 2;
    private static NotificationHelper instance;
    private final Context context;
    private final NotificationManager manager;

    private NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the singleton does not hold an activity in
            // memory.
            instance = new NotificationHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** The messages from name, newest last; the last one is the notification's text. */
    public void showNotification(String name, ArrayList<String> messages, String number) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String message : messages) {
            style.addLine(message);
        }
        // messages must not be empty: the last entry becomes the collapsed text, so an empty list
        // throws IndexOutOfBoundsException.
        manager.notify(MESSAGE_NOTIFICATION_ID, builder(name, messages.get(messages.size() - 1)).setStyle(style).build());
    }

    public void showNotification(String from, String text) {
        manager.notify(SIGNUP_NOTIFICATION_ID, builder(from, text).build());
    }

    public void clearNotification() {
        // cancelAll removes both the message notification and the sign-up notification.
        manager.cancelAll();
    }

    private NotificationCompat.Builder builder(String title, String text) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
    }
}
