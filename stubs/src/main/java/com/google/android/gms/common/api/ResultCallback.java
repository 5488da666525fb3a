package com.google.android.gms.common.api;

/** Stand-in for the Google Drive Android API (shut down, not served), a small working replacement: see DriveId. */
public interface ResultCallback<R> {

    void onResult(R result);
}
