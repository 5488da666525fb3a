/*
 * Indeterminate from construction, so it animates without any progress value being set.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinner shown while something loads.
 */
public class ProgressView extends ProgressBar {

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
