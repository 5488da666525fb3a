/*
 * Receives an upload's progress, then the server's response text or a FileApiError.
 */
package com.elvalio.api.fileApi.callback;

import com.elvalio.api.fileApi.FileApiError;

public interface UploadCallback {

    void onSuccess(String response);

    void onError(FileApiError error);

    void onProgress(int progress);
}
