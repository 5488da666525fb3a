package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Places a call: through the phone's cellular dialer, or as an app call by the dialer service.
 */
public final class CallUtil {

    private CallUtil() {
    }

    public static void placeCall(Context context, String number, boolean cellular) {
        if (cellular) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            IntentUtil.sendStartCall(context, number);
        }
    }

    /** The dialpad's call: through the dialer service, charged to the balance when paid. */
    public static void makeCall(Context context, String number, boolean paid) {
        if (paid) {
            IntentUtil.sendPaidCall(context, number);
        } else {
            IntentUtil.sendStartCall(context, number);
        }
    }
}
