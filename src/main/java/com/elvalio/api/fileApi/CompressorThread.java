/*
 * Runs a background loop that takes upload requests from a compression queue, shrinks their files
 * when compression options are set and enabled, and then hands each request to the request queue.
 * The config passed through setConfig picks the path. With no config, or a disabled one, requests
 * are forwarded untouched. Otherwise each request's files are copied, compressed asynchronously
 * and swapped into the copied file map before forwarding. stopThread clears the running flag,
 * which the loop checks only after take() returns.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.util.Log;

import com.elvalio.api.fileApi.imageProcessors.CompressionCompleteListener;
import com.elvalio.api.fileApi.imageProcessors.ImageVideoCompressUtilKt;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

final class CompressorThread extends Thread {
    private boolean running;
    private VideoCompressOptions compressionConfig;
    private String logTag = "CompressorThread";
    private Context context;
    private ArrayBlockingQueue<ApiRequest> compressQueue;
    private ArrayBlockingQueue<ApiRequest> requestQueue;

    CompressorThread(Context context, ArrayBlockingQueue<ApiRequest> compressQueue, ArrayBlockingQueue<ApiRequest> requestQueue) {
        this.context = context;
        this.compressQueue = compressQueue;
        this.requestQueue = requestQueue;
    }

    @Override
    public final void run() {
        running = true;

        while (running) {
            try {
                // Blocks until a request arrives. Exceptions from here or from compress are logged
                // and the loop goes on.
                ApiRequest request = compressQueue.take();

                if (request == null) {
                    continue;
                }

                if (FileApiManager.loggingEnabled) {
                    Log.i("FileApi","CompressorThread: Going to compress");
                }

                compress(request);
            }catch(Exception ex){
                Log.i(logTag, "Error : ", ex);
            }
        }
    }

    private void compress(ApiRequest request) {

        try {
            if (compressionConfig == null || !compressionConfig.getEnabled()) {
                if (FileApiManager.loggingEnabled) {
                    Log.i("FileApi","CompressorThread: compression is not supported adding to request queue");
                }
                requestQueue.offer(request);
                return;
            }

            // An enabled config without an output directory fails the request through its callback
            // and does not forward it.
            if (compressionConfig.getOutputPath() == null) {
                request.getCallback().onError(new Exception("Temporary File Directory Not Set in FileCompressionConfig"));
                return;
            }

            request.copyUploadFiles();
            // Progress -1 marks the compression phase. The completion listener reports 0 just
            // before the request is queued for upload.
            request.getCallback().onProgress(-1);

            compressAll(request.getFilesCopy(),(File compressedFile) -> {
                request.getCallback().onProgress(0);

                if (FileApiManager.loggingEnabled) {
                    Log.i("FileApi","CompressorThread: compressionDone adding to request queue");
                }

                requestQueue.offer(request);
            });

        } catch (Exception e) {
            e.printStackTrace();

            if(request != null && request.getCallback() != null){
                request.getCallback().onError(e);
            }
        }
    }

    final void setConfig(VideoCompressOptions compressionConfig) {
        this.compressionConfig = compressionConfig;
    }

    private void compressAll(Map<String, File> files, CompressionCompleteListener listener) {
        if (files == null || files.isEmpty()) {
            // A null or empty map still completes at once, so the request is forwarded with
            // nothing compressed.
            listener.onCompressionCompleted(null);
            return;
        }
        // Counts the files still outstanding. With three files, the listener fires only on the
        // third completion, when the count drops from 1 to 0.
        AtomicInteger remaining = new AtomicInteger(files.size());
        if (files != null) {

            for (String key : files.keySet()) {

                File file = files.get(key);
                File outputDir = new File(compressionConfig.getOutputPath());

                // These settings go into the shared companion before each file, so every
                // compression uses the current config values.
                ImageVideoCompressUtilKt.Companion.setMaxImageWidth(compressionConfig.getMaxResolution());
                ImageVideoCompressUtilKt.Companion.setImageQuality(compressionConfig.getCompressionQuality());
                ImageVideoCompressUtilKt.Companion.setVideoQuality(compressionConfig.getVideoQuality());

                ImageVideoCompressUtilKt.Companion.compressFile(context, file, outputDir, compressedFile -> {
                    // Puts the compressed file under the original key, so the request's copied map
                    // ends up holding the compressed files.
                    files.put(key, compressedFile);
                    if (remaining.decrementAndGet() == 0) {
                        listener.onCompressionCompleted(compressedFile);
                    }
                });
            }
        }
    }

    final void stopThread() {
        this.context = null;
        this.running = false;
    }
}
