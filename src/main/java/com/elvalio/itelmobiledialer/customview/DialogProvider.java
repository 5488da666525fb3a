/*
 * createBuilder returns a DialogBuilder whose setters only store values, with GREEN and cancelable
 * as defaults. build turns them into a new AlertDialog on each call. The title is coloured by a
 * span over its whole length, red for ERROR and green for any other type. When a click listener is
 * set, it is attached to the OK button at show time and replaces the button's own handling.
 */
package com.elvalio.itelmobiledialer.customview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

/**
 * The app's message dialog: a title coloured by its type, a message and one OK button. The
 * button's listener decides whether the dialog closes; without one, OK closes it.
 */
public final class DialogProvider {

    public enum DialogType {
        ERROR, GREEN
    }

    public static DialogBuilder createBuilder(Context context) {
        return new DialogBuilder(context);
    }

    public static final class DialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private DialogType type = DialogType.GREEN;
        private boolean cancelable = true;
        private View.OnClickListener listener;

        DialogBuilder(Context context) {
            this.context = context;
        }

        public void setTitle(CharSequence title) {
            this.title = title;
        }

        public void setMessage(CharSequence message) {
            this.message = message;
        }

        public void setType(DialogType type) {
            this.type = type;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setOnClickListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        public Dialog build() {
            // Without a title, null is passed and the dialog shows no title.
            SpannableString coloredTitle = null;
            if (title != null) {
                coloredTitle = new SpannableString(title);
                coloredTitle.setSpan(new ForegroundColorSpan(type == DialogType.ERROR ? Color.rgb(200, 0, 0) : Color.rgb(0, 140, 60)), 0, title.length(), 0);
            }
            // A null button listener still closes the dialog on click; that is the behaviour when
            // no listener was set.
            final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(coloredTitle).setMessage(message)
                    .setCancelable(cancelable).setPositiveButton(android.R.string.ok, null).create();
            if (listener != null) {
                // The OK button exists only once the dialog is shown, so the listener is attached
                // from onShow. Setting the button's OnClickListener directly replaces the
                // dismissing handler, so the dialog stays open unless the listener dismisses it.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener);
                    }
                });
            }
            return dialog;
        }
    }
}
