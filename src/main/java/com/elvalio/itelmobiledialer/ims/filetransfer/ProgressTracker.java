/*
 * Keeps the latest progress text per transfer id in shared static maps and copies it onto any
 * TextView or ProgressBar registered for that id. A view attached later picks up the stored value.
 */
package com.elvalio.itelmobiledialer.ims.filetransfer;

import android.widget.ProgressBar;
import android.widget.TextView;

import app.logging.AppLogger;

import java.util.HashMap;

public final class ProgressTracker {
    public static HashMap<String, String> percentages = new HashMap<>();
    public static HashMap<String, TextView> views = new HashMap<>();
    public static HashMap<String, ProgressBar> progressBars = new HashMap<>();

    /**
     * Replaces any earlier view for callerId, then shows the stored text, or 0% if nothing has
     * been reported yet.
     */
    public static void attachView(TextView view, String callerId) {
        views.remove(callerId);
        views.put(callerId, view);
        if (percentages.containsKey(callerId)) {
            view.setText(percentages.get(callerId));
            AppLogger.info("callerID" + callerId + " perc: " + percentages.get(callerId) + "  " + view.hashCode());
        } else {
            view.setText("0%");
        }
    }

    public static void updatePercent(String callerId, String percent) {
        percentages.put(callerId, percent);
        TextView textView = views.get(callerId);
        if (textView != null) {
            textView.setText(percent);
        }
        ProgressBar pgb = progressBars.get(callerId);
        // The bar gets the number with % removed, so "42%" sets progress 42.
        if (pgb != null)
            pgb.setProgress(Integer.parseInt(percent.replaceAll("%", "").trim()));
    }
}
