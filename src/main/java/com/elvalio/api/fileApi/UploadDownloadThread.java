/*
 * Runs a dispatcher loop that takes requests from a shared blocking queue and hands uploads to one
 * single-thread executor and downloads to another, so at most one upload and one download run at
 * once, each kind in queue order. The executors carry the blocking IonFileClient calls, leaving
 * the dispatcher free to take the next request. Failures are reported to the request's callback.
 * setListener must be called before uploads are processed, since uploads read its compression
 * setting.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.util.Log;

import com.elvalio.api.fileApi.imageProcessors.ImageHasher;
import com.elvalio.api.fileApi.types.RequestType;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class UploadDownloadThread extends Thread {
    private ArrayBlockingQueue<ApiRequest> requestQueue;
    private String tag = "CompressorThread";
    /**
     * Cleared by shutdown but checked only between take calls, so the loop ends after the next
     * request arrives.
     */
    private boolean running;
    /**
     * Its getEnabled value decides whether getFilesCopy or getUploadFiles supplies the upload
     * files, both for hashing and for sending.
     */
    private VideoCompressOptions listener;
    private Context context;
    private ExecutorService downloadExecutor;
    private ExecutorService uploadExecutor;

    // one upload and one download at a time

    UploadDownloadThread(Context context, ArrayBlockingQueue<ApiRequest> requestQueue) {
        this.context = context;
        this.requestQueue = requestQueue;
        downloadExecutor = Executors.newSingleThreadExecutor();
        uploadExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void run() {
        running = true;
        ApiRequest requestParam = null;

        while (running) {
            try {
                requestParam = requestQueue.take();
                if (requestParam != null) {
                    if (FileApiManager.loggingEnabled)
                        Log.i("FileApi", "UploadDownloadThread: going to process upload/download " + requestParam.getRequestType());
                } else {
                    continue;
                }

                // Requests of any other type are taken from the queue and dropped.
                if (requestParam.getRequestType() == RequestType.UPLOAD) {
                    if (FileApiManager.loggingEnabled)
                        Log.i("FileApi", "UploadDownloadThread: makeSynchronizedRequest() UPLOAD");
                    ApiRequest finalRequestParam = requestParam;
                    // The copy is effectively final, as the lambda requires; requestParam itself
                    // is reassigned on each pass.
                    uploadExecutor.execute(() -> processUpload(finalRequestParam));
                } else if (requestParam.getRequestType() == RequestType.DOWNLOAD) {
                    if (FileApiManager.loggingEnabled)
                        Log.i("FileApi", "UploadDownloadThread: makeSynchronizedRequest() DOWNLOAD");
                    ApiRequest finalRequestParam = requestParam;
                    downloadExecutor.execute(() -> processDownload(finalRequestParam));
                }


            } catch (Exception e) {
                Log.i(tag, "Error : ", e);
                // After shutdown the executors reject new work, so the request taken at that
                // moment gets the RejectedExecutionException on its callback. Other exceptions are
                // only logged.
                if (e instanceof RejectedExecutionException && requestParam != null && requestParam.getCallback() != null)
                    requestParam.getCallback().onError(e);
            }
        }
    }

    private void processUpload(ApiRequest requestParam) {
        uploadRequest(requestParam);
    }

    private void processDownload(ApiRequest requestParam) {
        downloadRequest(requestParam);
    }

    private static void downloadRequest(ApiRequest requestParam) {
        if (FileApiManager.loggingEnabled)
            Log.i("FileApi", "UploadDownloadThread: makeDownloadRequest() requestParam: \n" + String.valueOf(requestParam));
        try {
            IonFileClient.downloadWithRetry(requestParam, 0);
        } catch (Exception e) {
            e.printStackTrace();
            if (requestParam != null && requestParam.getCallback() != null)
                requestParam.getCallback().onError(e);
        }
    }

    private void uploadRequest(ApiRequest requestParam) {
        try {
            if (FileApiManager.loggingEnabled)
                Log.i("FileApi", "UploadDownloadThread: makeUploadRequest() requestParam: \n" + String.valueOf(requestParam));

            // The hash is added before uploadWithRetry so it is among the fields on every attempt.
            boolean skipNonce = requestParam.getSkipNonce();
            if (skipNonce) {
                addImageHash(requestParam);
            }
            ApiLogger.LogWriter.log(requestParam.toString());
            // listener must have been set; a null listener throws here and the catch reports the
            // error to the callback.
            IonFileClient.uploadWithRetry(requestParam, listener.getEnabled(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            if (requestParam != null && requestParam.getCallback() != null)
                requestParam.getCallback().onError(e);
        }
    }

    /**
     * Hashes the file stored under imageFile, taken from the same map uploadWithRetry will send,
     * and stores the result as the hash form field. A missing file or a hashing failure leaves the
     * fields unchanged and the upload still goes ahead.
     */
    private void addImageHash(ApiRequest requestParam1) {
        File compressedFile;
        if (listener != null && listener.getEnabled()) {
            compressedFile = requestParam1.getFilesCopy().get("imageFile");
        } else {
            compressedFile = requestParam1.getUploadFiles().get("imageFile");
        }

        if (compressedFile != null) {
            try {
                String imageHash = String.valueOf(ImageHasher.hash(ImageHasher.loadBitmap(compressedFile.getAbsolutePath())));
                requestParam1.getFormFields().put("hash", imageHash);
            } catch (Exception e1) {
                Log.e(tag, "Cannot generate image hash", e1);
            }
        }
    }

    final void setListener(VideoCompressOptions compressOptions) {
        this.listener = compressOptions;
    }

    /**
     * ExecutorService.shutdown lets already submitted transfers finish and refuses new ones; it
     * does not interrupt running work.
     */
    final void shutdown() {
        this.context = null;
        running = false;
        uploadExecutor.shutdown();
        downloadExecutor.shutdown();
    }
}
