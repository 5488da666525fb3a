/*
 * Obtains a server nonce, either asynchronously through a callback or by a blocking call. Both
 * paths report failure as a null nonce rather than an exception, which is why the download and
 * upload retries test for an empty value.
 */
package com.elvalio.api.fileApi;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class NonceFetcher {

    private static String logTag = "NONCE";

    interface NonceCallback {
        void onNonceReceived(String nonce);
    }

    /**
     * The reply is first read as JSON with a nonce key; if that fails, it is reread as key=value
     * text. A failed request delivers null. Fields are sent as body form data.
     */
    static void requestNonce(final String url, Map<String, String> nameValuePairs, String body, final NonceCallback callback) {
        IonFileClient.sendStringRequest(url, nameValuePairs, body, false, FormDataType.BODY_FORM_DATA, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String nonce = json.getString("nonce");

                    Log.i(logTag, "Nonce = " + nonce);
                    callback.onNonceReceived(nonce);

                } catch (Exception nonceerr) {
                    parseNonceResponse(response, callback);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onNonceReceived(null);
            }
        });
    }

    /**
     * Only replies containing the text nonce are parsed; parseResponse must then yield a nonce
     * key, otherwise null is delivered.
     */
    private static void parseNonceResponse(String response, NonceCallback callback) {
        if (response.contains("nonce")) {
            String result = null;
            try {
                result = IonFileClient.parseResponse(response);
                JSONObject json = new JSONObject(result);
                String nonce = json.getString("nonce");

                Log.i(logTag, "Nonce = " + nonce);
                callback.onNonceReceived(nonce);

            } catch (JSONException e) {
                e.printStackTrace();

                Log.i(logTag, "error : nonce parsing failed. No nonce tag on response");
                callback.onNonceReceived(null);
            }
        } else {
            Log.i(logTag, "error : nonce parsing failed. No nonce tag on response");
            callback.onNonceReceived(null);
        }
    }

    /**
     * executeStringRequest already converts the key=value reply to JSON, so the nonce is read
     * straight from it. Any exception, from the request or a missing nonce key, is logged and
     * gives null.
     */
    static String fetchNonce(String url, Map<String, String> postParams) {
        try {
            IonFileClient ionFileClient = IonFileClient.getInstance();
            String result = ionFileClient.executeStringRequest(url, postParams);
            JSONObject replyJson = new JSONObject(result);
            String nonce = replyJson.getString("nonce");
            return nonce;
        } catch (Exception e) {
            Log.i(logTag, "Exception", e);
        }
        return null;
    }

}
