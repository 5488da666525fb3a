package com.elvalio.itelmobiledialer.data;

import android.app.Activity;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.TimeAgoFormatter;

import java.util.Date;
import java.util.TimeZone;

import app.logging.AppLogger;

/**
 * Answers presence questions for a phone number. isOnline reads the live status map held by
 * SIPProvider, and getLastOnlineText reads the stored last-seen time from the local database and
 * turns it into relative text.
 */
public final class LastOnlineHelper {

    public static boolean isOnline(final String actualNumber) {
        // A number counts as online when it has any status entry other than 4. A number missing
        // from the map is offline.
        return SIPProvider.subscriberStatus.containsKey(actualNumber)
                && SIPProvider.subscriberStatus.get(actualNumber).intValue() != 4;
    }


    public static String getLastOnlineText(final Activity activity, final String actualNumber) {
        Cursor cursor = DialerDatabase.getInstance(activity).getSubscribersIn(new String[]{actualNumber});
        try {
            // Only the first matching row is read.
            if (cursor != null && cursor.moveToFirst()) {
                long lastOnlineTime = cursor.getLong(cursor.getColumnIndex("last_online_time"));

                AppLogger.info("Number: " + actualNumber + " LastOnline: " + lastOnlineTime + " TimeZone Offset: " +
                        TimeZone.getDefault().getOffset(System.currentTimeMillis()));

                // A time of zero or less means no last-seen time is known, so the method falls
                // through to null, as it does when there is no cursor or no row.
                if (lastOnlineTime > 0) {
                    return new TimeAgoFormatter(new Date(System.currentTimeMillis()),
                            new Date(lastOnlineTime), activity).format();
                }
            }
        } finally {
            // The finally block closes the cursor on every path, including the early return of the
            // formatted text.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }
}
