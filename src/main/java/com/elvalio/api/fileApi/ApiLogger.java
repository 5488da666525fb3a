package com.elvalio.api.fileApi;

import android.util.Log;

/**
 * Request logging of the file API, written only while FileApiManager.loggingEnabled is set.
 */
final class ApiLogger {

    static final class LogWriter {

        static void log(String message) {
            if (FileApiManager.loggingEnabled) {
                Log.i("FileApi", message);
            }
        }
    }
}
