package com.elvalio.itelmobiledialer.customview;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A dialog with a spinning progress view, which the user can't dismiss, for a running request. */
public final class LoadingDialog {

    public static Dialog create(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        return dialog;
    }

    public static Dialog show(Context context) {
        Dialog dialog = create(context);
        dialog.show();
        return dialog;
    }
}
