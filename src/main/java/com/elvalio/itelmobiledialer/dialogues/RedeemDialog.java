package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.airtel.airteltalk.R;

/**
 * Asks for a voucher code. The caller checks the code and sets the buttons' work.
 */
public class RedeemDialog extends Dialog {

    public final EditText codeField;

    public RedeemDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_redeem_dialog);
        codeField = (EditText) findViewById(R.id.redeem_code);
    }

    public void reset() {
        codeField.setText("");
    }

    /** Puts an earlier code back in the field, so a failed redeem can be sent again. */
    public void setMessage(String message) {
        codeField.setText(message);
    }

    public void setPositiveListener(View.OnClickListener listener) {
        findViewById(R.id.buttonOK).setOnClickListener(listener);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        findViewById(R.id.buttonCancel).setOnClickListener(listener);
    }
}
