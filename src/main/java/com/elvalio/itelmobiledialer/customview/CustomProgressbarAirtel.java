package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The spinning progress view of the profile screens, shown and hidden by LoadingOverlay. */
public class CustomProgressbarAirtel extends ProgressBar {

    public CustomProgressbarAirtel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
