/*
 * Runs a two-step carrier API exchange on a background AsyncTask and reports the outcome to a
 * SingtelCallback as integer status codes. Each public entry point stores any request values in
 * fields and starts a RequestTask with an operation number (1 check, 2 send OTP, 3 purchase),
 * which doInBackground maps to the matching private request method. Every request method first
 * posts with an empty nonce and reads a nonce from the comma-separated reply. It then posts again
 * with that nonce and a password recomputed from it, and the second reply decides the final
 * status. Timeouts report 4 and other exceptions 5.
 */
package com.elvalio.itelmobiledialer.profile.singtel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.elvalio.itelmobiledialer.profile.response.ApiResponseParser;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;
import com.elvalio.itelmobiledialer.util.HttpUtils;
import app.logging.AppLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

public final class SingtelClient {

    /**
     * Listener
     */
    SingtelCallback listener;
    /**
     * Account number and pin
     */
    String pin;
    /**
     * Sent as the "user" parameter and passed with pin to computeMd5Hash; the public methods do
     * nothing unless it starts with "65", and it must be non-null for that check to run.
     */
    String userName;
    Context context;
    /* Handler passed by the caller */
    Handler handler;
    /**
     * Request parameters
     */
    String packageId = null;
    /**
     * Set by purchasePackage just before the task starts and read later on the worker thread, so
     * the value sent is whatever the field holds when the request runs; packageId above follows
     * the same pattern for sendOtp and purchasePackage.
     */
    String otpToken = null;

    /**
     * Only stores its arguments; no request is made until one of the public methods is called.
     */
    public SingtelClient(Context rContext, Handler rHandler, String userName, String pin, SingtelCallback listener) {
        this.listener = listener;
        this.userName = userName;
        this.pin = pin;
        this.handler = rHandler;
        this.context = rContext;
    }

    /*
    Check the Singtel account
    */
    public final void checkSingtel() {
        // A userName that does not start with "65" gets no request and no callback at all.
        if (userName.startsWith("65")) {
            // From API 11 on, plain execute() runs tasks one at a time on a serial executor, so
            // THREAD_POOL_EXECUTOR is named to let requests run in parallel; older versions fall
            // back to execute().
            if (Build.VERSION.SDK_INT >= 11) {
                // The argument 1 makes doInBackground call checkSingtelRequest.
                new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
            } else {
                new RequestTask().execute(1);
            }
        }
    }

    /*
    Request an otp for the given singtel package
     */
    public final void sendOtp(String packageId) {
        if (userName.startsWith("65")) {
            // Stored before the task starts because sendOtpRequest reads it from the field on the
            // worker thread.
            this.packageId = packageId;
            if (Build.VERSION.SDK_INT >= 11) {
                // Operation 2 routes to sendOtpRequest.
                new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
            } else {
                new RequestTask().execute(2);
            }
        }
    }

    /*
    Purchase singtel package using OtpToken
     */
    public final void purchasePackage(String otpToken, String packageID) {
        if (userName.startsWith("65")) {
            // Both values are written before the task is created so purchasePackageRequest sees
            // them when it builds its parameters.
            this.packageId = packageID;
            this.otpToken = otpToken;
            if (Build.VERSION.SDK_INT >= 11) {
                // Operation 3 routes to purchasePackageRequest.
                new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
            } else {
                new RequestTask().execute(3);
            }
        }
    }

