/*
 * Base callback for one request: subclasses must handle success and error, while progress and
 * nonce expiry default to logging.
 */
package com.elvalio.api.fileApi;

import android.util.Log;

abstract class ResponseCallback {

    private String tag = "FileApi";

    abstract void onSuccess(String response);

    abstract void onError(Exception error);

    public void onProgress(int progress){
        Log.i(tag, String.valueOf(progress));
    }

    public void onNonceExpired(){
        Log.i(tag, "Need nonce again");
    }
}
