package com.elvalio.itelmobiledialer.dialogues;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner shown while a payment or recharge request runs. The last argument says whether back or
 * an outside tap may close it.
 */
public class ProcessingDialog extends ProgressDialog {

    public ProcessingDialog(Context context, String title, String message, boolean cancelable) {
        super(context);
        setTitle(title);
        setMessage(message);
        setIndeterminate(true);
        setCancelable(cancelable);
    }

    public void updateMessage(String message) {
        setMessage(message);
    }
}
