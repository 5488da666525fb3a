/*
 * Coordinates authenticated file uploads and downloads against a configured server. initialize()
 * builds two bounded queues and starts a compressor thread that reads from the first and feeds the
 * second, plus an upload/download thread that drains the second; configure() then supplies the
 * server URL, credentials and compression settings. Uploader serializes uploads through a lock and
 * a shared in-progress flag, so only one request sits on the compressor queue at a time, while
 * Downloader runs up to five downloads in parallel straight through IonFileClient. Both sign each
 * request with an MD5 hash of the shared nonce, user name and secret, refetch the nonce and retry
 * when it expires, and post results to the main thread.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvalio.api.fileApi.callback.DownloadCallback;
import com.elvalio.api.fileApi.callback.UploadCallback;
import com.elvalio.api.fileApi.types.RequestType;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class FileApiManager {

    private static String secret;

    protected static String userName;

    private static String baseUrl;

    public static boolean loggingEnabled = true;

    /**
     * Shared by every upload and download: it is reset to empty on each first try and replaced
     * only when a nonce fetch after expiry succeeds, so concurrent requests see each other's
     * updates.
     */
    private static volatile String nonce = "";

    private static boolean initialized = false;

    private static CompressorThread compressionThread = null;

    private static UploadDownloadThread uploadThread = null;

    private static volatile ArrayBlockingQueue<ApiRequest> compressQueue = null;

    private static volatile ArrayBlockingQueue<ApiRequest> uploadQueue = null;

    /**
     * Double-checked under the class lock so that repeated calls start the threads only once. Each
     * queue holds up to 1000 requests, and the compressor thread gets both queues because it moves
     * work from compressQueue into uploadQueue.
     */
    public static void initialize(Context context){
        if (!initialized){
            synchronized (FileApiManager.class){
                if (!initialized){
                    initialized = true;
                    IonFileClient.setContext(context);
                    compressQueue = new ArrayBlockingQueue<ApiRequest>(1000);
                    uploadQueue = new ArrayBlockingQueue<ApiRequest>(1000);
                    compressionThread = new CompressorThread(context, compressQueue, uploadQueue);
                    compressionThread.start();
                    uploadThread = new UploadDownloadThread(context, uploadQueue);
                    uploadThread.start();
                }
            }
        }
    }

    /**
     * Stops both worker threads and clears the client context, then clears the flag so that a
     * later initialize() builds new queues and threads.
     */
    public static void shutdown(){
        if (initialized){
            synchronized (FileApiManager.class){
                if (initialized){
                    IonFileClient.clearContext();
                    compressionThread.stopThread();
                    uploadThread.shutdown();
                    initialized = false;
                }
            }
        }
    }

    /**
     * Must run after initialize(), because it hands the compression config to both worker threads
     * created there; it also replaces the credentials used by every later signature.
     */
    public static void configure(ApiConfig config) {
        baseUrl = config.getUrl();
        userName = config.getUserName();
        secret = config.getPassword();
        loggingEnabled = config.isDebug();
        IonFileClient.getInstance();
        IonFileClient.setDebugEnabled(config.isDebug());
        compressionThread.setConfig(config.getCompressionConfig());
        uploadThread.setListener(config.getCompressionConfig());
    }

    /**
     * Puts required parameters to the form data.
     * -user
     * -username
     * -nonce
     * -password
     * @param formData form data map that will be modified
     */
    private static void putAuthParams(Map<String,String> formData){
        // Writes into the caller's map, so when the same map is reused on a retry, its nonce and
        // password are overwritten with the current values.
        formData.put("user", userName);
        formData.put("username", userName);
        formData.put("nonce", nonce);
        formData.put("password", computePassword());
    }

    /**
     * Returns the lowercase hex MD5 of nonce + userName + secret, or an empty string if hashing or
     * UTF-8 encoding throws.
     */
    private static String computePassword(){
        String pwd = nonce + userName + secret;
        String encodedString = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(pwd.getBytes("UTF-8"));
            byte[] digestBytes = messageDigest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : digestBytes) {
                // Adding 0x100 forces three hex digits, so dropping the first one keeps any
                // leading zero: byte 0x0A gives 10 + 256 = 266, then "10a", then "0a"; byte 0xFF
                // gives 511, then "1ff", then "ff". Sixteen digest bytes yield 32 characters.
                hexString.append(Integer.toString((digestByte & 0xff) + 0x100, 16).substring(1));
            }
            encodedString = hexString.toString();
        } catch (Exception e){
            e.printStackTrace();
        }

        return encodedString;
    }

    // p = hex[md5._hash(prompt + user + secret)]
    static String computeSignature(String prompt){
        // Same hashing as computePassword(), but with a caller-supplied prompt in place of the
        // stored nonce.
        String pwd = prompt + userName + secret;
        String encodedString = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(pwd.getBytes("UTF-8"));
            byte[] digestBytes = messageDigest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : digestBytes) {
                hexString.append(Integer.toString((digestByte & 0xff) + 0x100, 16).substring(1));
            }
            encodedString = hexString.toString();
        } catch (Exception e){
            e.printStackTrace();
        }

        return encodedString;
    }

    /**
     * Builds a fresh map for the nonce request that carries only the request type and user name,
     * with no nonce or password.
     */
    static Map<String, String> buildNonceParams() {
        Map<String,String> formData = new HashMap<>();
        formData.put("requesttype", "getNonce");
        formData.put("user", userName);
        formData.put("username", userName);
        return formData;
    }

    public static final class Uploader{

        /**
         * uploadLock guards uploadInProgress, and uploadDone wakes one waiting upload when the
         * current one releases the flag.
         */
        public static final ReentrantLock uploadLock = new ReentrantLock();

        public static final Condition uploadDone = uploadLock.newCondition();

        public static volatile boolean uploadInProgress = false;

        /**
         * A single thread runs the submitted doUpload() calls in order; retries after nonce expiry
         * run on whichever thread calls onNonceExpired().
         */
        private static ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
        private static Handler mainHandler = new Handler(Looper.getMainLooper());

        public static void upload(final String serverUrl, final Map<String, String> formData,
                                  final Map<String, File> filesToUpload,
                                  final UploadCallback callback){
            // Starts at try count zero with nonce handling on.
            uploadExecutor.execute(() -> startUpload(serverUrl, formData, filesToUpload, null, callback));
        }

        private static void startUpload(String serverUrl, Map<String, String> formData,
                                        Map<String, File> filesToUpload,
                                        Map<String, String> headers, UploadCallback callback){
            doUpload(serverUrl, formData, filesToUpload, callback, 0, false);
        }

        /**
         * Uploads with the request flagged to skip the nonce.
         */
        public static void uploadWithFormData(final String serverUrl, final Map<String, String> formData,
                                              final Map<String, File> filesToUpload,
                                              final Map<String,String> headers,
                                              final UploadCallback callback){
            uploadExecutor.execute(() -> startFormUpload(serverUrl, formData, filesToUpload, headers, callback, true));
        }

        private static void startFormUpload(String serverUrl, Map<String, String> formData,
                                            Map<String, File> filesToUpload,
                                            Map<String, String> headers, UploadCallback callback, boolean noNonce){
            doUpload(serverUrl, formData, filesToUpload, callback, 0, noNonce);
        }

        private static void doUpload(final String url, final Map<String, String> formData,
                                     final Map<String, File> filesToUpload,
                                     final UploadCallback callback,
                                     final int tryCount, final boolean noNonce){
            uploadLock.lock();
            if (loggingEnabled)
                Log.i("FileApi", "upload: Acquired Lock");
            // Records whether this call set uploadInProgress, so that the catch block releases the
            // flag only when this call owns it.
            boolean claimed = false;

            try {
                // only one upload is handed to the compressor queue at a time
                while (uploadInProgress){
                    if (loggingEnabled)
                        Log.w("FileApi", "upload: File Uploading going to wait");
                    uploadDone.await();
                }
                uploadInProgress = true;
                claimed = true;
                if (loggingEnabled)
                    Log.i("FileApi", "upload: isCurrentlyUploading: true");
                final String fullUrl = baseUrl + url;
                // Tries 0 to 4 send requests, and the fifth try reports failure instead. The
                // nested lock() is reentrant and its unlock() is balanced here, while finally
                // releases the outer hold.
                if (tryCount == 5) {    //no success returned after retrying 5 times
                    uploadLock.lock();
                    uploadInProgress = false;
                    uploadDone.signal();
                    uploadLock.unlock();
                    if (loggingEnabled)
                        Log.w("FileApi", "upload: tryCount == 5: sending signal to release lock");
                    mainHandler.post(() -> failUploadAfterRetries(callback));
                    return;
                }

                //need to retry with nonce as it getting expired
                final ResponseCallback responseCallback = new ResponseCallback() {
                    @Override
                    void onSuccess(String response) {
                        // Releasing the flag before notifying lets the next waiting upload
                        // continue as soon as this one ends.
                        uploadLock.lock();
                        uploadInProgress = false;
                        uploadDone.signal();
                        uploadLock.unlock();
                        if (loggingEnabled)
                            Log.i("FileApi", "upload: onResponse(): sending signal to release lock");
                        mainHandler.post(()-> notifySuccess(callback, response));
                    }

                    @Override
                    void onError(Exception error) {
                        uploadLock.lock();
                        uploadInProgress = false;
                        uploadDone.signal();
                        uploadLock.unlock();
                        if (loggingEnabled)
                            Log.e("FileApi", "upload: onErrorResponse(): sending signal to release lock", error);
                        mainHandler.post(()-> notifyError(callback, error));
                    }

                    @Override
                    public void onNonceExpired() {
                        // The flag is released before the fetch, so another waiting upload may
                        // claim it first; the retry below then waits in doUpload() like any new
                        // upload.
                        uploadLock.lock();
                        uploadInProgress = false;
                        uploadDone.signal();
                        uploadLock.unlock();

                        String nonce = NonceFetcher.fetchNonce(fullUrl, buildNonceParams());
                        if (nonce == null){
                            if (loggingEnabled)
                                Log.w("FileApi", "upload: nonce == null 2nd time: sending signal to " +
                                        "release lock");
                            mainHandler.post(()-> notifyNonceFailure(callback));
                        } else {
                            if (loggingEnabled)
                                Log.w("FileApi", "upload: with new nonce");
                            FileApiManager.nonce = nonce;
                            buildNonceParams();
                            doUpload(url, formData, filesToUpload, callback, tryCount + 1, noNonce);
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        mainHandler.post(() -> notifyProgress(callback, progress));
                    }
                };

                // Each first try starts with an empty nonce, so a current nonce arrives only
                // through onNonceExpired(); retries keep the fetched value.
                if (tryCount == 0)
                    nonce = "";
                putAuthParams(formData);

                // The compressor thread forwards this request to the upload thread, and the flag
                // stays set until one of the callbacks above clears it.
                compressQueue.offer(new ApiRequest.RequestBuilder()
                        .setRequestType(RequestType.UPLOAD)
                        .setUrl(fullUrl)
                        .setFormFields(formData)
                        .setUploadFiles(filesToUpload)
                        .setCallback(responseCallback)
                        .setSkipNonce(noNonce)
                        .build());
                if (loggingEnabled)
                    Log.i("FileApi", "upload: new upload request added to compressor queue");

            } catch (Exception e) {
                // If await() is interrupted before the claim, the flag belongs to another upload
                // and is left alone; the caller still receives the failure.
                if (claimed) {
                    uploadInProgress = false;
                    uploadDone.signal();
                }
                mainHandler.post(() -> failUpload(callback, e));
                Log.e("FileApi", "upload: Exception", e);
            } finally {
                uploadLock.unlock();
            }
        }

        private static void notifySuccess(UploadCallback callback, String response){
            callback.onSuccess(response);
        }

        private static void notifyError(UploadCallback callback, Exception e){
            callback.onError(new FileApiError(e.getMessage()));
        }

        private static void notifyNonceFailure(UploadCallback callback){
            callback.onError(new FileApiError("Nonce cannot be fetched"));
        }

        private static void notifyProgress(UploadCallback callback, int progress){
            callback.onProgress(progress);
        }

        private static void failUploadAfterRetries(UploadCallback callback){
            callback.onError(new FileApiError("Upload failed after 5 try"));
        }

        private static void failUpload(UploadCallback callback, Exception e){
            callback.onError(new FileApiError(e.getMessage()));
        }

    }

    public static final class Downloader{

        /**
         * Up to five downloads run at once, and activeDownloads stops two of them from writing to
         * the same destination file.
         */
        private static ExecutorService executor = Executors.newFixedThreadPool(5);
        private static Handler mainHandler = new Handler(Looper.getMainLooper());

        private static final CopyOnWriteArrayList<File> activeDownloads = new CopyOnWriteArrayList<>();

        public static void download(final String serverUrl, final File outFile, final Map<String, String> formData,
                                    final Map<String, String> headers, final DownloadCallback callback){
            executor.execute(() -> startDownload(serverUrl, outFile, formData, headers, callback));
        }

        private static void startDownload(String serverUrl, File outFile, Map<String, String> formData,
                                            Map<String, String> headers, DownloadCallback callback){
            downloadWithRetry(serverUrl, outFile, formData, headers, callback, 0);
        }

        private static void downloadWithRetry(final String url, final File destFile, final Map<String, String> formData,
                                       final Map<String, String> headers,
                                       final DownloadCallback callback, final int tryCount){
            // skip if the same destination file is already being downloaded
            if (!activeDownloads.addIfAbsent(destFile)){
                // The duplicate call returns without notifying its callback.
                return;
            }

            final String fullUrl = baseUrl + url;

            // A tryCount of 5 means attempts 0 to 4 were made, and the message reports tryCount -
            // 1, which is 4 retries.
            if (tryCount >= 5){
                mainHandler.post(() -> failDownloadAfterRetries(callback, tryCount));
                activeDownloads.remove(destFile);
                return;
            }

            try {
                // Every attempt, including the first, is delayed by 500 ms; an interrupt only cuts
                // the delay short.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final ResponseCallback responseCallback = new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    activeDownloads.remove(destFile);
                    mainHandler.post(()-> notifySuccess(callback, response));
                }

                @Override
                public void onError(Exception error) {
                    activeDownloads.remove(destFile);
                    mainHandler.post(()-> notifyError(callback, error));
                }

                @Override
                public void onNonceExpired() {
                    final String nonce = NonceFetcher.fetchNonce(fullUrl, FileApiManager.buildNonceParams());
                    if (loggingEnabled)
                        Log.i("FileApi", "download: needNonceAgain() Nonce: " + nonce);
                    if (nonce == null){
                        mainHandler.post(()-> notifyNonceFailure(callback));
                        activeDownloads.remove(destFile);
                    } else {
                        if (loggingEnabled)
                            Log.w("FileApi", "download: with new nonce");
                        FileApiManager.nonce = nonce;
                        // Removed before the recursive call so that the addIfAbsent check in the
                        // retry succeeds.
                        activeDownloads.remove(destFile);
                        downloadWithRetry(url, destFile, formData, headers, callback, tryCount + 1);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    mainHandler.post(() -> notifyProgress(callback, progress));
                }
            };

            if (tryCount == 0)
                nonce = "";
            putAuthParams(formData);

            // Downloads bypass both worker queues and go straight to IonFileClient, with skipNonce
            // left false.
            IonFileClient.downloadWithRetry(
                    new ApiRequest.RequestBuilder()
                    .setRequestType(RequestType.DOWNLOAD)
                    .setUrl(fullUrl)
                    .setFormFields(formData)
                    .setDestFile(destFile)
                    .setCallback(responseCallback)
                    .build(), 0);
        }

        /**
         * DownloadCallback.onSuccess() takes no argument, so the response text is dropped.
         */
        private static void notifySuccess(DownloadCallback callback, String response){
            callback.onSuccess();
        }

        private static void notifyError(DownloadCallback callback, Exception e){
            callback.onError(new FileApiError(e.getMessage()));
        }

        private static void notifyNonceFailure(DownloadCallback callback){
            callback.onError(new FileApiError("Nonce cannot be fetched"));
        }

        private static void notifyProgress(DownloadCallback callback, int progress){
            callback.onProgress(progress);
        }

        private static void failDownloadAfterRetries(DownloadCallback callback, int tryCount){
            callback.onError(new FileApiError("Failed to download file after retrying " + (tryCount - 1)
                    + " times"));
        }

    }

}
