/*
 * Static wrappers turn any object into text with String.valueOf, so a null message logs as "null",
 * then pass the text to AppLogger at the named level. log and debug both write at debug level.
 */
package com.elvalio.itelmobiledialer.util;

import app.logging.AppLogger;

/**
 * Short debug traces of the screens, written through the app's logger.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void log(Object message) {
        AppLogger.debug(String.valueOf(message));
    }

    public static void debug(Object message) {
        AppLogger.debug(String.valueOf(message));
    }

    public static void info(Object message) {
        AppLogger.info(String.valueOf(message));
    }

    public static void error(Object message) {
        AppLogger.error(String.valueOf(message));
    }
}
