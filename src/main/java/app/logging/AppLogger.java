/*
 * Static wrappers around android.util.Log that write every message under the one tag held in TAG.
 * Many methods differ only in name. verbose and trace write at verbose priority. debug, d,
 * log(String), logDebug, logMessage and logValue write at debug. info and logInfo write at info,
 * and warn writes at warning. The error, e, logError, exception and logException families, and
 * log(Throwable), write at error priority.
 */
package app.logging;

import android.util.Log;

/**
 * The app's one logger: static calls over android.util.Log under a single tag.
 */
public final class AppLogger {
    private static final String TAG = "Dialer";

    private AppLogger() {
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void trace(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logMessage(String message) {
        Log.d(TAG, message);
    }

    public static void logValue(Object value) {
        Log.d(TAG, String.valueOf(value));
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * The message is formatted with String.format before being passed on. A call with only a
     * message string binds to the one-argument overload, so a lone '%' in plain text is never
     * parsed. A format that does not match its arguments throws IllegalFormatException here.
     */
    public static void verbose(String format, Object... args) {
        verbose(String.format(format, args));
    }

    public static void info(String format, Object... args) {
        info(String.format(format, args));
    }

    public static void error(String format, Object... args) {
        error(String.format(format, args));
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    /**
     * The Throwable overloads use String.valueOf(throwable) as the message, so the line shows the
     * exception's class and text. A null throwable logs "null". The stack trace goes in the third
     * argument.
     */
    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void logError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void exception(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    /**
     * Here the caller's message replaces the throwable's text, and the throwable still supplies
     * the stack trace.
     */
    public static void logError(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }

    public static void logWithException(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }

    public static void logExceptionWithMessage(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }
}
