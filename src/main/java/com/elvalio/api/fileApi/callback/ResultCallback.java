package com.elvalio.api.fileApi.callback;

/**
 * Outcome of a FileApiClient request: abort() when the server answers status 0 or 118, finish()
 * on every failure.
 */
public interface ResultCallback {

    void finish();

    void abort();
}
