package com.elvalio.api.fileApi;

/**
 * A failed upload or download, as handed to the callers' onError.
 */
public class FileApiError extends Exception {

    public FileApiError(String message) {
        super(message);
    }
}
