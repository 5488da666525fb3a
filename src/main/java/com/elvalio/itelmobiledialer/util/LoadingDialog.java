package com.elvalio.itelmobiledialer.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner with a message, shown while a background request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setIndeterminate(true);
    }
}
