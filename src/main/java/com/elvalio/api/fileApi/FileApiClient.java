/*
 * Sends form requests to the configured server after signing them with a nonce-based password
 * hash. configure stores the URL and credentials in static fields that send reads on every call.
 * When no nonce is held, send first gets one through NonceFetcher. It then adds credentials and
 * hands the request to IonFileClient with a RequestCallback, which handles the reply and may call
 * send again. When the client gives up, it calls finish on the caller's callback on the main
 * thread.
 */
package com.elvalio.api.fileApi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.api.fileApi.callback.ResultCallback;

import java.security.MessageDigest;
import java.util.HashMap;

public class FileApiClient {

    private static FileApiClient instance = null;
    private static String baseUrl;
    private static String userName;
    private static String password;
    private static String middleUrl;
    /**
     * Shared by all requests and replaced whenever a nonce fetch or a server reply supplies a new
     * one. An empty value makes send fetch one first.
     */
    static String nonce = "";

    private FileApiClient() {
        constructorTag = new ConstructorTag();
    }

    public static FileApiClient getInstance() {

        if (instance == null) {
            synchronized (FileApiClient.class) {
                if (instance == null) {
                    instance = new FileApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any send, because send builds the full address by prefixing baseUrl.
     */
    public static void configure(ApiConfig config) {
        baseUrl = config.getUrl();
        userName = config.getUserName();
        password = config.getPassword();
        middleUrl = config.getMiddleUrl();
    }

    public final void sendRequest(String url, HashMap<String, String> parameters, HashMap<String, String> requestParams, ResultCallback callback) {
        // Starts at attempt 0, with body form data and strict result checking.
        send(url, parameters, FormDataType.BODY_FORM_DATA, requestParams, callback, 0, true);
    }

    private static ConstructorTag constructorTag;

    private final class ConstructorTag {
        private ConstructorTag() {
        }
    }

    final void send(String url, HashMap<String, String> parameters, FormDataType type, final HashMap<String, String> requestParams, final ResultCallback callback, final int finalCount, boolean checkRawResult) {

        final String urlKey = url;
        final HashMap<String, String> params = parameters;
        final FormDataType formDataType = type;
        final boolean rawErrorCheck = checkRawResult;

        // urlKey keeps the unprefixed path, so retries can prefix it again without doubling
        // baseUrl.
        url = baseUrl + url;

        if (finalCount >= 5) { // if after authentication still nonceExpired, cancel the request
            // Each retry through RequestCallback adds one to the count. Attempts 0 to 4 are sent,
            // and the call that reaches 5 only finishes the callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.finish();
                }
            });

            return;
        }

        if (TextUtils.isEmpty(nonce)) { // if nonce is not set yet, requesting login first
            final HashMap<String, String> requestParams2;
            // With no request parameters, a new map is filled with credentials built from the
            // current nonce for the nonce request.
            if (requestParams == null || requestParams.size() == 0) {
                requestParams2 = new HashMap<>();
                addCredentials(requestParams2);
            } else {
                requestParams2 = requestParams;
            }

            NonceFetcher.requestNonce(url, requestParams2, null, n -> retryRequest(callback, urlKey, params, formDataType, requestParams2, finalCount, rawErrorCheck, n));
            return;
        }

        if (params != null) {
            // Changes the caller's map by adding username, user, nonce and both password keys.
            addCredentials(params);
            StringBuilder sb = new StringBuilder();
            for (String key : params.keySet()) {
                sb.append(key);
                sb.append(":");
                sb.append("password".equals(key) || "pass".equals(key) ? "***" : params.get(key));
                sb.append("\n");
            }
            Log.i("IonRequest", "Postman bulk edit format\n"+ sb.toString() +"\n");
        }

        IonFileClient.sendStringRequest(url, params, null, rawErrorCheck, formDataType, new RequestCallback(this, callback, urlKey, params, formDataType, requestParams, finalCount, rawErrorCheck, url, null));
    }

    /**
     * Receives the fetched nonce. A null nonce finishes the callback on the main thread. Otherwise
     * the nonce is stored and send is retried with the attempt count unchanged.
     */
    private void retryRequest(final ResultCallback callback, final String url1, final HashMap<String, String> params1, final FormDataType formDataType1, HashMap<String, String> reparams1, final int finalCount1, boolean rawErrorCheck1, String n) {
        if (n == null) {
            new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.finish();
                }
            });

        } else {
            nonce = n;
            send(url1, params1, formDataType1, reparams1, callback, finalCount1, rawErrorCheck1);
        }
    }



    static void addCredentials(HashMap<String, String> params) {
        params.put("username", userName);
        params.put("user", userName);
        params.put("nonce", nonce);
        params.put("password", buildPasswordHash());
        params.put("pass", buildPasswordHash());
    }

    private static String buildPasswordHash() {
        // The hash input is the nonce, then the user name, then the password, joined without
        // separators.
        String plainPassword = nonce + userName + password;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(plainPassword.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(Integer.toString((aMessageDigest & 0xff) + 0x100, 16).substring(1));
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
