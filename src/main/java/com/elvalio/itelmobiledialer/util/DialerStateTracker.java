package com.elvalio.itelmobiledialer.util;

/**
 * Whether one of the app's screens is in front: the screens report their resume and pause, and
 * the user leaving with the home key.
 */
public final class DialerStateTracker {
    private static volatile boolean inFront = false;

    private DialerStateTracker() {
    }

    public static void onActivityResumed() {
        inFront = true;
    }

    public static void onActivityPaused() {
        inFront = false;
    }

    public static void onUserLeave() {
        inFront = false;
    }
}
