package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dialpad's number field: the keys type into it at the cursor, and the soft keyboard stays
 * hidden.
 */
public class NumberView extends EditText {

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }

    /** Puts text in place of the selection, or at the cursor. */
    public void insertText(String text) {
        int start = Math.max(getSelectionStart(), 0);
        int end = Math.max(getSelectionEnd(), 0);
        getText().replace(Math.min(start, end), Math.max(start, end), text);
    }

    public void deleteSelection() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        getText().delete(Math.min(start, end), Math.max(start, end));
    }

    /** Deletes the character before the cursor. */
    public void deleteCharacter() {
        int cursor = getSelectionStart();
        if (cursor > 0) {
            getText().delete(cursor - 1, cursor);
        }
    }
}
