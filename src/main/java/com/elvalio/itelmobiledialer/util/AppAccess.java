package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own. DialerApplication
 * sets it at start.
 */
public final class AppAccess {
    private static final AppAccess instance = new AppAccess();
    private Context context;

    public static void init(Context context) {
        instance.context = context.getApplicationContext();
    }

    public static AppAccess getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
