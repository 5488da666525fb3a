package com.google.android.gms.common.api;

/** Stand-in for the Google Drive Android API (shut down, not served), a small working replacement: see DriveId. */
public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
