package com.elvalio.itelmobiledialer.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dates and times of the call log, in the phone's locale.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    public static String formatTime(long time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
    }
}
