package com.elvalio.itelmobiledialer.profile.subscription;

// Receives the result codes of PackageSubscriber's requests, with a message where one is sent.
public interface ResponseCallback {

    void onResult(int code);

    void onError(int code, String message);
}
