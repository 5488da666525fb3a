package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * Number, password and account helpers shared by the screens and the API clients.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * The folder where the app keeps the signed-in account's files.
     */
    public static String getAccountDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
