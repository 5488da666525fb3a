/*
 * Receives a download's progress, then either completion or a FileApiError.
 */
package com.elvalio.api.fileApi.callback;

import com.elvalio.api.fileApi.FileApiError;

public interface DownloadCallback {

    void onSuccess();

    void onError(FileApiError error);

    void onProgress(int progress);
}