    /**
     * Check Singtel request
     */
    private void checkSingtelRequest() {
        String url = "";
        String response = "";
        HashMap<String, String> params;
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        // Runs on the worker thread, so every listener call from here, including early returns,
        // arrives on that thread and not the UI thread.
        try {
            String user;
            String pass;
            // Starts empty so the first request goes out without a server nonce; the reply to it
            // supplies the nonce for the second request.
            String nonce = "";
            PrintWriter wr;
            String nonceString;
            int responseCode;
            // Both requests in each method go to the same ApiResponseParser.carrierApiUrl.
            url = ApiResponseParser.carrierApiUrl;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            user = userName;
            // This first password is computed from the empty nonce; it is recomputed once the real
            // nonce arrives.
            pass = ServicePackage.computeMd5Hash(nonce, user, pin);
            params = new HashMap<String, String>();
            params.put("user", user);
            params.put("password", pass);
            params.put("nonce", nonce);
            params.put("type", "checkSingtel");
            nonceString = HttpUtils.buildQuery(params);
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // Fixed-length mode needs the exact byte count; getBytes() and PrintWriter both use
            // the platform default charset, so the length matches what wr.print writes, and a
            // mismatch would make the connection throw.
            connection.setFixedLengthStreamingMode(nonceString.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            wr = new PrintWriter(connection.getOutputStream());
            wr.print(nonceString);
            wr.close();
            // getResponseCode waits for the reply under the 20000 ms read timeout; a timeout
            // surfaces as SocketTimeoutException and status 4.
            responseCode = connection.getResponseCode();
            AppLogger.debug("HTTP status code " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader brNonce = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder noncebuilder = new StringBuilder();
                String nonceLine;
                // readLine strips line breaks, so a multi-line body is joined with no separator
                // before trimming.
                while ((nonceLine = brNonce.readLine()) != null) {
                    noncebuilder.append(nonceLine);
                }
                brNonce.close();
                response = noncebuilder.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                // Any non-200 status is treated as an empty body, which the nonce check below
                // turns into status 3.
                response = "";
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
            }

            //disconnect httpurlconnection
            connection.disconnect();

            // Expects comma-separated fields: the digits of the first field are the result code
            // and the second holds the nonce after "=". For "R110,n=ab12", res[0] reduces to "110"
            // and nonce becomes "ab12".
            String[] res = response.split(",");
            String headerError = res[0].replaceAll("[^0-9]", "");
            // Accepts 110, 106 and 109. An empty or non-matching code fails the first test and &&
            // stops before res[1] is read; a matching code with no comma makes res[1] throw
            // ArrayIndexOutOfBoundsException, reported as status 5.
            if ((headerError.equals("110") || headerError.equals("106") || headerError.equals("109")) && res[1] != null) {
                // If the field has no "=", indexOf returns -1 and the whole field becomes the
                // nonce.
                nonce = res[1].substring(res[1].indexOf("=") + 1);
                AppLogger.info("First Request ->Nonce Received=" + nonce);
            } else {
                // Status 3 ends the check without a second request.
                listener.onStatus(3);
                return;
            }
            url = ApiResponseParser.carrierApiUrl;
            connection1 = (HttpURLConnection) new URL(url).openConnection();
            connection1.setConnectTimeout(20000);
            connection1.setReadTimeout(20000);
            user = userName;
            // Same parameters as the first request, but with the received nonce and a password
            // recomputed from it.
            pass = ServicePackage.computeMd5Hash(nonce, user, pin);
            params = new HashMap<String, String>();
            params.put("user", user);
            params.put("password", pass);
            params.put("nonce", nonce);
            params.put("type", "checkSingtel");
            String checkSingtel = HttpUtils.buildQuery(params);
            connection1.setDoOutput(true);
            connection1.setRequestMethod("GET");
            connection1.setFixedLengthStreamingMode(checkSingtel.getBytes().length);
            connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection1.getOutputStream());
            writer.print(checkSingtel);
            writer.close();
            responseCode = connection1.getResponseCode();
            AppLogger.debug("HTTP status code " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection1.getInputStream();
                BufferedReader brNonce = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder noncebuilder = new StringBuilder();
                String nonceLine;
                while ((nonceLine = brNonce.readLine()) != null) {
                    noncebuilder.append(nonceLine);
                }
                brNonce.close();
                response = noncebuilder.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                response = "";
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
            }
            connection1.disconnect();
            // The outcome rests on ApiResponseParser.isSuccessResponse: 61 when it accepts the
            // second reply, 71 otherwise, including the empty body left by a non-200 status.
            if (ApiResponseParser.isSuccessResponse(response)) {
                listener.onStatus(61);
            } else {
                listener.onStatus(71);
            }
        } catch (SocketTimeoutException e) {
            AppLogger.exception(e);
            listener.onStatus(4);
        } catch (Exception e) {
            AppLogger.exception(e);
            listener.onStatus(5);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (connection1 != null) {
                connection1.disconnect();
            }
        }
    }

