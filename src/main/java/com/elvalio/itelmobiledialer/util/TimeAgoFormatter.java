package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * How long ago a time was, from another time, e.g. "5 minutes ago".
 */
public final class TimeAgoFormatter {
    private final Date now;
    private final Date then;

    public TimeAgoFormatter(Date now, Date then, Context context) {
        this.now = now;
        this.then = then;
    }

    public String format() {
        return DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
