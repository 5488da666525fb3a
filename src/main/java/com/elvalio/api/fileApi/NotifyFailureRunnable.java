/*
 * Ends a request by calling finish on the result callback of the given RequestCallback, run when
 * posted to a Handler.
 */
package com.elvalio.api.fileApi;

final class NotifyFailureRunnable implements Runnable {
    final RequestCallback requestCallback;
    final String usernameText;

    NotifyFailureRunnable(RequestCallback requestCallback, String usernameText) {
        this.requestCallback = requestCallback;
        this.usernameText = usernameText;
    }

    @Override
    public final void run() {
        this.requestCallback.callback.finish();
    }
}
