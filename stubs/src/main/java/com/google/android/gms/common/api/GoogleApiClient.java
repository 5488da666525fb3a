package com.google.android.gms.common.api;

/** Stand-in for the Google Drive Android API (shut down, not served): the service is gone, so no file comes back. */
public abstract class GoogleApiClient {
}
