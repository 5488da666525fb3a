/*
 * Handles the server reply for one request sent by FileApiClient.send and decides whether the
 * request ends or is retried. The reply is parsed as JSON, and a numeric status is read from the
 * first of several known keys. Most outcomes are posted to the main looper and end in finish or
 * abort on the caller's ResultCallback. Four status codes resend the request with a new nonce and
 * an attempt count one higher. onNonceExpired fetches a nonce before resending.
 */
package com.elvalio.api.fileApi;

import android.os.Handler;
import android.os.Looper;

import com.elvalio.api.fileApi.callback.ResultCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class RequestCallback extends ResponseCallback {
    final FileApiClient client;
    final ResultCallback callback;
    /**
     * url is the path without baseUrl and is passed back to send. fullUrl is the prefixed address,
     * used only for fetching a nonce.
     */
    final String url;
    final HashMap fields;
    final FormDataType type;
    final HashMap params;
    final int attempt;
    final boolean strict;
    final String fullUrl;
    final String nonceToken;

    RequestCallback(FileApiClient client, ResultCallback callback, String url, HashMap fields, FormDataType type, HashMap params, int attempt, boolean strict, String fullUrl, String nonceToken) {
        this.client = client;
        this.callback = callback;
        this.url = url;
        this.fields = fields;
        this.type = type;
        this.params = params;
        this.attempt = attempt;
        this.strict = strict;
        this.fullUrl = fullUrl;
        this.nonceToken = nonceToken;
    }

    @Override
    public final void onSuccess(String resultString) {
        try {
            JSONObject jObject = new JSONObject(resultString);
            int status;
            // Keys are tried in this order and the first one present wins. A non-numeric value
            // makes getInt throw, which lands in the JSONException branch.
            if (jObject.has("status")) {
                status = jObject.getInt("status");
            } else if (jObject.has("Status")) {
                status = jObject.getInt("Status");
            } else if (jObject.has("errorCode")) {
                status = jObject.getInt("errorCode");
            } else if (jObject.has("statusCode")) {
                status = jObject.getInt("statusCode");
            } else if (jObject.has("status_code")) {
                status = jObject.getInt("status_code");
            } else if (jObject.has("result")) {
                status = jObject.getInt("result");
            } else {
                new Handler(Looper.getMainLooper()).post(() -> notifyFailureWithBody(this.callback, resultString));
                return;
            }

            // Status 0 or 118 leads to abort, 106, 108, 109 and 110 lead to a retry, and any other
            // value leads to finish.
            if (status != 0 && status != 118) {
                if (status != 106 && status != 108 && status != 109 && status != 110) {
                    new Handler(Looper.getMainLooper()).post(new NotifyFailureRunnable(this, resultString));
                } else {
                    // nonce problem: take the new nonce from the response and retry
                    try {
                        // This retry runs on the thread that delivered the reply, not on the main
                        // looper. A missing nonce key throws and falls back to fetching a nonce.
                        FileApiClient.nonce = (new JSONObject(resultString)).getString("nonce");
                        this.client.send(this.url, this.fields, this.type, this.params, this.callback, this.attempt + 1, this.strict);
                    } catch (Exception ex) {
                        this.onNonceExpired();
                    }
                }
            } else {
                new Handler(Looper.getMainLooper()).post(() -> notifyServerError(this.callback, resultString));
            }
        } catch (JSONException e) {
            // Non-strict requests abort on an unparsable body and finish on a null one. Strict
            // requests finish in either case.
            if (!strict) {
                if (resultString != null) {
                    new Handler(Looper.getMainLooper()).post(() -> notifyParseError(this.callback, resultString));
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> notifyEmpty(this.callback));
                }
            } else {
                new Handler(Looper.getMainLooper()).post(() -> notifyJsonError(this.callback, e));
            }
        }

    }

    @Override
    public final void onError(Exception exception) {
        new Handler(Looper.getMainLooper()).post(() -> notifyException(this.callback, exception));
    }

    @Override
    public final void onNonceExpired() {
        // Credentials are added only to a map that is non-null and empty. A null map, or one that
        // already has entries, goes to NonceFetcher unchanged.
        if (this.params != null && this.params.size() == 0) {
            FileApiClient.addCredentials(this.params);
        }

        NonceFetcher.requestNonce(this.fullUrl, this.params, this.nonceToken, (n) -> retryRequest(this.callback, this.url, this.fields, this.type, this.params, this.attempt, this.strict, n));
    }

    private static void notifyNoResult(ResultCallback callback) {
        callback.finish();
    }

    /**
     * Unlike FileApiClient.retryRequest, this raises the attempt count, so repeated nonce expiry
     * stops once send sees 5.
     */
    private void retryRequest(ResultCallback callback,  String url, HashMap fields, FormDataType type, HashMap params, int attempt, boolean strict, String n) {
        if (n == null) {
            new Handler(Looper.getMainLooper()).post(() -> notifyNoResult(callback));
        } else {
            FileApiClient.nonce = n;
            this.client.send(url, fields, type, params, callback, attempt + 1, strict);
        }

    }

    private static void notifyFailureWithBody(ResultCallback callback, String resultString) {
        callback.finish();
    }

    private static void notifyServerError(ResultCallback callback, String resultString) {
        callback.abort();
    }

    private static void notifyParseError(ResultCallback callback, String resultString) {
        callback.abort();
    }

    private static void notifyEmpty(ResultCallback callback) {
        callback.finish();
    }

    private static void notifyJsonError(ResultCallback callback, JSONException e2) {
        e2.getMessage();
        callback.finish();
    }

    private static void notifyException(ResultCallback callback, Exception exception) {
        exception.getMessage();
        callback.finish();
    }
}
