package com.elvalio.itelmobiledialer.customview;

import android.view.View;

import com.airtel.airteltalk.R;

/** Shows the progress view (R.id.progressBar) of a screen's root view while a request runs. */
public final class LoadingOverlay {
    private final View progress;

    public LoadingOverlay(View root) {
        progress = root.findViewById(R.id.progressBar);
    }

    public void show() {
        progress.setVisibility(View.VISIBLE);
    }

    public void hide() {
        progress.setVisibility(View.GONE);
    }
}