    /**
     * Send Singtel otp request
     */
    private void sendOtpRequest() {
        String url = "";
        String response = "";
        HashMap<String, String> params;
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        try {
            // As in the check, the first request is sent with an empty nonce and a password
            // computed from it.
            String nonce = "";
            url = ApiResponseParser.carrierApiUrl;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String user = userName;
            String pass = ServicePackage.computeMd5Hash(nonce, user, pin);
            params = new HashMap<String, String>();
            params.put("user", user);
            params.put("password", pass);
            params.put("nonce", nonce);
            params.put("type", "sendOTP");
            // packageID comes from the field set by sendOtp and is sent in both requests of this
            // exchange.
            params.put("packageID", packageId);
            String nonceString = HttpUtils.buildQuery(params);
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(nonceString.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter wr = new PrintWriter(connection.getOutputStream());
            wr.print(nonceString);
            wr.close();
            int responseCode = connection.getResponseCode();
            AppLogger.debug("HTTP status code " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader brNonce = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder noncebuilder = new StringBuilder();
                String nonceLine;
                while ((nonceLine = brNonce.readLine()) != null) {
                    noncebuilder.append(nonceLine);
                }
                brNonce.close();
                response = noncebuilder.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                response = "";
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
            }

            connection.disconnect();

            String[] result1 = response.split(",");
            String headerError1 = result1[0].replaceAll("[^0-9]", "");
            // Only 110 and 106 are accepted here; otherwise the stripped code, possibly empty,
            // goes to onStatusMessage with status 3 and no second request is made.
            if ((headerError1.equals("110") || headerError1.equals("106")) && result1[1] != null) {
                nonce = result1[1].substring(result1[1].indexOf("=") + 1);
                AppLogger.info("First Request ->Nonce Received=" + nonce);
            } else {
                listener.onStatusMessage(3, headerError1);
                return;
            }
            url = ApiResponseParser.carrierApiUrl;
            connection1 = (HttpURLConnection) new URL(url).openConnection();
            connection1.setConnectTimeout(20000);
            connection1.setReadTimeout(20000);
            user = userName;
            // The second request repeats the first one's fields with the received nonce and a
            // password recomputed from it.
            pass = ServicePackage.computeMd5Hash(nonce, user, pin);
            params = new HashMap<String, String>();
            params.put("user", user);
            params.put("password", pass);
            params.put("nonce", nonce);
            params.put("type", "sendOTP");
            params.put("packageID", packageId);
            String sendOtp = HttpUtils.buildQuery(params);
            connection1.setDoOutput(true);
            connection1.setRequestMethod("GET");
            connection1.setFixedLengthStreamingMode(sendOtp.getBytes().length);
            connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection1.getOutputStream());
            writer.print(sendOtp);
            writer.close();
            int responseCode1 = connection1.getResponseCode();
            AppLogger.debug("HTTP status code " + responseCode1);
            if (responseCode1 == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection1.getInputStream();
                BufferedReader brNonce = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder noncebuilder = new StringBuilder();
                String nonceLine;
                while ((nonceLine = brNonce.readLine()) != null) {
                    noncebuilder.append(nonceLine);
                }
                brNonce.close();
                response = noncebuilder.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                response = "";
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode1);
            }

            connection1.disconnect();
            // The result of ApiResponseParser.cleanResponse selects the status; an empty result,
            // as after a non-200 reply, gives 6 and returns before the switch.
            String responseError = ApiResponseParser.cleanResponse(response);
            if (responseError.length() == 0) {
                listener.onStatus(6);
                return;
            }
            // The string switch matches exact text: "0" gives 21, "1" gives 31, "136" gives 41,
            // and any other value, for example "01", gives 5.
            switch (responseError) {
                case "0":
                    listener.onStatus(21);
                    break;
                case "1":
                    listener.onStatus(31);
                    break;
                case "136":
                    listener.onStatus(41);
                    break;
                default:
                    listener.onStatus(5);
                    break;
            }
        } catch (SocketTimeoutException e) {
            AppLogger.exception(e);
            listener.onStatus(4);
        } catch (Exception e) {
            AppLogger.exception(e);
            listener.onStatus(5);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (connection1 != null) {
                connection1.disconnect();
            }
        }
    }

    /**
     * Purchase Singtel request
     */
    private void purchasePackageRequest() {
        String url = "";
        String response = "";
        HashMap<String, String> params;
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        try {
            String nonce = "";
            url = ApiResponseParser.carrierApiUrl;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String user = userName;
            String pass = ServicePackage.computeMd5Hash(nonce, user, pin);
            params = new HashMap<String, String>();
            params.put("user", user);
            params.put("password", pass);
            params.put("nonce", nonce);
            params.put("type", "purchaseSingtelPackage");
            // otpToken and packageID come from the fields set by purchasePackage and go into both
            // requests of the purchase.
            params.put("otpToken", otpToken);
            params.put("packageID", packageId);
            String nonceString = HttpUtils.buildQuery(params);
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(nonceString.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter wr = new PrintWriter(connection.getOutputStream());
            wr.print(nonceString);
            wr.close();
            int responseCode = connection.getResponseCode();
            AppLogger.debug("HTTP status code " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader brNonce = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder noncebuilder = new StringBuilder();
                String nonceLine;
                while ((nonceLine = brNonce.readLine()) != null) {
                    noncebuilder.append(nonceLine);
                }
                brNonce.close();
                response = noncebuilder.toString().trim();
                AppLogger.debug("Response before parsing " + response);

            } else {
                response = "";
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
            }

            connection.disconnect();
            String[] result1 = response.split(",");
            String headerError1 = result1[0].replaceAll("[^0-9]", "");
            // Same accepted codes as sendOtpRequest, 110 or 106; otherwise status 3 with the
            // stripped code as the message.
            if ((headerError1.equals("110") || headerError1.equals("106")) && result1[1] != null) {
                nonce = result1[1].substring(result1[1].indexOf("=") + 1);
                AppLogger.info("First Request ->Nonce Received=" + nonce);

            } else {
                listener.onStatusMessage(3, headerError1);
                return;
            }
            url = ApiResponseParser.carrierApiUrl;
            connection1 = (HttpURLConnection) new URL(url).openConnection();
            connection1.setConnectTimeout(20000);
            connection1.setReadTimeout(20000);
            user = userName;
            // Recomputed with the received nonce before the second request is built.
            pass = ServicePackage.computeMd5Hash(nonce, user, pin);
            params = new HashMap<String, String>();
            params.put("user", user);
            params.put("password", pass);
            params.put("nonce", nonce);
            params.put("type", "purchaseSingtelPackage");
            params.put("otpToken", otpToken);
            params.put("packageID", packageId);
            String buyPackage = HttpUtils.buildQuery(params);
            connection1.setDoOutput(true);
            connection1.setRequestMethod("GET");
            connection1.setFixedLengthStreamingMode(buyPackage.getBytes().length);
            connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection1.getOutputStream());
            writer.print(buyPackage);
            writer.close();
            int responseCode1 = connection1.getResponseCode();
            AppLogger.debug("HTTP status code " + responseCode1);
            if (responseCode1 == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection1.getInputStream();
                BufferedReader brNonce = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder noncebuilder = new StringBuilder();
                String nonceLine;
                while ((nonceLine = brNonce.readLine()) != null) {
                    noncebuilder.append(nonceLine);
                }
                brNonce.close();
                response = noncebuilder.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                response = "";
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode1);
            }
            connection1.disconnect();

            // On failure the reply is split on the literal "<br/>" and the trimmed second segment
            // becomes the message with 92; for "x<br/> abc " the message is "abc", and a reply
            // without "<br/>" gives an empty message.
            if (ApiResponseParser.isSuccessHtmlResponse(response)) {
                listener.onStatus(91);
            } else {
                String[] res = response.split("<br/>");
                listener.onStatusMessage(92, res.length > 1 ? res[1].trim() : "");
            }
        } catch (SocketTimeoutException e) {
            AppLogger.exception(e);
            listener.onStatus(4);
        } catch (Exception e) {
            AppLogger.exception(e);
            listener.onStatus(5);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (connection1 != null) {
                connection1.disconnect();
            }
        }
    }

    /**
     * Class for Async Task
     */
    private final class RequestTask extends AsyncTask<Integer, String, String> {
        /**
         * An AsyncTask instance can run only once, so the public methods create a new one on each
         * call.
         */
        RequestTask() {
            super();
        }

        /**
         * while Async task running, doInBackground function will run
         */
        @Override
        protected final String doInBackground(Integer... param) {
            // param[0] is the operation number passed to execute; calling with no argument would
            // throw ArrayIndexOutOfBoundsException on the worker thread.
            int task = param[0];
            // Numbers other than 1, 2 and 3 run nothing and produce no callback.
            switch (task) {
                case 1:
                    checkSingtelRequest();
                    break;
                case 2:
                    sendOtpRequest();
                    break;
                case 3:
                    purchasePackageRequest();
                    break;

            }

            // The returned string is not used to report results; the request methods call the
            // listener themselves.
            return "";
        }

        /**
         * Called before doInBackground function run
         */
        @Override
        protected final void onPreExecute() {
            // Adds nothing beyond the superclass; no setup happens on the UI thread before the
            // request.
            super.onPreExecute();
        }

        /**
         * called after doInBackground return value
         */
        @Override
        protected final void onPostExecute(String result) {
            // Also only defers to the superclass, so nothing is posted back to the UI thread;
            // listener calls have already happened on the worker thread.
            super.onPostExecute(result);
        }

    }


}
