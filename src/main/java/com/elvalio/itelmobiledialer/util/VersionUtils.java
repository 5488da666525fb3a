/*
 * Answers, from the running device's API level, whether a platform feature exists.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Build;

public final class VersionUtils {

    /** DatePicker.setMaxDate exists from Honeycomb on. */
    public static boolean supportsMaxDate() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
