/*
 * Wraps the shared confirmation layout in a Dialog and exposes setters for its message, both
 * button labels and both click handlers. The layout is set in the constructor, so every setter's
 * lookup works from creation on.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.airtel.airteltalk.R;

/**
 * Yes/no question on the shared confirmation layout, under the dialog's own title. The caller
 * sets the texts and the buttons' work.
 */
public class ConfirmationDialog extends Dialog {

    public ConfirmationDialog(Context context) {
        super(context);
        setContentView(R.layout.layout_confirmation_dialog);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.confirmation_message)).setText(message);
    }

    public void setPositiveButtonText(String text) {
        ((Button) findViewById(R.id.buttonOK)).setText(text);
    }

    public void setNegativeButtonText(String text) {
        ((Button) findViewById(R.id.buttonCancel)).setText(text);
    }

    /**
     * The buttons have no handler of their own, so a tap does nothing until one is set, and
     * closing the dialog is up to the listener.
     */
    public void setPositiveListener(View.OnClickListener listener) {
        findViewById(R.id.buttonOK).setOnClickListener(listener);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        findViewById(R.id.buttonCancel).setOnClickListener(listener);
    }
}
