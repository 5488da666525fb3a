/*
 * Sends HTTP requests through Ion and turns the server's plain-text key=value replies into JSON.
 * Every request is built from the static context, so setContext must run before any call.
 * sendStringRequest delivers its result later to a ResponseCallback, while executeStringRequest,
 * downloadWithRetry and uploadWithRetry block the calling thread on the Ion future. The download
 * and upload paths first fetch a nonce through NonceFetcher, sign it with
 * FileApiManager.computeSignature, send the request, and retry after a 500 ms pause when the nonce
 * is empty, the reply cannot be parsed, or the status is 106, 109 or 110. parseResponse does the
 * text-to-JSON conversion for all paths.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IonFileClient {
    /**
     * When true, the raw trimmed responses of the string, execute and upload paths are logged
     * before parsing.
     */
    private static boolean debugEnabled;
    /**
     * Content-Length per destination file, written by recordContentLength from the headers
     * callback and read by reportDownloadProgress; -1 marks an unknown length. Entries are keyed
     * by File, so two downloads into the same file share one entry.
     */
    private static final Map<File, Long> contentLengths = new ConcurrentHashMap<>();
    /**
     * Lazily created by getInstance; the class keeps all its state in static fields, so the
     * instance only serves callers that go through it.
     */
    private static IonFileClient instance;
    /**
     * Shared by every Ion.with call; it is null until setContext runs and again after
     * clearContext.
     */
    private static Context context;

    /**
     * Double-checked locking: the synchronized block is entered only while instance is still null,
     * and the second check stops two threads that both passed the first from each creating an
     * instance.
     */
    static IonFileClient getInstance() {
        if (instance == null) {
            synchronized (IonFileClient.class) {
                if (instance == null) {
                    instance = new IonFileClient();
                }
            }
        }
        return instance;
    }

    private IonFileClient() {
    }

    static void setContext(Context context) {
        IonFileClient.context = context;
    }

    /**
     * After this, requests are built with a null context until setContext is called again.
     */
    static void clearContext() {
        IonFileClient.context = null;
    }

    /**
     * A null formDataType falls back to BODY_FORM_DATA. With URL_PARAM the fields are appended as
     * a query string without encoding, in the map's iteration order, e.g. url "u" with a=1 and b=2
     * becomes "u?a=1&b=2"; with BODY_FORM_DATA they go out as body parameters. The result only
     * ever arrives on the callback.
     */
    static void sendStringRequest(String url,
                                  Map<String, String> formFields,
                                  String headerBody,
                                  boolean parseResponse,
                                  FormDataType formDataType,
                                  ResponseCallback callback) {
        if (formDataType == null) {
            formDataType = FormDataType.BODY_FORM_DATA;
        }

        if (formFields != null && formDataType == FormDataType.URL_PARAM) {
            boolean isFirstParam = true;
            for (String key : formFields.keySet()) {
                if (isFirstParam) {
                    url =
                            url +
                                    "?" +
                                    key +
                                    "=" +
                                    formFields.get(key);
                    isFirstParam = false;
                } else {
                    url =
                            url +
                                    "&" +
                                    key +
                                    "=" +
                                    formFields.get(key);
                }
            }
        }

        Log.i("IonRequest", "String req url : " + url);

        // noCache makes Ion skip its response cache so each call reaches the server.
        Builders.Any.B reqBuilder = Ion.with(context)
                .load(url)
                .noCache();

        if (formFields != null && formDataType == FormDataType.BODY_FORM_DATA) {
            for (String key : formFields.keySet()) {
                Log.i("IonRequest", "String req param : " + key + " = " + formFields.get(key));
                reqBuilder.setBodyParameter(key, formFields.get(key));
            }
        }
        // headerBody must be JSON object text; anything else makes the Gson parser throw here,
        // before the request is sent, so the exception reaches the caller rather than the
        // callback.
        if (headerBody != null) {
            JsonObject body = new JsonParser().parse(headerBody).getAsJsonObject();
            Log.i("IonRequest", "Request Body : " + headerBody);

            reqBuilder.setJsonObjectBody(body);
        }
        reqBuilder
                .asString()
                .setCallback((ex, result) -> handleStringResponse(parseResponse, callback, ex, result));
    }

    /**
     * A transport error goes straight to onError. Otherwise the trimmed text is passed on as is,
     * or through parseResponse when parseResponse is true, in which case a JSONException from
     * parsing is reported through onError instead of onSuccess.
     */
    private static void handleStringResponse(boolean parseResponse, ResponseCallback callback, Exception ex, String result) {
        if (ex == null) {
            String response = result.trim();
            if (debugEnabled) {
                Log.i("IonRequest", response);
            }
            try {
                if (parseResponse) {
                    response = IonFileClient.parseResponse(response);
                }
                Log.i("IonRequest", "Ion Response :" + response.trim());
                callback.onSuccess(response.trim());
            } catch (JSONException e) {
                Log.i("IonRequest", "Request successful with response = " + response);
                callback.onError(e);
            }

        } else {
            Log.i("IonRequest", "String req error : ", ex);
            callback.onError(ex);
        }
    }

    /**
     * Blocking counterpart of sendStringRequest: fields are always sent as body parameters and the
     * reply is always run through parseResponse, so the caller receives a JSON object string.
     */
    static String executeStringRequest(String url, Map<String, String> formFields)
            throws InterruptedException, ExecutionException, JSONException {

        Log.i("IonRequest", "String req url : " + url);

        Builders.Any.B reqBuilder = Ion.with(context)
                .load(url)
                .noCache();

        if (formFields != null) {
            for (String key : formFields.keySet()) {
                Log.i("IonRequest", "String req param : " + key + " = " + formFields.get(key));
                reqBuilder.setBodyParameter(key, formFields.get(key));
            }
        }

        // get() waits for the reply and throws InterruptedException or ExecutionException on
        // interruption or a failed request; both propagate to the caller.
        String result = reqBuilder.asString().get().trim();

        if (debugEnabled) {
            Log.i("IonRequest", String.valueOf(result));
        }
        return IonFileClient.parseResponse(result);
    }

    /**
     * Blocks the calling thread. requestCounter starts at 0, so attempts with counters 0 through 5
     * are made and the call with counter 6 reports the retry limit. Retries are recursive calls
     * after a 500 ms sleep, and each attempt fetches a new nonce, so an old signature is not
     * reused.
     */
    static void downloadWithRetry(ApiRequest param, int requestCounter) {

        final String url = param.getUrl();
        final Map<String, String> formFields = param.getFormFields();
        final File destFile = param.getDestFile();
        final ResponseCallback callback = param.getCallback();

        String nonce;
        if (requestCounter > 5) {
            callback.onError(new Exception("Maximum retry count exceeded for this file = " + requestCounter));
            return;
        }

        try {
            Map<String, String> nameValuePairs = FileApiManager.buildNonceParams();
            nonce = NonceFetcher.fetchNonce(url, nameValuePairs);
            // fetchNonce returns null on any failure, so a failed nonce request also costs one
            // attempt here.
            if (TextUtils.isEmpty(nonce)) {
                Log.e("IonRequest", "Download nonce is empty.. retrying :");
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
                downloadWithRetry(param, requestCounter + 1);
                return;
            }

            // password and nonce are written into the request's own field map, so each retry
            // overwrites the previous attempt's values; with no field map the request is sent
            // without them.
            if (formFields != null) {
                String password = FileApiManager.computeSignature(nonce);
                formFields.put("password", password);
                formFields.put("nonce", nonce);
            }

            Builders.Any.B reqBuilder = Ion.with(context)
                    .load(url)
                    .noCache();

            if (formFields != null) {
                for (String key : formFields.keySet()) {
                    reqBuilder.setBodyParameter(key, formFields.get(key));
                }
            }

            Log.i("IonRequest", "makeSynchronizedFileDownloadRequest: \n" + param.toString());

            // Records the declared Content-Length so reportDownloadProgress can prefer it over
            // Ion's own total.
            reqBuilder.onHeaders(responseHeaders ->
                    recordContentLength(destFile, responseHeaders)
            );

            reqBuilder.progress((downloaded, total) ->
                    reportDownloadProgress(destFile, callback, downloaded, total)
            );

            // withResponse exposes the headers alongside the bytes. A missing content-type header
            // makes the trim below throw, and the outer catch then reports it through onError.
            Response<byte[]> response = reqBuilder.asByteArray().withResponse().get();
            String contentType = response.getHeaders().getHeaders().getMultiMap().getString("content-type");
            // An HTML content type is read as a key=value status reply instead of file data; a
            // reply without a numeric status throws JSONException and is retried by the outer
            // catch.
            if (contentType.trim().contains("text/html")) {
                final String result = new String(response.getResult());
                Log.i("IonRequest", "Download Response :" + result);
                String res = IonFileClient.parseResponse(result);
                JSONObject json = new JSONObject(res);
                int status = json.getInt("status");
                // Only these three codes are retried; every other status ends the download through
                // onError.
                if (status == 106 || status == 109 || status == 110) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    downloadWithRetry(param, requestCounter + 1);
                } else {
                    callback.onError(new Exception("Unknown exception with status code = " + status));
                }
            } else {
                try {

                    // The first 50 bytes (or fewer) are checked for "nonce" or "status" to reject
                    // an error text sent with another type.
                    String checkResult = new String(response.getResult(), 0, Math.min(50, response.getResult().length));
                    if (!checkResult.contains("nonce") && !checkResult.contains("status")) {
                        // writeBytesToFile returns null when destFile is null or the write fails,
                        // and the download then ends in onError.
                        String filePath = writeBytesToFile(
                                destFile,
                                response.getResult()
                        );
                        if (filePath == null) {
                            callback.onError(new Exception("Downloaded file could not be saved"));
                            return;
                        }
                        callback.onSuccess(filePath);
                        Log.i("IonRequest", "File saved to :" + filePath);
                    } else {
                        callback.onError(new Exception("Invalid file downloaded"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(new Exception("Invalid file downloaded"));
                }
            }
        } catch (JSONException e) {
            // A JSONException from parsing the status reply costs an attempt and retries after the
            // pause, unlike every other exception, which ends the download at once.
            Log.e("IonRequest", "Download JSONException :", e);
            try {
                Thread.sleep(500);
            } catch (Exception ignored) {
            }

            downloadWithRetry(param, requestCounter + 1);
        } catch (Exception e) {
            Log.e("IonRequest", "Download Exception :", e);
            callback.onError(e);
        }
    }

    /**
     * Keeps only the text before the first space, e.g. "2048 bytes" becomes 2048. A missing or
     * unparsable value is stored as -1, which suppresses progress callbacks for that file.
     */
    private static void recordContentLength(File destFile, HeadersResponse responseHeaders) {
        try {
            String contentLength = responseHeaders.getHeaders().getMultiMap().getString("content-length");

            try {
                if (contentLength != null) {
                    if (contentLength.contains(" ")) {
                        contentLength = contentLength.substring(0, contentLength.indexOf(" "));
                    }
                    Long val = Long.parseLong(contentLength);
                    contentLengths.put(destFile, val);
                } else {
                    contentLengths.put(destFile, -1L);
                }
            } catch (Exception e) {
                contentLengths.put(destFile, -1L);
                Log.i("IonRequest", "Cannot parse content-length :" + contentLength, e);
            }

        } catch (Exception e) {
            Log.e("IonRequest", "Exception", e);
        }
    }

    /**
     * The stored Content-Length, when present, replaces Ion's total. Example: 512 of 2048 bytes
     * gives (512*100)/2048 = 25. With a total of -1 nothing is reported, and a total of 0 throws
     * ArithmeticException, which is only logged.
     */
    private static void reportDownloadProgress(File destFile, ResponseCallback callback, long loaded, long total) {
        try {
            int progress = 0;
            if (contentLengths.get(destFile) != null) {
                total = contentLengths.get(destFile);
            }


            if (total != -1) {
                progress = (int) ((loaded * 100) / total);
                callback.onProgress(progress);
            }

            if (FileApiManager.loggingEnabled) {
                Log.d("IonRequest", "Total: "
                        + total +
                        " Downloaded: " +
                        loaded + " Progress: " + progress);
            }

        } catch (Exception e) {
            Log.e("IonRequest", "Exception", e);
        }
    }

    /**
     * Copies the bytes in 1024-byte chunks into file, replacing any existing content, and returns
     * its absolute path.
     */
    private static String writeBytesToFile(File file, byte[] data) {
        try {
            InputStream is = new ByteArrayInputStream(data);
            if (file != null) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    out.close();
                    is.close();
                    return file.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            Log.e("IonRequest", "writeToFile failed :", e);
        }
        return null;
    }

    /**
     * Blocking, with the same nonce, signing, attempt limit and 500 ms retry rules as
     * downloadWithRetry, but fields and files go out as one multipart request. When compression is
     * enabled the map from getFilesCopy is sent instead of getUploadFiles.
     */
    static void uploadWithRetry(ApiRequest param, boolean isCompressionEnabled, int requestCounter) {
        ApiLogger.LogWriter.log(param.toString());
        String nonce;
        final String url = param.getUrl();
        final Map<String, String> formFields = param.getFormFields();
        Map<String, File> uploadFiles;

        if (isCompressionEnabled) {
            uploadFiles = param.getFilesCopy();
        } else {
            uploadFiles = param.getUploadFiles();
        }

        final ResponseCallback callback = param.getCallback();

        if (requestCounter > 5) {
            callback.onError(new Exception("Maximum retry count exceeded for this file = " + requestCounter));
            return;
        }

        try {
            Map<String, String> nameValuePairs = FileApiManager.buildNonceParams();
            nonce = NonceFetcher.fetchNonce(url, nameValuePairs);
            if (TextUtils.isEmpty(nonce)) {
                Log.e("IonRequest", "Upload nonce is empty.. retrying :");
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
                uploadWithRetry(param, isCompressionEnabled, requestCounter + 1);
                return;
            }

            if (formFields != null) {
                String password = FileApiManager.computeSignature(nonce);
                formFields.put("password", password);
                formFields.put("nonce", nonce);
            }

            Builders.Any.B reqBuilder = Ion.with(context)
                    .load(url)
                    .noCache();

            Log.i("IonRequest", "makeSynchronizedFileUploadRequest: \n" + param.toString());
            Log.i("IonRequest", "request Builder: \n" + reqBuilder.toString());

            if (formFields != null) {
                for (String key : formFields.keySet()) {
                    reqBuilder.setMultipartParameter(key, formFields.get(key));
                }
            }

            // getMimeType may return null for an unknown extension; that null is passed to Ion as
            // the part's content type.
            if (uploadFiles != null) {
                for (String key : uploadFiles.keySet()) {
                    File file = uploadFiles.get(key);
                    reqBuilder.setMultipartFile(key, getMimeType(file), file);
                }
            }

            reqBuilder.uploadProgress((uploaded, total) ->
                    reportUploadProgress(callback, uploaded, total)
            );

            try {
                String result = reqBuilder.asString().get();

                if (debugEnabled) {
                    Log.i("IonRequest", String.valueOf(result));
                }
                result = IonFileClient.parseResponse(result);
                JSONObject json = new JSONObject(result);

                int status = json.getInt("status");
                // Any status other than 106, 109 or 110 is handed to onSuccess, so callers must
                // inspect the status themselves; a reply lacking status throws JSONException and
                // is retried below.
                if (status == 106 || status == 109 || status == 110) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.w("IonRequest", "Upload with response = " + result + " retrying again");
                    uploadWithRetry(param, isCompressionEnabled, requestCounter + 1);
                } else {
                    callback.onSuccess(json.toString());
                    Log.i("IonRequest", "Uploaded successfully with response = " + result);
                }
            } catch (JSONException e) {
                // Parsing failures retry after the pause; any other failure of the request ends
                // with onError.
                Log.e("IonRequest", "JSONException ", e);
                try {
                    Thread.sleep(500);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                uploadWithRetry(param, isCompressionEnabled, requestCounter + 1);

            } catch (Exception e) {
                Log.e("IonRequest", "Exception ", e);
                callback.onError(e);
            }

        } catch (Exception e) {
            Log.e("IonRequest", "Upload Exception :", e);
            callback.onError(e);
        }
    }

    /**
     * With a known total the callback receives a percentage, e.g. 300 of 1200 bytes gives 25; with
     * total -1 it receives the raw byte count cast to int instead, so the same callback carries
     * two different units.
     */
    private static void reportUploadProgress(ResponseCallback callback, long uploaded, long total) {
        int progress = 0;
        try {
            if (total != -1) {
                progress = (int) ((uploaded * 100) / total);
                callback.onProgress(progress);
            } else {
                callback.onProgress((int) uploaded);
            }

            if (FileApiManager.loggingEnabled) {
                Log.d("IonRequest", "Total: " + total + " Uploaded: " + uploaded + " Progress: " + progress);
            }
        } catch (Exception e) {
            Log.e("IonRequest", "Exception", e);
        }
    }

    /**
     * Looks up the type from the extension of the file's file: URL; returns null when the
     * extension is unknown or f is null.
     */
    private static String getMimeType(File f) {
        try {
            String extension = MimeTypeMap.getFileExtensionFromUrl(f.toURI().toURL().toString());
            return (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns a key=value reply into a JSON object string. Newlines are dropped and <br> or <br/>
     * become separators, so "status=106<br>nonce=ab" gives {"status":"106","nonce":"ab"}. All
     * values stay strings. Blank pieces are skipped and a piece without exactly one '=' is
     * dropped, so a value containing '=' is lost and one containing ',' is cut.
     */
    static String parseResponse(String response) throws JSONException {
        //removing all the formatting
        response = response.trim().replaceAll("\n", "").replaceAll("<br>", ",").replaceAll("<br/>", ",");
        //splitting it by ','
        String[] pairs = response.split(",");

        JSONObject obj = new JSONObject();
        HashMap<String, Integer> countMap = new HashMap<>();

        for (String pair : pairs) {
            if (pair.trim().equals(""))
                continue;
            String rParts[] = pair.trim().split("=");
            if (rParts.length == 2) {
                String key = rParts[0].trim();
                String value = rParts[1].trim();

                // A repeated key becomes an array in arrival order: a=1,a=2,a=3 gives
                // {"a":["1","2","3"]}. countMap records how often each key was seen, because the
                // second occurrence must replace the string with a new array while later ones
                // append to it.
                Integer count = countMap.get(key);
                if (count == null) {
                    obj.put(key, value);
                    countMap.put(key, 1);
                } else {
                    JSONArray temp;
                    if (count != null && count == 1) {
                        String tempStrVal = obj.getString(key);
                        temp = new JSONArray();
                        temp.put(tempStrVal);
                        temp.put(value);
                    } else {
                        temp = obj.getJSONArray(key);
                        temp.put(value);
                    }
                    obj.put(key, temp);
                    countMap.put(key, ++count);
                }
            }
        }
        return obj.toString();
    }

    /**
     * Static, so the raw-response logging it switches applies to every request.
     */
    public static void setDebugEnabled(boolean debugEnabled) {
        IonFileClient.debugEnabled = debugEnabled;
    }
}
