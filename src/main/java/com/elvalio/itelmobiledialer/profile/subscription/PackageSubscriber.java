/*
 * Runs authenticated calls to the package, payment and history endpoints named in ApiEndpoints on
 * AsyncTask workers, and reports each outcome to a ResponseCallback as an integer code, sometimes
 * with a string payload. Each public start method first stores its inputs in instance fields and
 * then launches an AutoRenewTask with an action code. runAction maps that code to one private
 * request method, which reads those fields later on the worker thread. Most request methods run a
 * two-step handshake. The first request is signed with an empty nonce. The reply's status 110 or
 * 106 carries a nonce. The second request, signed with that nonce, gets a reply that
 * ServicePackage parses into the shared lists or that is passed on as text. Timeouts report 4,
 * other exceptions mostly 5, and every listener call happens on the worker thread.
 */
package com.elvalio.itelmobiledialer.profile.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.profile.Purchase.WebPaymentActivity;
import com.elvalio.itelmobiledialer.profile.data.DateRangeDialog;
import com.elvalio.itelmobiledialer.util.HttpUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// Starts package and payment requests as background tasks and reports their results to a listener.
public final class PackageSubscriber {

    /**
     * Target list for ServicePackage.parseCreditShares in fetchPossibleAmount and
     * requestPackageGroups. This class never assigns it; it is package-private, so same-package
     * code can set it before those actions run.
     */
    ArrayList<CreditShare> items;
    String extraValue;
    /**
     * Receives every outcome of every action. It is called from inside doInBackground, so its
     * methods run on the AsyncTask worker thread; a listener that touches views has to move to the
     * main thread itself.
     */
    ResponseCallback listener;
    /**
     * Caller-supplied list, stored by reference, that the package parsers fill:
     * parseSubscribedPackages, parseStatusPackages, parseAvailablePackages and
     * parsePackageRecords. The caller reads it after a success code such as 21 or 41 arrives.
     */
    ArrayList<ServicePackage> availablePackages;
    /**
     * user and pin never leave the device as given for the password. Each request sends
     * ServicePackage.computeMd5Hash(nonce, user, pin) instead, first with an empty nonce and then
     * with the server's nonce. user itself is sent as the user parameter.
     */
    String user;
    String pin;
    ArrayList<PackageGroup> packages;
    Handler uiHandler;
    Context context;
    /**
     * Sent as the text "true" or "false" through balancePack + "" by the available-packages and
     * share requests. Nothing in this class changes it from its initial true.
     */
    boolean balancePack = true;
    /**
     * Null until a payment starter sets it. fetchPaymentGateway and fetchPaymentGatewayAlt add an
     * amount parameter only when it is non-null, while sendPaymentWithAmount always puts it into
     * the map.
     */
    String amount = null;
    String paymentGatewayType;
    /**
     * fromTime, toTime and currentTime are written by the history starters and read later on the
     * worker thread. They go to the server exactly as the caller formatted them; this class
     * neither parses nor checks them.
     */
    String fromTime;
    String toTime;
    String currentTime;
    /**
     * Sent as groupID by requestPackagesByGroup. Only the second constructor sets it; the third
     * sets it to null.
     */
    String groupId;
    /**
     * Set by startFetchPaymentGateway and startRequestSharePackage. fetchPaymentGateway
     * substitutes "-1" when it is null or empty; the share requests send it as given.
     */
    String packageId;
    /**
     * Set by the third constructor and by startRequestSharePackage. It is sent by
     * requestAvailablePackagesForShare, requestPackagesWithParsedNonce and both share requests.
     */
    String sharedWithClient;
    /**
     * Sent as the description field by subscribe (action 8). This class never assigns it.
     */
    String accountNumber;
    /**
     * Type value for both requests of requestSubscribedPackages. fetchSubscribedPackages writes
     * the same text as a literal instead.
     */
    private static final String GET_SUBSCRIBED_PACKAGES_API = "getSubscribedPackages";

    /**
     * Stores the collaborators and credentials only. groupId, sharedWithClient and the payment and
     * range fields stay null until a start method or another constructor supplies them.
     */
    public PackageSubscriber(Context context,
                             Handler handler,
                             String user,
                             String pin,
                             ArrayList<ServicePackage> availablePackages,
                             ResponseCallback listener) {
        this.listener = listener;
        this.user = user;
        this.pin = pin;
        this.packages = null;
        this.availablePackages = availablePackages;
        this.uiHandler = handler;
        this.context = context;
    }

    public PackageSubscriber(Context context,
                             Handler handler,
                             String user,
                             String pin,
                             ArrayList<ServicePackage> availablePackages,
                             ResponseCallback listener, String groupId) {
        this.listener = listener;
        this.user = user;
        this.pin = pin;
        this.packages = null;
        this.availablePackages = availablePackages;
        this.uiHandler = handler;
        this.context = context;
        // The only place groupId gets a value, so only instances built through this constructor
        // send a real groupID from startRequestPackagesByGroup.
        this.groupId = groupId;
    }

    // The byte parameter only tells this constructor apart from the one taking a group id.
    public PackageSubscriber(Context context,
                             Handler handler,
                             String user,
                             String pin,
                             ArrayList<ServicePackage> availablePackages,
                             ResponseCallback listener, String sharedWithClient, byte i) {
        this.listener = listener;
        this.user = user;
        this.pin = pin;
        this.packages = null;
        this.availablePackages = availablePackages;
        this.uiHandler = handler;
        this.context = context;
        // groupId is left null here. sharedWithClient below is what
        // requestAvailablePackagesForShare sends until startRequestSharePackage replaces it.
        this.groupId = null;
        this.sharedWithClient = sharedWithClient;
    }

    /**
     * Action 23 runs requestAvailablePackagesForShare. executeOnExecutor exists only from API 11,
     * and THREAD_POOL_EXECUTOR lets this request run beside other tasks instead of queuing behind
     * them on the serial default. Older devices fall back to plain execute().
     */
    public final void startRequestAvailablePackagesForShare() {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{23});
        } else {
            new AutoRenewTask().execute(new Integer[]{23});
        }
    }

    /**
     * Action 6 runs requestPackagesByGroup, which sends the groupId given to the second
     * constructor and fills availablePackages through parseStatusPackages.
     */
    public final void startRequestPackagesByGroup() {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{6});
        } else {
            new AutoRenewTask().execute(new Integer[]{6});
        }
    }

    /**
     * Action 21 runs requestPackagesJson, the JSON variant on packageHandlerUrl that fills
     * availablePackages through parseAvailablePackages.
     */
    public final void startRequestPackagesJson() {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{21});
        } else {
            new AutoRenewTask().execute(new Integer[]{21});
        }
    }

    /**
     * Stores amount and packageId, then launches action 25, fetchPaymentGateway. The worker reads
     * these fields only when it runs. A later starter call that overwrites them before then
     * changes what this request sends.
     */
    public final void startFetchPaymentGateway(String amount, String packageId) {
        this.amount = amount;
        this.packageId = packageId;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{25});
        } else {
            new AutoRenewTask().execute(new Integer[]{25});
        }
    }

    /**
     * Action 24, requestSharePackage. The two fields set here become the packageID and
     * sharedWithClient parameters of both handshake requests.
     */
    public final void startRequestSharePackage(String packageId, String sharedWithClient) {
        this.packageId = packageId;
        this.sharedWithClient = sharedWithClient;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{24});
        } else {
            new AutoRenewTask().execute(new Integer[]{24});
        }
    }

    /**
     * Action 22, requestSubscribedPackages. That method broadcasts the show-loader intent before
     * its first request and the hide-loader intent when it finishes.
     */
    public final void startRequestSubscribedPackages() {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{22});
        } else {
            new AutoRenewTask().execute(new Integer[]{22});
        }
    }

    /**
     * Action 12, fetchOutgoingCalls. fromTime and toTime go only into its second request, as
     * from_time and to_time.
     */
    public final void startFetchOutgoingCalls(String fromTime, String toTime) {
        this.fromTime = fromTime;
        this.toTime = toTime;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{12});
        } else {
            new AutoRenewTask().execute(new Integer[]{12});
        }
    }

    /**
     * Action 17, fetchSmsHistory. The range is sent in both of its requests, together with
     * service_type "1".
     */
    public final void startFetchSmsHistory(String fromTime, String toTime) {
        this.fromTime = fromTime;
        this.toTime = toTime;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{17});
        } else {
            new AutoRenewTask().execute(new Integer[]{17});
        }
    }

    /**
     * Action 13, fetchPackageHistory. All three values go into both requests under the snake_case
     * keys from_time, to_time and current_time.
     */
    public final void startFetchPackageHistory(String fromTime, String toTime, String currentTime) {
        this.currentTime = currentTime;
        this.fromTime = fromTime;
        this.toTime = toTime;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{13});
        } else {
            new AutoRenewTask().execute(new Integer[]{13});
        }
    }

    /**
     * Action 14, fetchPackageShareHistory. It sends the same three parameters under the same keys
     * as the package history.
     */
    public final void startFetchPackageShareHistory(String fromTime, String toTime, String currentTime) {
        this.currentTime = currentTime;
        this.fromTime = fromTime;
        this.toTime = toTime;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{14});
        } else {
            new AutoRenewTask().execute(new Integer[]{14});
        }
    }

    /**
     * Action 15, fetchCreditShareHistory. Its requests use the camelCase keys fromTime, toTime and
     * currentTime instead of the snake_case ones.
     */
    public final void startFetchCreditShareHistory(String fromTime, String toTime, String currentTime) {
        this.currentTime = currentTime;
        this.fromTime = fromTime;
        this.toTime = toTime;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{15});
        } else {
            new AutoRenewTask().execute(new Integer[]{15});
        }
    }

    /**
     * Action 16, fetchRechargeHistory, which also uses the camelCase range keys.
     */
    public final void startFetchRechargeHistory(String fromTime, String toTime, String currentTime) {
        this.currentTime = currentTime;
        this.fromTime = fromTime;
        this.toTime = toTime;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{16});
        } else {
            new AutoRenewTask().execute(new Integer[]{16});
        }
    }

    /**
     * The package id travels as the second Integer of the task arguments rather than through a
     * field. Each launched task keeps its own id, and runAction reads it as integers[1].
     */
    public final void startSubscribePackage(int packageId) {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{2, packageId});
        } else {
            new AutoRenewTask().execute(new Integer[]{2, packageId});
        }
    }

    /**
     * Action 18, payWithEcMobile. It makes one request and returns the received nonce through
     * onError(221, nonce) instead of sending a second request.
     */
    public final void startPayWithEcMobile() {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{18});
        } else {
            new AutoRenewTask().execute(new Integer[]{18});
        }
    }

    /**
     * Sets amount and paymentGatewayType, then runs action 19, sendPaymentWithAmount, which posts
     * both to allowedToRechargeUrl on each of its two requests.
     */
    public final void startTaskCode19(String str, String str2) {
        this.amount = str;
        this.paymentGatewayType = str2;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{19});
        } else {
            new AutoRenewTask().execute(new Integer[]{19});
        }
    }

    /**
     * Action 4, with the flag as second argument. Plain execute() means that on API 11 and later
     * this task goes to AsyncTask's serial executor. It therefore waits behind any other task
     * started with execute(), unlike the other starters on newer devices.
     */
    public final void startUpdateAutoRenew(int autoRenew) {
        new AutoRenewTask().execute(new Integer[]{4, autoRenew});
    }

    /**
     * Action 20. This is a single request with no nonce step. It posts paymentType
     * getPossibleAmount with the empty-nonce password to rechargeUrl, hands the reply to
     * parseCreditShares with items, and reports 251 when that returns true and 261 when it returns
     * false.
     */
    private void fetchPossibleAmount() {
        String response = "";
        // Each request method calls these two HttpUtils setups before it opens any connection.
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(ApiEndpoints.rechargeUrl);
            HttpUtils.buildQuery(new HashMap<String, String>());
            url = new URL(ApiEndpoints.rechargeUrl);
            conn = (HttpURLConnection) url.openConnection();
            // 20 * 1000 ms gives 20-second connect and read limits. A connect or read that takes
            // longer throws SocketTimeoutException, which the first catch reports as 4.
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            // With an empty nonce this is the same first-step password that every handshake in
            // this class starts with.
            String password = ServicePackage.computeMd5Hash("", user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("paymentType", "getPossibleAmount");

            String query = HttpUtils.buildQuery(params);

            // HttpURLConnection switches a GET to POST when getOutputStream is called with output
            // enabled, so the encoded form below travels as a request body.
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            // The declared length counts bytes in the platform default charset. The PrintWriter
            // below encodes with that same charset, so the length matches what is written; if they
            // differed, the connection would throw while sending.
            conn.setFixedLengthStreamingMode(query.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(query);
            out.close();

            // getResponseCode finishes sending the body and blocks until the status line arrives
            // or the read timeout fires.
            int status = conn.getResponseCode();
            AppLogger.debug("HTTP status code " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                // readLine drops line breaks, so a multi-line body becomes one string. For
                // example, "a" and "b" on two lines become "ab".
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
                in.close();
                response = result.toString();
                response = response.trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + status);
            }
            // Disconnected once the body is read. The finally block also disconnects, which covers
            // the paths that throw before this line.
            conn.disconnect();

            // A non-200 reply leaves response empty, and that empty text is still handed to
            // parseCreditShares. Its boolean alone picks 251 or 261.
            if (ServicePackage.parseCreditShares(response, items)) {
                listener.onResult(251);
            } else {
                listener.onResult(261);
            }
            return;
        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Both loader methods use the same action string, so receivers can tell them apart only by
     * which boolean extra is present. LocalBroadcastManager queues the intent and delivers it on
     * the main thread, so calling it from the worker is allowed.
     */
    private void showLoader() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_SHOW_LOADER_IN_PACKAGE", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sent from the finally blocks of requestSubscribedPackages and fetchSubscribedPackages. Every
     * showLoader there is therefore followed by a hide, even after an exception.
     */
    private void hideLoader() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_HIDE_LOADER_IN_PACKAGE", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Action 19. It sends amount and paymentGatewayType to allowedToRechargeUrl through the nonce
     * handshake. The second reply is judged by ApiEndpoints.isSuccessResponse, which gives 231 or
     * 241. A first reply without a nonce status reports 3.
     */
    private void sendPaymentWithAmount() {
        HttpURLConnection conn = null, conn2 = null;
        URL url;
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        try {
            // Both steps post to the same URL. Only the nonce and the password derived from it
            // differ between the two requests.
            url = new URL(ApiEndpoints.allowedToRechargeUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);

            String password = ServicePackage.computeMd5Hash("", user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", password);
            params.put("nonce", "");
            // Both values come from startTaskCode19 and are put into the map unchanged on both
            // requests.
            params.put("amount", this.amount);
            params.put("paymentGatewayType", this.paymentGatewayType);
            String query = HttpUtils.buildQuery(params);

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(query.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(query);
            out.close();

            int status = conn.getResponseCode();
            AppLogger.debug("HTTP status code " + status);
            String response = "";

            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
                in.close();
                response = result.toString();
                response = response.trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + status);
            }
            // The first connection closes before the second opens, so the two exchanges never
            // overlap.
            conn.disconnect();

            // Example: the reply "code=109,key=ab12" splits into "code=109" and "key=ab12".
            // Stripping non-digits from the first token gives "109", and the nonce becomes "ab12".
            String[] responseTokens = response.split(",");
            response = responseTokens[0].replaceAll("[^0-9]", "");

            String nonce = "";
            // Unlike the other handshakes, this one also accepts 109 as a nonce-carrying status. A
            // matching status in a reply without a comma leaves no token 1; the index then throws,
            // and the general catch reports 5.
            if (!(response.equals("110") || response.equals("106") || response.equals("109")) || responseTokens[1] == null) {
                listener.onResult(3);
                return;
            } else {
                // success but nonce received, resend request with nonce.
                nonce = responseTokens[1].substring(responseTokens[1].indexOf("=") + 1);
                // The nonce is the text after the first '=' of token 1. If there is no '=',
                // indexOf gives -1, the start becomes 0 and the whole token is used.
                AppLogger.info("First Request ->Nonce Received=" + nonce);
                url = new URL(ApiEndpoints.allowedToRechargeUrl);
                conn2 = (HttpURLConnection) url.openConnection();
                conn2.setConnectTimeout(20 * 1000);
                conn2.setReadTimeout(20 * 1000);
                // Deriving the password from the received nonce is what turns the second request
                // into the signed one. The other parameters repeat the first request.
                password = ServicePackage.computeMd5Hash(nonce, user, pin);
                params = new HashMap<>();
                params.put("user", user);
                params.put("password", password);
                params.put("nonce", nonce);
                params.put("amount", this.amount);
                params.put("paymentGatewayType", this.paymentGatewayType);
                query = HttpUtils.buildQuery(params);

                conn2.setDoOutput(true);
                conn2.setRequestMethod("GET");
                conn2.setFixedLengthStreamingMode(query.getBytes().length);
                conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                out = new PrintWriter(conn2.getOutputStream());
                out.print(query);
                out.close();

                status = conn2.getResponseCode();
                AppLogger.debug("HTTP status code " + status);
                response = "";
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        result.append(line);
                    }
                    in.close();
                    response = result.toString();
                    response = response.trim();
                    AppLogger.debug("Response before parsing " + response);
                } else {
                    AppLogger.error("HTTP status code is not http ok!!!. status code : " + status);
                }
                conn2.disconnect();

                // An HTTP error on the second request leaves response empty, and that empty text
                // still goes through isSuccessResponse to choose between 231 and 241.
                if (ApiEndpoints.isSuccessResponse(response)) {
                    listener.onResult(231);
                } else {
                    listener.onResult(241);
                }
                return;
            }
        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        } finally {
            // Both connections are disconnected here on every path, including returns and
            // exceptions inside the try.
            if (conn != null) {
                conn.disconnect();
            }
            if (conn2 != null) {
                conn2.disconnect();
            }
        }
    }

    /**
     * Action 18. It makes one request to WebPaymentActivity.PAYMENT_URL with only user, password
     * and an empty nonce, then hands the nonce from the reply to the listener. No payment data is
     * sent from here.
     */
    private void payWithEcMobile() {
        HttpURLConnection conn = null;
        URL url;
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        try {
            url = new URL(WebPaymentActivity.PAYMENT_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            // The empty-nonce password, the same one each first step uses.
            String password = ServicePackage.computeMd5Hash("", user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", password);
            params.put("nonce", "");
            String query = HttpUtils.buildQuery(params);
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(query.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(query);
            out.close();

            int status = conn.getResponseCode();
            AppLogger.debug("HTTP status code " + status);
            String response = "";

            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
                in.close();
                response = result.toString();
                response = response.trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + status);
            }
            // The reply is logged and then parsed in full text form; conn stays open until the
            // finally block closes it.
            AppLogger.info("PayWithECMobile Response" + response);
            // Split on commas like the package handshakes. For example, "code=106,key=ab12" gives
            // status "106" and nonce "ab12".
            String[] responseTokens = response.split(",");
            response = responseTokens[0].replaceAll("[^0-9]", "");
            String nonce = "";

            // Only 110 and 106 count here; 109, which sendPaymentWithAmount accepts, reports 3
            // from this method.
            if (!(response.equals("110") || response.equals("106")) || responseTokens[1] == null) {
                listener.onResult(3);
                return;
            } else {
                // nonce received, hand it to the listener for the web payment
                nonce = responseTokens[1].substring(responseTokens[1].indexOf("=") + 1);
                // The nonce has been cut from token 1 after its first '=', or is the whole token
                // when there is no '='.
                AppLogger.info("PayWithECMobile ->Nonce Received=" + nonce);
                password = ServicePackage.computeMd5Hash(nonce, user, pin);
                // The nonce goes back as the payload of onError with code 221. No second request
                // is made in this method, so the caller decides what to do with it.
                listener.onError(221, nonce);
                return;
            }
        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        } finally {
            // Closes the single connection on every path, including the early returns above.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Two-step request: the first call obtains a nonce, the second sends the
     * hashed credentials with it and reports the parsed result to the listener.
     */
    private void fetchPackageHistory() {
        HttpURLConnection conn = null;
        HttpURLConnection conn2 = null;
        try {
            HttpUtils.setupTrustManager();
            HttpUtils.setupHostnameVerifier();
            // Both steps post to packageHistoryUrl. The range fields go into both requests
            // unchanged.
            conn = (HttpURLConnection) new URL(ApiEndpoints.packageHistoryUrl).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            String res = "";
            String nonce = "";
            // nonce is still empty here, so this is the first-step password; the same variable is
            // reassigned from the server's nonce later.
            String md5_hash = ServicePackage.computeMd5Hash(nonce, user, pin);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("user", user);
            map.put("password", md5_hash);
            map.put("nonce", nonce);
            // The snake_case keys from_time, to_time and current_time are used here, as in
            // fetchPackageShareHistory. The credit-share and recharge histories use camelCase
            // instead.
            map.put("from_time", fromTime);
            map.put("to_time", toTime);
            map.put("current_time", currentTime);

            // buildQuery turns the map into the form body that the streaming length below is
            // computed from.
            String requestParameters = HttpUtils.buildQuery(map);

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(requestParameters.getBytes().length);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            final PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(requestParameters);
            out.close();
            int status = conn.getResponseCode();
            AppLogger.logDebug("HTTP status code " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                final BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream())
                );
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                res = response.toString().trim();
                AppLogger.logDebug("Response before parsing " + res);
            } else {
                AppLogger.logError("HTTP status code is not http ok!!!. status code : " + status);
            }

            // res is empty when the first HTTP status was not 200, and that empty text still goes
            // through the status check below.
            AppLogger.logInfo("getSubscribedPackageDetails Response" + res);

            // "".split(",") yields one empty token. After an HTTP error the status is therefore
            // "", and the check below reports failure without reading token 1.
            String[] tokens = res.split(",");
            // Every non-digit is removed, so "errorCode=110" becomes "110". Digits inside a key
            // survive too: "e2=110" becomes "2110" and fails the status check.
            String status_code = tokens[0].replaceAll("[^0-9]", "");

            // && binds tighter than ||, so this reads as (not 110 and not 106) or token 1 is null.
            // The failure goes through onError(3, status_code), so the caller also receives the
            // stripped digits.
            if (!status_code.equals("110") && !status_code.equals("106") || tokens[1] == null) {
                listener.onError(3, status_code);
                return;
            }
            // For "nonce=ab12" this yields "ab12". Without '=', indexOf returns -1, the start
            // becomes 0, and the whole token is taken as the nonce.
            nonce = tokens[1].substring(tokens[1].indexOf("=") + 1);

            AppLogger.logInfo("getSubscribedPackageDetails ->Nonce Received=" + nonce);

            // A fresh connection is needed because the first one was consumed by its own request
            // and response.
            conn2 = (HttpURLConnection) new URL(ApiEndpoints.packageHistoryUrl).openConnection();
            conn2.setConnectTimeout(20000);
            conn2.setReadTimeout(20000);
            // Password for the signed step, derived from the received nonce together with user and
            // pin.
            md5_hash = ServicePackage.computeMd5Hash(nonce, user, pin);

            map = new HashMap<String, String>();
            map.put("user", user);
            map.put("password", md5_hash);
            map.put("nonce", nonce);
            map.put("from_time", fromTime);
            map.put("to_time", toTime);
            map.put("current_time", currentTime);

            requestParameters = HttpUtils.buildQuery(map);

            conn2.setDoOutput(true);
            conn2.setRequestMethod("GET");
            conn2.setFixedLengthStreamingMode(requestParameters.getBytes().length);
            conn2.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            final PrintWriter out2 = new PrintWriter(conn2.getOutputStream());
            out2.print(requestParameters);
            out2.close();
            status = conn2.getResponseCode();
            AppLogger.logDebug("HTTP status code " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                final BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn2.getInputStream())
                );
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                res = response.toString().trim();
                AppLogger.logDebug("Response before parsing " + res);
            } else {
                AppLogger.logError("HTTP status code is not http ok!!!. status code : " + status);
                // Reset so an HTTP error on the second request is judged as an empty reply rather
                // than reusing the first reply still held in res.
                res = "";
            }

            AppLogger.logInfo("Subscription Detail Response" + res);

            // Lines were joined without separators, so only the server's "<br/>" markers divide
            // the body; the first segment carries the status.
            tokens = res.split("<br/>");
            AppLogger.logInfo("res[0]" + tokens[0]);

            // There are three outcomes. Status digits "0" send the whole reply as onError(131,
            // res); "1" reports onResult(141); any other value, including "" after an HTTP error,
            // goes to onError(141, digits). Example: "errorCode=0<br/>row" strips to "0" and gives
            // 131.
            if(tokens[0].replaceAll("[^0-9]", "").equals("0")){
                listener.onError(131, res);
                return;
            }else if(tokens[0].replaceAll("[^0-9]", "").equals("1")){
                listener.onResult(141);
                return;
            }else{
                listener.onError(141, tokens[0].replaceAll("[^0-9]", ""));
                return;
            }
        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
            return;
        } catch (SocketException e) {
            AppLogger.logException(e);
            listener.onResult(55);
            return;
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (conn2 != null) {
                conn2.disconnect();
            }
        }
    }

    /**
     * Same handshake as fetchPackageHistory, against packageShareHistoryUrl with the same
     * snake_case range keys. A failed first step reports onResult(3) without a status payload, and
     * the second reply has only two outcomes.
     */
    private void fetchPackageShareHistory() {
        HttpURLConnection conn = null;
        HttpURLConnection conn2 = null;

        try {

            HttpUtils.setupTrustManager();
            HttpUtils.setupHostnameVerifier();
            conn = (HttpURLConnection) new URL(ApiEndpoints.packageShareHistoryUrl).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            String res = "";
            String nonce = "";
            String md5_hash = ServicePackage.computeMd5Hash(nonce, user, pin);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("user", user);
            map.put("password", md5_hash);
            map.put("nonce", nonce);
            map.put("from_time", fromTime);
            map.put("to_time", toTime);
            map.put("current_time", currentTime);
            String requestParameters = HttpUtils.buildQuery(map);

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(requestParameters.getBytes().length);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            final PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(requestParameters);
            out.close();
            int status = conn.getResponseCode();
            AppLogger.logDebug("HTTP status code " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                final BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream())
                );

                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                res = response.toString().trim();
                AppLogger.logDebug("Response before parsing " + res);
            } else {
                AppLogger.logError("HTTP status code is not http ok!!!. status code : " + status);
            }

            // res stays empty after a non-200 first reply; the status check below then sees "" and
            // reports 3.
            AppLogger.logInfo("getSubscribedPackageDetails Response" + res);

            // Comma split of the first reply. For example, "code=110,key=ab12" gives status "110"
            // and nonce "ab12".
            String[] tokens = res.split(",");
            String status_code = tokens[0].replaceAll("[^0-9]", "");

            // Read as (not 110 and not 106) or token 1 is null, because && binds tighter than ||.
            // A first reply without a nonce status reports 3 with no payload.
            if (!status_code.equals("110") && !status_code.equals("106") || tokens[1] == null) {
                listener.onResult(3);
                return;
            }
            // The nonce is the text after the first '=' of token 1, or the whole token when there
            // is no '='.
            nonce = tokens[1].substring(tokens[1].indexOf("=") + 1);

            AppLogger.logInfo("getSubscribedPackageDetails ->Nonce Received=" + nonce);

            conn2 = (HttpURLConnection) new URL(ApiEndpoints.packageShareHistoryUrl).openConnection();
            conn2.setConnectTimeout(20000);
            conn2.setReadTimeout(20000);

            md5_hash = ServicePackage.computeMd5Hash(nonce, user, pin);

            map = new HashMap<String, String>();
            map.put("user", user);
            map.put("password", md5_hash);
            map.put("nonce", nonce);
            map.put("from_time", fromTime);
            map.put("to_time", toTime);
            map.put("current_time", currentTime);
            requestParameters = HttpUtils.buildQuery(map);

            conn2.setDoOutput(true);
            conn2.setRequestMethod("GET");
            conn2.setFixedLengthStreamingMode(requestParameters.getBytes().length);
            conn2.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            final PrintWriter out2 = new PrintWriter(conn2.getOutputStream());
            out2.print(requestParameters);
            out2.close();
            status = conn2.getResponseCode();
            AppLogger.logDebug("HTTP status code " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                final BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn2.getInputStream())
                );

                String inputLine;
                StringBuilder response = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                res = response.toString().trim();
                AppLogger.logDebug("Response before parsing " + res);
            } else {
                AppLogger.logError("HTTP status code is not http ok!!!. status code : " + status);
                // Reset so a failed second HTTP status is not judged on the first reply.
                res = "";
            }

            AppLogger.logInfo("Subscription Detail Response" + res);

            // The second reply is divided on "<br/>", and its first segment holds the status
            // digits.
            tokens = res.split("<br/>");
            AppLogger.logInfo("res[0]" + tokens[0]);

            // Status "0" returns the full reply as onError(151, res). Every other value, including
            // the empty status after an HTTP error, reports onResult(161).
            if(tokens[0].replaceAll("[^0-9]", "").equals("0")){
                listener.onError(151, res);
                return;
            }else{
                listener.onResult(161);
                return;
            }

        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
            return;
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (conn2 != null) {
                conn2.disconnect();
            }
        }
    }

    /**
     * Runs the nonce handshake against creditShareHistoryUrl with camelCase range keys. A failed
     * first step gives onError(3, status). The second reply is judged by its leading header text
     * rather than by a status digit.
     */
    private void fetchCreditShareHistory() {
        HttpURLConnection conn = null;
        HttpURLConnection conn2 = null;
        try {


            HttpUtils.setupTrustManager();
            HttpUtils.setupHostnameVerifier();
            conn = (HttpURLConnection) new URL(ApiEndpoints.creditShareHistoryUrl).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            String res = "";
            String nonce = "";
            String md5_hash = ServicePackage.computeMd5Hash(nonce, user, pin);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("user", user);
            map.put("password", md5_hash);
            map.put("nonce", nonce);
            // The camelCase keys fromTime, toTime and currentTime are used here, as in
            // fetchRechargeHistory.
            map.put("fromTime", fromTime);
            map.put("toTime", toTime);
            map.put("currentTime", currentTime);
            String requestParameters = HttpUtils.buildQuery(map);

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(requestParameters.getBytes().length);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            final PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(requestParameters);
            out.close();
            int status = conn.getResponseCode();
            AppLogger.logDebug("HTTP status code " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                final BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream())
                );

                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                res = response.toString().trim();
                AppLogger.logDebug("Response before parsing " + res);
            } else {
                AppLogger.logError("HTTP status code is not http ok!!!. status code : " + status);
            }

            AppLogger.logInfo("getSubscribedPackageDetails Response" + res);

            String[] tokens = res.split(",");
            String status_code = tokens[0].replaceAll("[^0-9]", "");

            // Same precedence as the other histories: (not 110 and not 106) or token 1 is null.
            // The stripped status goes out with code 3.
            if (!status_code.equals("110") && !status_code.equals("106") || tokens[1] == null) {
                listener.onError(3, status_code);
                return;
            }
            nonce = tokens[1].substring(tokens[1].indexOf("=") + 1);

            AppLogger.logInfo("getSubscribedPackageDetails ->Nonce Received=" + nonce);

            conn2 = (HttpURLConnection) new URL(ApiEndpoints.creditShareHistoryUrl).openConnection();
            conn2.setConnectTimeout(20000);
            conn2.setReadTimeout(20000);
            md5_hash = ServicePackage.computeMd5Hash(nonce, user, pin);

            map = new HashMap<String, String>();
            map.put("user", user);
            map.put("password", md5_hash);
            map.put("nonce", nonce);
            map.put("fromTime", fromTime);
            map.put("toTime", toTime);
            map.put("currentTime", currentTime);
            requestParameters = HttpUtils.buildQuery(map);

            conn2.setDoOutput(true);
            conn2.setRequestMethod("GET");
            conn2.setFixedLengthStreamingMode(requestParameters.getBytes().length);
            conn2.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            final PrintWriter out2 = new PrintWriter(conn2.getOutputStream());
            out2.print(requestParameters);
            out2.close();
            status = conn2.getResponseCode();
            AppLogger.logDebug("HTTP status code " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                final BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn2.getInputStream())
                );

                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                res = response.toString().trim();
                AppLogger.logDebug("Response before parsing " + res);
            } else {
                AppLogger.logError("HTTP status code is not http ok!!!. status code : " + status);
                // Reset so an HTTP error on the second request is judged as an empty reply instead
                // of reusing the first one.
                res = "";
            }

            AppLogger.logInfo("Subscription Detail Response" + res);

            String res2 = res.trim();
            // A response starting with the column header carries the records
            if(res2.startsWith("Amount,Time,MSISDN")){
                // The whole reply, header line included, is the payload of onError(171, ...).
                listener.onError(171, res2);
                return;
            }
            // Any other reply is reduced to the digits of its first comma-separated token and sent
            // as onError(181, digits). For example, "errorCode=5,x" gives "5", and an empty reply
            // gives "".
            String[] res2Tokens = res2.split(",");
            status_code = res2Tokens[0].replaceAll("[^0-9]", "");

            listener.onError(181, status_code);
            return;

        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
            return;
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (conn2 != null) {
                conn2.disconnect();
            }
        }
    }

    // The first request returns a nonce; the second one sends the nonce-based password.
    private void fetchRechargeHistory() {
        // Both connections are declared before the try so the finally block can close whichever
        // ones were opened.
        HttpURLConnection firstConnection = null;
        HttpURLConnection secondConnection = null;

        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();

        try {
            // Both requests post to rechargeHistoryUrl with the camelCase keys fromTime, toTime
            // and currentTime.
            URL endpoint = new URL(ApiEndpoints.rechargeHistoryUrl);
            firstConnection = (HttpURLConnection) endpoint.openConnection();
            firstConnection.setConnectTimeout(20000);
            firstConnection.setReadTimeout(20000);

            // First-step password computed with an empty nonce.
            String emptyNoncePassword = ServicePackage.computeMd5Hash("", user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", emptyNoncePassword);
            params.put("nonce", "");
            params.put("fromTime", fromTime);
            params.put("toTime", toTime);
            params.put("currentTime", currentTime);

            String encodedData = HttpUtils.buildQuery(params);

            firstConnection.setDoOutput(true);
            firstConnection.setRequestMethod("GET");
            firstConnection.setFixedLengthStreamingMode(encodedData.getBytes().length);
            firstConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter writer = new PrintWriter(firstConnection.getOutputStream());
            writer.print(encodedData);
            writer.close();

            int statusCode = firstConnection.getResponseCode();
            AppLogger.info("HTTP status code " + statusCode);

            String responseBody = "";
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(firstConnection.getInputStream()));
                String line;
                StringBuilder sb = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                responseBody = sb.toString().trim();
                AppLogger.info("Response before parsing " + responseBody);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);
            }

            AppLogger.debug("getSubscribedPackageDetails Response" + responseBody);

            // Comma split of the first reply. For example, "code=106,key=ab12" gives status "106"
            // and nonce "ab12".
            String[] responseParts = responseBody.split(",");
            String errorCode = responseParts[0].replaceAll("[^0-9]", "");

            // This condition is written positively. Status 110 or 106 with a token 1 continues,
            // and anything else falls to onResult(3) at the end. A matching status without a comma
            // throws on token 1 and reports 5.
            if ((errorCode.equals("110") || errorCode.equals("106")) && responseParts[1] != null) {
                String nonce = responseParts[1].substring(responseParts[1].indexOf("=") + 1);
                AppLogger.debug("getSubscribedPackageDetails ->Nonce Received=" + nonce);

                URL nonceEndpoint = new URL(ApiEndpoints.rechargeHistoryUrl);
                secondConnection = (HttpURLConnection) nonceEndpoint.openConnection();
                secondConnection.setConnectTimeout(20000);
                secondConnection.setReadTimeout(20000);

                String nonceHash = ServicePackage.computeMd5Hash(nonce, user, pin);
                params = new HashMap<>();
                params.put("user", user);
                params.put("password", nonceHash);
                params.put("nonce", nonce);
                params.put("fromTime", fromTime);
                params.put("toTime", toTime);
                params.put("currentTime", currentTime);

                encodedData = HttpUtils.buildQuery(params);

                secondConnection.setDoOutput(true);
                secondConnection.setRequestMethod("GET");
                secondConnection.setFixedLengthStreamingMode(encodedData.getBytes().length);
                secondConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter nonceWriter = new PrintWriter(secondConnection.getOutputStream());
                nonceWriter.print(encodedData);
                nonceWriter.close();

                statusCode = secondConnection.getResponseCode();
                AppLogger.info("HTTP status code " + statusCode);

                // Cleared so a non-200 second reply is judged as empty text rather than as the
                // first reply.
                responseBody = "";
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(secondConnection.getInputStream()));
                    String line;
                    StringBuilder sb = new StringBuilder();

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();

                    responseBody = sb.toString().trim();
                    AppLogger.info("Response before parsing " + responseBody);
                } else {
                    AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);
                }

                AppLogger.debug("Subscription Detail Response" + responseBody);

                // Trimmed again before the prefix test; both branches below use this value.
                responseBody = responseBody.trim();
                // A reply beginning with the "Amount,Time" header goes to onError(191, body) as
                // the record text. Any other reply, including an empty one after an HTTP error,
                // reports onResult(201).
                if (responseBody.startsWith("Amount,Time")) {
                    listener.onError(191, responseBody);
                } else {
                    listener.onResult(201);
                }
            } else {
                listener.onResult(3);
            }

        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        } finally {
            if (firstConnection != null) firstConnection.disconnect();
            if (secondConnection != null) secondConnection.disconnect();
        }
    }
    
    
    /**
     * Fetches outgoing calls from callHistoryUrl. The first request carries only credentials,
     * while the range and service_type go only into the second. Unlike most handshakes here, the
     * first reply is split on "<br/>" rather than commas. The second reply has its status marker
     * and column header removed before the rows are handed over.
     */
    private void fetchOutgoingCalls() {
        HttpURLConnection connection = null;
        HttpURLConnection conn = null;
        BufferedReader rd;

        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();

        try {
            URL url = new URL(ApiEndpoints.callHistoryUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Empty-nonce password for the first step; nonce below holds the same empty value
            // until the reply replaces it.
            String passwordCheckSum = ServicePackage.computeMd5Hash("", user, pin);
            String nonce = "";

            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("user", user);
            postDataParams.put("password", passwordCheckSum);
            postDataParams.put("nonce", nonce);

            String encodeData = HttpUtils.buildQuery(postDataParams);

            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(encodeData.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(encodeData);
            out.close();

            int responseCode = connection.getResponseCode();
            AppLogger.debug("HTTP status code " + responseCode);

            String response = "";

            if (responseCode == HttpURLConnection.HTTP_OK) {
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder responseBuilder = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    responseBuilder.append(line);
                }
                rd.close();
                response = responseBuilder.toString().trim();
                AppLogger.info("Response before parsing " + response);
            }
            else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
            }

            AppLogger.debug("get Outgoing Calls Response" + response);

            // Example: "errorCode=110<br/>nonce=ab12" gives the segments "errorCode=110" and
            // "nonce=ab12", status "110" and nonce "ab12". A reply without "<br/>" has one
            // segment, so a matching status then throws on output[1] and reports 5.
            String[] output = response.split("<br/>");
            String error_code = output[0];
            error_code = error_code.replaceAll("[^0-9]", "");

            // Statuses other than 110 and 106, including "" after an HTTP error, report
            // onResult(3) from the outer else.
            if (error_code.equals("110") || error_code.equals("106")) {
                if (output[1] != null) {
                    nonce = output[1].substring(output[1].indexOf("=") + 1);
                    AppLogger.debug("get Outgoing Calls ->Nonce Received=" + nonce);

                    URL conUrl = new URL(ApiEndpoints.callHistoryUrl);
                    conn = (HttpURLConnection) conUrl.openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    String passwordSum = ServicePackage.computeMd5Hash(nonce, user, pin);
                    // current_time is taken from the device clock when the second request is
                    // built, not from the currentTime field.
                    Calendar calendar = Calendar.getInstance();

                    HashMap<String, String> subCallParams = new HashMap<String, String>();
                    subCallParams.put("user", user);
                    subCallParams.put("password", passwordSum);
                    subCallParams.put("nonce", nonce);
                    // service_type "1" is sent only in this second request here, while
                    // fetchSmsHistory sends it in both.
                    subCallParams.put("service_type", "1");
                    subCallParams.put("from_time", fromTime);
                    subCallParams.put("to_time", toTime);
                    subCallParams.put("to_time", toTime);
                    // Month and day go through DateRangeDialog helpers, but hour, minute and
                    // second are joined without padding: 9 h 5 min 3 s reads "9:5:3".
                    subCallParams.put("current_time", calendar.get(Calendar.YEAR) + "-" +
                            DateRangeDialog.formatMonth(calendar.get(Calendar.MONTH)) + "-" +
                            DateRangeDialog.padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + " " +
                            calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) +
                            ":" + calendar.get(Calendar.SECOND));

                    String outGoingCallEncodedData = HttpUtils.buildQuery(subCallParams);

                    conn.setDoOutput(true);
                    conn.setRequestMethod("GET");
                    conn.setFixedLengthStreamingMode(outGoingCallEncodedData.getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    PrintWriter out2 = new PrintWriter(conn.getOutputStream());
                    out2.print(outGoingCallEncodedData);
                    out2.close();

                    responseCode = conn.getResponseCode();
                    AppLogger.info("HTTP status code " + responseCode);
                    response = "";
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        StringBuilder responseBuilder = new StringBuilder();
                        while ((line = rd.readLine()) != null) {
                            responseBuilder.append(line);
                        }
                        rd.close();
                        response = responseBuilder.toString().trim();

                        AppLogger.info("Response before parsing " + response);
                    }
                    else {
                        AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
                    }

                    AppLogger.debug("Outgoing Call History Response" + response);

                    // Any reply containing "errorCode=0" counts as success. replaceAll takes a
                    // regex, but this pattern and the header below contain no special characters,
                    // so every literal occurrence is removed.
                    if (response.contains("errorCode=0")) {
                        response = response.replaceAll("errorCode=0", "");
                        AppLogger.info("Response after parsing " + response);
                        // When the column header is present, it is removed and the remaining
                        // trimmed rows go out as onError(111, rows). Without the header, success
                        // is still reported as onError(111, "") with an empty payload.
                        if (response.contains("si;dialed_no;connect_time;duration;region;call_cost")) {
                            response = response.replaceAll("si;dialed_no;connect_time;duration;region;call_cost", "");
                            response = response.trim();
                            AppLogger.info("Response after parsing " + response);
                            listener.onError(111, response);
                        }
                        else {
                            listener.onError(111, "");
                        }
                    }
                    else {
                        // Any second reply without "errorCode=0", including an empty one after an
                        // HTTP error, reports 121.
                        listener.onResult(121);
                    }
                }
                else {
                    listener.onResult(3);
                }

            }
            else {
                listener.onResult(3);
            }

        } catch (final SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
        } catch (final Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        } finally {
            if (connection != null)
                connection.disconnect();
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Fetches SMS history from smsHistoryUrl through the nonce handshake. Both replies are split
     * on "<br/>". Status "0" in the second reply returns the full text with code 211; anything
     * else reports 221.
     */
    private void fetchSmsHistory() {
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        HttpURLConnection conn = null;
        HttpURLConnection conn1 = null;
        // The one local URL string serves both requests; each request opens its own connection
        // from it.
        final String packageSubscribeURL = ApiEndpoints.smsHistoryUrl;

        // The first request only fetches a nonce; the second one authenticates with it.
        try {
            URL url = new URL(packageSubscribeURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            // The first step's nonce is empty, and its password is derived from that empty value.
            String firstNonce = "";
            String md5 = ServicePackage.computeMd5Hash(firstNonce, user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", md5);
            params.put("nonce", firstNonce);
            params.put("from_time", fromTime);
            params.put("to_time", toTime);
            // service_type "1" and the range are sent in both steps; current_time is added only in
            // the second.
            params.put("service_type", "1");

            String formBody = HttpUtils.buildQuery(params);
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(formBody.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(formBody);
            out.close();

            int statusCode = conn.getResponseCode();
            app.logging.AppLogger.debug("HTTP status code " + statusCode);

            String result;
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = "";

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                result = sb.toString().trim();
                app.logging.AppLogger.debug("Response before parsing " + result);
            } else {
                // result is assigned on both branches, so an HTTP error leads to an empty string
                // and a status of "".
                result = "";
                app.logging.AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);
            }

            app.logging.AppLogger.info("getSubscribedPackageDetails Response" + result);

            // Split on "<br/>" like fetchOutgoingCalls. A reply "errorCode=106<br/>nonce=ab12"
            // yields status "106" and nonce "ab12".
            String[] responseArray = result.split("<br/>");
            String status = responseArray[0];
            status = status.replaceAll("[^0-9]", "");

            // A matching status without "<br/>" leaves no element 1, the index throws, and the
            // general catch reports 5. A non-matching status reports 3.
            if ((status.equals("110") || status.equals("106")) && responseArray[1] != null) {
                final String nonce = responseArray[1].substring(responseArray[1].indexOf("=") + 1);
                app.logging.AppLogger.info("getSubscribedPackageDetails ->Nonce Received=" + nonce);
                conn1 = (HttpURLConnection) new URL(packageSubscribeURL).openConnection();
                conn1.setConnectTimeout(20000);
                conn1.setReadTimeout(20000);
                final String pass = ServicePackage.computeMd5Hash(nonce, user, pin);
                params = new HashMap<>();
                params.put("user", user);
                params.put("password", pass);
                params.put("nonce", nonce);
                params.put("from_time", fromTime);
                params.put("to_time", toTime);
                params.put("service_type", "1");
                // current_time here is the epoch time in milliseconds as decimal text, a different
                // form from the formatted time fetchOutgoingCalls sends and the caller-given
                // currentTime of the other histories.
                params.put("current_time", System.currentTimeMillis() + "");
                formBody = HttpUtils.buildQuery(params);
                conn1.setDoOutput(true);
                conn1.setRequestMethod("GET");
                conn1.setFixedLengthStreamingMode(formBody.getBytes().length);
                conn1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                out = new PrintWriter(conn1.getOutputStream());
                out.print(formBody);
                out.close();
                app.logging.AppLogger.info("user " + user + " nonce " + nonce + " to_time " + toTime + " from_time " + fromTime + " service_type 1");

                statusCode = conn1.getResponseCode();
                app.logging.AppLogger.info("HTTP status code " + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn1.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = "";

                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();

                    result = sb.toString().trim();
                    app.logging.AppLogger.debug("Response before parsing " + result);
                } else {
                    result = "";
                    app.logging.AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);
                }

                app.logging.AppLogger.info("Subscription Detail Response" + result);
                responseArray = result.split("<br/>");
                app.logging.AppLogger.info("res[0]" + responseArray[0]);

                String res = responseArray[0];
                res = res.replaceAll("[^0-9]", "");
                // Status "0" returns the whole reply as onError(211, result). Any other status,
                // including "" after an HTTP error, reports onResult(221).
                if (res.equals("0")) {
                    listener.onError(211, result);
                } else {
                    listener.onResult(221);
                }
            } else {
                listener.onResult(3);
            }
        } catch (SocketTimeoutException e) {
            app.logging.AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
            listener.onResult(5);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (conn1 != null) {
                conn1.disconnect();
            }
        }
    }

    /**
     * Fetches subscribed packages from packageHandlerUrl, where both replies are JSON objects with
     * status and nonce fields. On status "0", the JSON object itself is parsed into
     * availablePackages and 41 is reported.
     */
    private void requestSubscribedPackages() {
        // Broadcast before any network work. The matching hideLoader sits in finally, so the
        // loader is hidden on every path.
        showLoader();
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        HttpURLConnection conn = null;
        HttpURLConnection conn1 = null;
        try {
            // packageHandlerUrl answers in JSON, unlike packageApiUrl, whose plain-text replies
            // fetchSubscribedPackages parses.
            URL url = new URL(ApiEndpoints.packageHandlerUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            String firstNonce = "";
            String md5 = ServicePackage.computeMd5Hash(firstNonce, user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", md5);
            params.put("nonce", firstNonce);
            params.put("type", GET_SUBSCRIBED_PACKAGES_API); // type=getSubscribedPackages
            String formBody = HttpUtils.buildQuery(params);

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(formBody.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(formBody);
            out.close();

            int statusCode = conn.getResponseCode();
            app.logging.AppLogger.debug("getSubscribedPackages: HTTP status code " + statusCode);

            String result = "";
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = "";

                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                result = sb.toString().trim();
                app.logging.AppLogger.debug("getSubscribedPackages: Response before parsing " + result);
            } else {
                app.logging.AppLogger.error("getSubscribedPackages: HTTP status code is not http ok!!!. status code : " + statusCode);
            }

            app.logging.AppLogger.info("getSubscribedPackages: Response" + result);
            JSONObject obj;
            // new JSONObject throws on an empty or non-JSON body, and getString throws when status
            // or nonce is missing. Both cases land in the general catch as 5, so an HTTP error on
            // the first step reports 5 rather than 3.
            obj = new JSONObject(result);
            String status = obj.getString("status");
            String nonce = obj.getString("nonce");
            // now requesting available packages
            if ((status.equals("110") || status.equals("106")) && !TextUtils.isEmpty(nonce)) {

                // Both a nonce-carrying status and a non-empty nonce are required here; otherwise
                // onError(3, status) below reports the raw status text.
                app.logging.AppLogger.info("requestAvailablePackage: First Request ->Nonce Received=" + nonce);
                conn1 = (HttpURLConnection) new URL(ApiEndpoints.packageHandlerUrl).openConnection();

                conn1.setConnectTimeout(20000);
                conn1.setReadTimeout(20000);
                final String pass = ServicePackage.computeMd5Hash(nonce, user, pin);
                params = new HashMap<>();
                params.put("user", user);
                params.put("password", pass);
                params.put("nonce", nonce);
                params.put("type", GET_SUBSCRIBED_PACKAGES_API); // type=getSubscribedPackages
                formBody = HttpUtils.buildQuery(params);

                conn1.setDoOutput(true);
                conn1.setRequestMethod("GET");

                conn1.setFixedLengthStreamingMode(formBody.getBytes().length);
                conn1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                out = new PrintWriter(conn1.getOutputStream());
                out.print(formBody);
                out.close();

                statusCode = conn1.getResponseCode();
                app.logging.AppLogger.debug("getSubscribedPackages: HTTP status code " + statusCode);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn1.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = "";

                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();

                    result = sb.toString().trim();
                    app.logging.AppLogger.debug("getSubscribedPackages: Response before parsing " + result);
                } else {
                    // An empty body fails the JSON parse below, so a non-200 second reply reports
                    // 5.
                    result = "";
                    app.logging.AppLogger.error("getSubscribedPackages: HTTP status code is not http ok!!!. status code : " + statusCode);
                }


                // Only status is read from the second object; the package data is read from the
                // same object by parseSubscribedPackages.
                obj = new JSONObject(result);
                status = obj.getString("status");
                app.logging.AppLogger.info("getSubscribedPackages:  response status: " + status);

                // Trimmed before comparing, so " 0" still counts as success; a failure hands the
                // trimmed status to onError(33, ...).
                if (status.trim().equals("0")) {
                    ServicePackage.parseSubscribedPackages(obj, availablePackages);
                    listener.onResult(41);
                } else {
                    listener.onError(33, status.trim());
                }
            } else {
                listener.onError(3, status);
            }

        } catch (SocketTimeoutException e) {
            app.logging.AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception ex) {
            app.logging.AppLogger.logException(ex);
            listener.onResult(5);
        } finally {
            // Runs before the connections close, on success, failure and exception alike.
            hideLoader();
            if (conn != null) {
                conn.disconnect();
            }
            if (conn1 != null) {
                conn1.disconnect();
            }
        }
    }

    /**
     * Fetches the packages the user is subscribed to. The first request obtains a nonce,
     * the second one repeats the request signed with that nonce.
     */
    private void fetchSubscribedPackages() {
        // Shown first and hidden in finally, so the loader pairs up on every path, including early
        // returns.
        showLoader();
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();

        HttpURLConnection firstConnection = null;
        HttpURLConnection nonceConnection = null;

        try {
            // packageApiUrl replies in plain text: the first reply is comma-separated, and the
            // second is divided by "<br/>".
            URL packageApi = new URL(ApiEndpoints.packageApiUrl);
            firstConnection = (HttpURLConnection) packageApi.openConnection();
            firstConnection.setConnectTimeout(20000);
            firstConnection.setReadTimeout(20000);
            // formBody starts as the empty string and serves as the first-step nonce and as the
            // password input. Only then is it replaced by the encoded query.
            String formBody = "";
            String password = ServicePackage.computeMd5Hash(formBody, user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", password);
            params.put("nonce", formBody);
            params.put("type", "getSubscribedPackages");
            formBody = HttpUtils.buildQuery(params);

            firstConnection.setDoOutput(true);
            firstConnection.setRequestMethod("GET");
            firstConnection.setFixedLengthStreamingMode(formBody.getBytes().length);
            firstConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter bodyWriter = new PrintWriter(firstConnection.getOutputStream());
            bodyWriter.print(formBody);
            bodyWriter.close();

            int statusCode = firstConnection.getResponseCode();
            AppLogger.debug("getSubscribedPackages: HTTP status code " + statusCode);

            String json;
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(firstConnection.getInputStream()));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = buffer.readLine()) != null) {
                    total.append(line);
                }
                buffer.close();
                json = total.toString().trim();
                AppLogger.debug("getSubscribedPackages: Response before parsing " + json);
            } else {
                AppLogger.error("getSubscribedPackages: HTTP status code is not http ok!!!. status code : " + statusCode);
                json = "";
            }
            AppLogger.info("getSubscribedPackages: Response" + json);

            // Example: "code=110,key=ab12" gives status "110" and nonce "ab12". An HTTP error
            // leaves json empty, so the status is "" and onError(3, "") follows.
            String[] res = json.split(",");
            String result = res[0].replaceAll("[^0-9]", "");
            // 110 / 106 mean a nonce was issued; anything else is reported as an error
            if ((!result.equals("110") && !result.equals("106")) || res.length < 2 || res[1] == null) {
                // This check also tests res.length, so a matching status in a reply without a
                // comma reports onError(3, status) rather than throwing.
                listener.onError(3, result);
                return;
            }
            // The text after the first '=' of token 1, or the whole token when it has no '='.
            String nonce = res[1].substring(res[1].indexOf("=") + 1);
            AppLogger.info("getSubscribedPackages: ->Nonce Received=" + nonce);

            nonceConnection = (HttpURLConnection) new URL(ApiEndpoints.packageApiUrl).openConnection();
            nonceConnection.setConnectTimeout(20000);
            nonceConnection.setReadTimeout(20000);

            String noncePassword = ServicePackage.computeMd5Hash(nonce, user, pin);
            HashMap<String, String> nonceParams = new HashMap<>();
            nonceParams.put("user", user);
            nonceParams.put("password", noncePassword);
            nonceParams.put("nonce", nonce);
            nonceParams.put("type", "getSubscribedPackages");
            String query = HttpUtils.buildQuery(nonceParams);

            nonceConnection.setDoOutput(true);
            nonceConnection.setRequestMethod("GET");
            nonceConnection.setFixedLengthStreamingMode(query.getBytes().length);
            nonceConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter noncePrintWriter = new PrintWriter(nonceConnection.getOutputStream());
            noncePrintWriter.print(query);
            noncePrintWriter.close();

            int nonceStatusCode = nonceConnection.getResponseCode();
            AppLogger.debug("getSubscribedPackages: HTTP status code " + nonceStatusCode);

            String nonceResponse;
            if (nonceStatusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(nonceConnection.getInputStream()));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = buffer.readLine()) != null) {
                    total.append(line);
                }
                buffer.close();
                nonceResponse = total.toString().trim();
                AppLogger.debug("getSubscribedPackages: Response before parsing " + nonceResponse);
            } else {
                AppLogger.error("getSubscribedPackages: HTTP status code is not http ok!!!. status code : " + nonceStatusCode);
                nonceResponse = "";
            }
            AppLogger.info("getSubscribedPackages: Respone: " + nonceResponse);

            // The second reply is divided on "<br/>". Status "0" sends the whole text to the
            // String overload of parseSubscribedPackages and reports 41; otherwise onError(33,
            // digits).
            String[] res1 = nonceResponse.split("<br/>");
            AppLogger.info("getSubscribedPackages:  res[0]" + res1[0]);
            String afterReplaceRes1 = res1[0].replaceAll("[^0-9]", "");
            if (afterReplaceRes1.equals("0")) {
                // The full reply, not just the segments after the status, is what the parser
                // receives.
                ServicePackage.parseSubscribedPackages(nonceResponse, availablePackages);
                listener.onResult(41);
            } else {
                listener.onError(33, afterReplaceRes1);
            }
        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        } finally {
            // Hides the loader before the connections are closed, whatever the outcome was.
            hideLoader();
            if (firstConnection != null) {
                firstConnection.disconnect();
            }
            if (nonceConnection != null) {
                nonceConnection.disconnect();
            }
        }
    }

    /**
     * Subscribes the user to the given package, using the same nonce handshake.
     */
    private void subscribePackage(int packageId) {
        // Action 2. packageId arrives as an argument rather than a field and is converted with
        // String.valueOf for both requests. The requests use the type subscribePackageID against
        // packageApiUrl.
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();

        HttpURLConnection firstConnection = null;
        HttpURLConnection nonceConnection = null;

        try {
            URL packageApi = new URL(ApiEndpoints.packageApiUrl);
            firstConnection = (HttpURLConnection) packageApi.openConnection();
            firstConnection.setConnectTimeout(20000);
            firstConnection.setReadTimeout(20000);
            String formBody = "";
            String password = ServicePackage.computeMd5Hash(formBody, user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", password);
            params.put("nonce", formBody);
            params.put("type", "subscribePackageID");
            // The same packageID text is sent in both steps; only the nonce and the password
            // change.
            params.put("packageID", String.valueOf(packageId));
            formBody = HttpUtils.buildQuery(params);

            firstConnection.setDoOutput(true);
            firstConnection.setRequestMethod("GET");
            firstConnection.setFixedLengthStreamingMode(formBody.getBytes().length);
            firstConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter bodyWriter = new PrintWriter(firstConnection.getOutputStream());
            bodyWriter.print(formBody);
            bodyWriter.close();

            int statusCode = firstConnection.getResponseCode();
            AppLogger.debug("HTTP status code " + statusCode);

            String json;
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(firstConnection.getInputStream()));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = buffer.readLine()) != null) {
                    total.append(line);
                }
                buffer.close();
                json = total.toString().trim();
                AppLogger.debug("Response before parsing " + json);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);
                json = "";
            }
            // Disconnected as soon as the body is read; finally disconnects again, which also
            // covers exceptions thrown before this line.
            firstConnection.disconnect();
            AppLogger.info("Subscription Response" + json);

            String[] res = json.split(",");
            String result = res[0].replaceAll("[^0-9]", "");
            // 110 / 106 mean a nonce was issued; anything else is reported as an error
            if ((!result.equals("110") && !result.equals("106")) || res.length < 2 || res[1] == null) {
                // A failed first step here reports onResult(3) without the status, unlike
                // fetchSubscribedPackages, which passes the digits to onError. The length check
                // avoids an index error on a reply without a comma.
                listener.onResult(3);
                return;
            }
            String nonce = res[1].substring(res[1].indexOf("=") + 1);
            AppLogger.info("Subscription ->Nonce Received=" + nonce);

            nonceConnection = (HttpURLConnection) new URL(ApiEndpoints.packageApiUrl).openConnection();
            nonceConnection.setConnectTimeout(20000);
            nonceConnection.setReadTimeout(20000);

            String noncePassword = ServicePackage.computeMd5Hash(nonce, user, pin);
            HashMap<String, String> nonceParams = new HashMap<>();
            nonceParams.put("user", user);
            nonceParams.put("password", noncePassword);
            nonceParams.put("nonce", nonce);
            nonceParams.put("type", "subscribePackageID");
            nonceParams.put("packageID", String.valueOf(packageId));
            String query = HttpUtils.buildQuery(nonceParams);

            nonceConnection.setDoOutput(true);
            nonceConnection.setRequestMethod("GET");
            nonceConnection.setFixedLengthStreamingMode(query.getBytes().length);
            nonceConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter noncePrintWriter = new PrintWriter(nonceConnection.getOutputStream());
            noncePrintWriter.print(query);
            noncePrintWriter.close();

            int nonceStatusCode = nonceConnection.getResponseCode();
            AppLogger.debug("HTTP status code " + nonceStatusCode);

            String nonceResponse;
            if (nonceStatusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(nonceConnection.getInputStream()));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = buffer.readLine()) != null) {
                    total.append(line);
                }
                buffer.close();
                nonceResponse = total.toString().trim();
                AppLogger.debug("Response before parsing " + nonceResponse);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + nonceStatusCode);
                nonceResponse = "";
            }
            nonceConnection.disconnect();
            AppLogger.info("Subscription Second response -> " + nonceResponse);

            String[] res1 = nonceResponse.split("<br/>");
            // Status "0" reports 31. Otherwise, the text after the first "<br/>" is the
            // onError(32, ...) payload, or the whole reply when there is no marker:
            // "code=4<br/>text" gives "text".
            if (res1[0].replaceAll("[^0-9]", "").equals("0")) {
                listener.onResult(31);
            } else {
                listener.onError(32, res1.length > 1 ? res1[1] : nonceResponse);
            }
        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        } finally {
            if (firstConnection != null) {
                firstConnection.disconnect();
            }
            if (nonceConnection != null) {
                nonceConnection.disconnect();
            }
        }
    }

    /*
     * Asks the package handler for the payment gateway type. The first request carries an
     * empty nonce; when the server answers 110 or 106 with a nonce, the request is repeated
     * with it and the JSON reply is handed to the listener.
     */
    private void fetchPaymentGateway() {

        // Action 25 begins with the shared HttpUtils setup, then sends the first request with the
        // empty nonce.
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();

        // nonce starts empty for the first step and is replaced by the server's nonce before the
        // second.
        String nonce = "";
        HttpURLConnection urlConnection = null, urlConnection2 = null;
        String response = "";
        try {

            urlConnection = (HttpURLConnection) new URL(ApiEndpoints.packageHandlerUrl).openConnection();
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);

            String md5 = ServicePackage.computeMd5Hash(nonce, user, pin);
            HashMap<String, String> args = new HashMap<>();
            args.put("user", user);
            args.put("password", md5);
            args.put("nonce", nonce);
            args.put("type", "getPaymentGatewayType");

            // amount is added only when set. startFetchPaymentGateway always assigns it, but a
            // null argument simply leaves the parameter out.
            if (this.amount != null) {
                args.put("amount", this.amount);
            }

            // TextUtils.isEmpty treats null and "" alike, so both send packageID "-1"; any other
            // value is sent as given.
            if (!TextUtils.isEmpty(packageId)) {

                args.put("packageID", packageId);
            } else {
                args.put("packageID", "-1");
            }



            String query = HttpUtils.buildQuery(args);

            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(query);
            out.close();

            int httpStatus = urlConnection.getResponseCode();
            AppLogger.info("HTTP status code " + httpStatus);

            String inputLine;
            if (httpStatus == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                while ((inputLine = in.readLine()) != null)
                    builder.append(inputLine);
                in.close();
                response = builder.toString().trim();
                AppLogger.info("Response before parsing " + response);
            } else {
                AppLogger.warn("HTTP status code is not http ok!!!. status code : " + httpStatus);
            }


            urlConnection.disconnect();
            AppLogger.debug("Subscription Response" + response);


            // A non-JSON or empty first reply, including the empty text after an HTTP error,
            // throws here and reports 5.
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            String resNonce = json.getString("nonce");

            // Only these two statuses lead to the second request; any other status falls through
            // to onError(3, status) below.
            if (status.equals("110") || status.equals("106")) {

                // When the status matches but the nonce is empty, control leaves both ifs and also
                // reaches onError(3, status).
                if (!TextUtils.isEmpty(resNonce)) {

                    AppLogger.debug("GetPaymentGateway: First Request ->Nonce Received=" + resNonce);
                    response = "";
                    nonce = resNonce;
                    urlConnection2 = (HttpURLConnection) new URL(ApiEndpoints.packageHandlerUrl).openConnection();

                    urlConnection2.setConnectTimeout(20000);
                    urlConnection2.setReadTimeout(20000);

                    String md52 = ServicePackage.computeMd5Hash(nonce, user, pin);

                    HashMap<String, String> args2 = new HashMap<>();
                    args2.put("user", this.user);
                    args2.put("password", md52);
                    args2.put("nonce", nonce);
                    args2.put("type", "getPaymentGatewayType");
                    if (amount != null) {
                        args2.put("amount", this.amount);
                    }

                    if (!TextUtils.isEmpty(packageId)) {

                        args2.put("packageID", packageId);
                    } else {
                        args2.put("packageID", "-1");
                    }

                    String query2 = HttpUtils.buildQuery(args2);

                    urlConnection2.setDoOutput(true);
                    urlConnection2.setRequestMethod("GET");
                    urlConnection2.setFixedLengthStreamingMode(query2.getBytes().length);
                    urlConnection2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    PrintWriter out2 = new PrintWriter(urlConnection2.getOutputStream());
                    out2.print(query2);
                    out2.close();

                    httpStatus = urlConnection2.getResponseCode();
                    AppLogger.info("HTTP status code " + httpStatus);
                    if (httpStatus == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(urlConnection2.getInputStream()));
                        StringBuilder builder = new StringBuilder();
                        while ((inputLine = in.readLine()) != null)
                            builder.append(inputLine);
                        in.close();
                        response = builder.toString().trim();
                        AppLogger.info("Response before parsing " + response);
                    } else {
                        AppLogger.warn("HTTP status code is not http ok!!!. status code : " + httpStatus);
                    }

                    urlConnection2.disconnect();
                    AppLogger.debug("Subscription Second response -> " + response);

                    JSONObject json2 = new JSONObject(response);
                    String sumStatus = json2.getString("status");

                    // Trimmed status "0" hands the raw JSON text to onError(271, response); any
                    // other status reports onResult(101).
                    if (sumStatus.trim().equals("0")) {

                        listener.onError(271, response);
                    } else {

                        listener.onResult(101);
                    }

                    // The return stops the failure report below from also firing after a second
                    // request has been answered.
                    return;
                }
            }

            // Reached when the status is neither 110 nor 106, or the nonce is empty; the payload
            // is the untrimmed status text.
            listener.onError(3, status);

        } catch (SocketTimeoutException e) {

            AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {

            AppLogger.logException(e);
            listener.onResult(5);
        } finally {

            if (urlConnection != null) {

                urlConnection.disconnect();
            }

            if (urlConnection2 != null) {

                urlConnection2.disconnect();
            }

        }
    }



    /*
     * Same exchange against the package API, whose replies are plain text: the first one is
     * split on commas (status, then "key=nonce"), the second on "<br/>".
     */
    private void fetchPaymentGatewayAlt() {

        // Action 9. It has the same two steps as fetchPaymentGateway but against packageApiUrl,
        // with plain-text replies and no packageID parameter.
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();

        String nonce = "";
        HttpURLConnection urlConnection = null, urlConnection2 = null;
        String response = "";
        try {

            // First request, with an empty nonce
            urlConnection = (HttpURLConnection) new URL(ApiEndpoints.packageApiUrl).openConnection();

            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);

            String md5 = ServicePackage.computeMd5Hash(nonce, user, pin);
            HashMap<String, String> args = new HashMap<>();
            args.put("user", user);
            args.put("password", md5);
            args.put("nonce", nonce);
            args.put("type", "getPaymentGatewayType");

            // amount is added only when non-null, as in fetchPaymentGateway; there is no packageID
            // in this variant.
            if (amount != null) {
                args.put("amount", amount);
            }

            String query = HttpUtils.buildQuery(args);

            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(query);
            out.close();

            int httpStatus = urlConnection.getResponseCode();
            AppLogger.info("HTTP status code " + httpStatus);

            String inputLine;
            if (httpStatus == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                while ((inputLine = in.readLine()) != null)
                    builder.append(inputLine);
                in.close();
                response = builder.toString().trim();
                AppLogger.info("Response before parsing " + response);
            } else {
                AppLogger.warn("HTTP status code is not http ok!!!. status code : " + httpStatus);
            }

            urlConnection.disconnect();
            AppLogger.debug("Subscription Response" + response);

            // Example: "code=106,key=ab12" gives status "106" and nonce "ab12". After an HTTP
            // error the single empty token gives status "".
            String[] resArray = response.split(",");

            String status = resArray[0].replaceAll("[^0-9]", "");

            // Read as (not 110 and not 106) or token 1 is null. An empty status after an HTTP
            // error reports 3 without reading token 1.
            if (!status.equals("110") && !status.equals("106") || resArray[1] == null) {

                listener.onResult(3);
                return;
            }

            // Second request, with the nonce from the first reply
            int beginIndex = resArray[1].indexOf("=") + 1;
            // Takes the text after the first '=' of token 1; with no '=', beginIndex is 0 and the
            // whole token is used.
            nonce = resArray[1].substring(beginIndex);
            AppLogger.debug("Subscription ->Nonce Received=" + nonce);
            response = "";

            urlConnection2 = (HttpURLConnection) new URL(ApiEndpoints.packageApiUrl).openConnection();

            urlConnection2.setConnectTimeout(20000);
            urlConnection2.setReadTimeout(20000);

            md5 = ServicePackage.computeMd5Hash(nonce, user, pin);

            args = new HashMap<>();
            args.put("user", user);
            args.put("password", md5);
            args.put("nonce", nonce);
            args.put("type", "getPaymentGatewayType");
            if (amount != null) {
                args.put("amount", amount);
            }

            query = HttpUtils.buildQuery(args);

            urlConnection2.setDoOutput(true);
            urlConnection2.setRequestMethod("GET");
            urlConnection2.setFixedLengthStreamingMode(query.getBytes().length);
            urlConnection2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            out = new PrintWriter(urlConnection2.getOutputStream());
            out.print(query);
            out.close();

            httpStatus = urlConnection2.getResponseCode();
            AppLogger.info("HTTP status code " + httpStatus);
            if (httpStatus == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection2.getInputStream()));
                StringBuilder builder = new StringBuilder();
                while ((inputLine = in.readLine()) != null)
                    builder.append(inputLine);
                in.close();
                response = builder.toString().trim();
                AppLogger.info("Response before parsing " + response);
            } else {
                AppLogger.warn("HTTP status code is not http ok!!!. status code : " + httpStatus);
            }

            urlConnection2.disconnect();
            AppLogger.debug("Subscription Second response -> " + response);

            // The second reply is divided on "<br/>"; its first segment holds the status digits.
            String[] resArray2 = response.split("<br/>");

            status = resArray2[0].replaceAll("[^0-9]", "");

            // Status "0" sends the text after the first "<br/>" as onError(91, ...). A "0" reply
            // without that marker has no element 1, throws, and reports 5. Any other status
            // reports 101.
            if (status.equals("0")) {

                listener.onError(91, resArray2[1]);
            } else {

                listener.onResult(101);
            }

        } catch (SocketTimeoutException e) {

            AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {

            AppLogger.logException(e);
            listener.onResult(5);
        } finally {

            if (urlConnection != null) {

                urlConnection.disconnect();
            }

            if (urlConnection2 != null) {

                urlConnection2.disconnect();
            }

        }
    }

    /**
     * Shares a package with another client through packageHandlerUrl using JSON replies.
     * packageId, sharedWithClient and balancePack come from fields, and the description is the
     * fixed text "Share Credit". Success reports 71; a rejected second step reports onError(81,
     * status).
     */
    private void requestSharePackage() {
        // status 110 or 106 asks for a second request, signed with the nonce sent back by the first one
        int status_code;
        String userData,nonceKey;
        String response="";

        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();


        URL url;
        HttpURLConnection urlConnection = null;
        try
        {
            url = new URL(ApiEndpoints.packageHandlerUrl);

            urlConnection = (HttpURLConnection) url
                    .openConnection();
            // 2 * 10000 ms is the same 20-second connect and read limit the other requests use.
            urlConnection.setConnectTimeout(2 * 10000);
            urlConnection.setReadTimeout(2 * 10000);

            // The inner try reports every failure after the connection is opened. The outer
            // catches only cover building the URL and opening the first connection, and the
            // finally closes whichever connection urlConnection refers to last.
            try
            {

                String nonce = "";
                String encryptedPass= ServicePackage.computeMd5Hash(nonce,user,pin);

                Map<String, String> postData = new HashMap<>();
                postData.put("user", user);
                postData.put("password", encryptedPass);
                postData.put("nonce", nonce);
                postData.put("type", "subscribePackage");
                postData.put("packageID", packageId);
                postData.put("description", "Share Credit");
                postData.put("sharedWithClient", sharedWithClient);
                // balancePack + "" sends "true" or "false"; this class keeps it at true.
                postData.put("balancePack", balancePack + "");

                userData = HttpUtils.buildQuery(postData);

                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("GET");
                urlConnection.setFixedLengthStreamingMode(userData.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(userData);
                out.close();
                status_code = urlConnection.getResponseCode();

                AppLogger.debug("HTTP status code " + status_code);
                if (status_code == HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null){
                        sb.append(line);
                    }
                    reader.close();
                    response = sb.toString().trim();
                    AppLogger.debug("Response before parsing " + response);

                } else {
                    AppLogger.error("HTTP status code is not http ok!!!. status code : " + status_code);
                }
                urlConnection.disconnect();
                AppLogger.info("Subscription Response" + response);

                // Throws on an empty or non-JSON body, and getString throws if status or nonce is
                // absent; both report 5 from the inner catch.
                JSONObject mainObject= new JSONObject(response);
                String status = mainObject.getString("status");
                nonceKey = mainObject.getString("nonce");
                // A nonce-carrying status alone is not enough; the nonce must also be non-empty
                // for the second request to be sent.
                if(status.equals("110") || status.equals("106")){
                    if(!TextUtils.isEmpty(nonceKey)){
                        AppLogger.info("SharePackage: First Request ->Nonce Received=" + nonceKey);


                        //SECOND REQUEST
                        url = new URL(ApiEndpoints.packageHandlerUrl);

                        // urlConnection is reassigned to the second connection. The first was
                        // already disconnected above, so the finally only needs this reference.
                        urlConnection = (HttpURLConnection) url
                                .openConnection();
                        urlConnection.setConnectTimeout(2 * 10000);
                        urlConnection.setReadTimeout(2 * 10000);
                        encryptedPass= ServicePackage.computeMd5Hash(nonceKey,user,pin);


                        postData = new HashMap<>();
                        postData.put("user", user);
                        postData.put("password", encryptedPass);
                        postData.put("nonce", nonceKey);
                        postData.put("type", "subscribePackage");
                        postData.put("packageID", packageId);
                        postData.put("description", "Share Credit");
                        postData.put("sharedWithClient", sharedWithClient);
                        postData.put("balancePack", balancePack + "");

                        userData = HttpUtils.buildQuery(postData);

                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setFixedLengthStreamingMode(userData.getBytes().length);
                        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        out = new PrintWriter(urlConnection.getOutputStream());
                        out.print(userData);
                        out.close();
                        status_code = urlConnection.getResponseCode();

                        AppLogger.debug("HTTP status code " + status_code);
                        if (status_code == HttpURLConnection.HTTP_OK){
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null){
                                sb.append(line);
                            }
                            reader.close();
                            response = sb.toString().trim();
                            AppLogger.debug("Response before parsing " + response);

                        } else {
                            AppLogger.error("HTTP status code is not http ok!!!. status code : " + status_code);
                            // Reset so an HTTP error here gives an empty body, which then fails
                            // the JSON parse and reports 5.
                            response = "";
                        }
                        urlConnection.disconnect();
                        AppLogger.info("Subscription Second response -> " + response);

                        JSONObject secObject= new JSONObject(response);
                        status = secObject.getString("status");
                        // Trimmed status "0" reports 71; anything else reports onError(81, trimmed
                        // status).
                        if(status.trim().equals("0")){
                            listener.onResult(71);
                        }
                        else{
                            listener.onError(81, status.trim());
                        }
                        //END SECOND REQUEST
                        return;
                    }

                }
                // Reached when the status is not 110 or 106, or when the nonce is empty; the
                // payload is the raw status text.
                listener.onError(3, status);


            }
            catch (SocketTimeoutException ex)
            {
                AppLogger.logException(ex);
                listener.onResult(4);

            }
            catch (Exception e) {
                AppLogger.logException(e);
                listener.onResult(5);
            }

        }
        catch (SocketTimeoutException ex)
        {
            AppLogger.logException(ex);
            listener.onResult(4);

        }
        catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        }
        finally
        {
            // Closes the connection urlConnection last pointed to, the second one when a second
            // request was made.
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
    }

    /**
     * Action 7. Plain-text version of requestSharePackage against packageApiUrl: the first reply
     * is split on commas and the second on "<br/>". It sends the same fields and "Share Credit"
     * description.
     */
    private void requestSharePackageAlt() {
        // status 110 or 106 asks for a second request, signed with the nonce sent back by the first one
        int status_code;
        String userData,nonceKey;
        String response="";

        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        URL url;
        HttpURLConnection urlConnection = null;
        try
        {
            // Both steps post to packageApiUrl, whose replies are plain text rather than JSON.
            url = new URL(ApiEndpoints.packageApiUrl);

            urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setConnectTimeout(2 * 10000);
            urlConnection.setReadTimeout(2 * 10000);

            try
            {

                String nonce = "";
                String encryptedPass= ServicePackage.computeMd5Hash(nonce,user,pin);

                Map<String, String> postData = new HashMap<>();
                postData.put("user", user);
                postData.put("password", encryptedPass);
                postData.put("nonce", nonce);
                postData.put("type", "subscribePackage");
                postData.put("packageID", packageId);
                postData.put("description", "Share Credit");
                postData.put("sharedWithClient", sharedWithClient);
                postData.put("balancePack", balancePack + "");

                userData = HttpUtils.buildQuery(postData);

                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("GET");
                urlConnection.setFixedLengthStreamingMode(userData.getBytes().length);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(userData);
                out.close();
                status_code = urlConnection.getResponseCode();

                AppLogger.debug("HTTP status code " + status_code);
                if (status_code == HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null){
                        sb.append(line);
                    }
                    reader.close();
                    response = sb.toString().trim();
                    AppLogger.debug("Response before parsing " + response);

                } else {
                    AppLogger.error("HTTP status code is not http ok!!!. status code : " + status_code);
                }
                urlConnection.disconnect();


                AppLogger.info("Subscription Response" + response);


                // Example: "code=110,key=ab12" gives status "110" and nonce "ab12".
                String[] res= response.split(",");
                String status=res[0].replaceAll("[^0-9]", "");

                // Only 110 and 106 go on to the second request; any other status reaches
                // onResult(3) below.
                if((status.equals("110") || status.equals("106")))
                {

                    // With a matching status but no comma in the reply, res[1] throws here and the
                    // inner catch reports 5.
                    if(res[1]!=null) {

                        nonceKey = res[1].substring(res[1].indexOf("=") + 1);

                        AppLogger.info("Subscription ->Nonce Received=" + nonceKey);



                        //SECOND REQUEST
                        url = new URL(ApiEndpoints.packageApiUrl);

                        urlConnection = (HttpURLConnection) url
                                .openConnection();
                        urlConnection.setConnectTimeout(2 * 10000);
                        urlConnection.setReadTimeout(2 * 10000);

                        encryptedPass= ServicePackage.computeMd5Hash(nonceKey,user,pin);


                        postData = new HashMap<>();
                        postData.put("user", user);
                        postData.put("password", encryptedPass);
                        postData.put("nonce", nonceKey);
                        postData.put("type", "subscribePackage");
                        postData.put("packageID", packageId);
                        postData.put("description", "Share Credit");
                        postData.put("sharedWithClient", sharedWithClient);
                        postData.put("balancePack", balancePack + "");

                        userData = HttpUtils.buildQuery(postData);

                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setFixedLengthStreamingMode(userData.getBytes().length);
                        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        out = new PrintWriter(urlConnection.getOutputStream());
                        out.print(userData);
                        out.close();
                        status_code = urlConnection.getResponseCode();

                        AppLogger.debug("HTTP status code " + status_code);
                        if (status_code == HttpURLConnection.HTTP_OK){
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null){
                                sb.append(line);
                            }
                            reader.close();
                            response = sb.toString().trim();
                            AppLogger.debug("Response before parsing " + response);

                        } else {
                            AppLogger.error("HTTP status code is not http ok!!!. status code : " + status_code);
                            response = "";
                        }
                        urlConnection.disconnect();
                        AppLogger.info("Subscription Second response -> " + response);

                        // The second reply is divided on "<br/>"; its first segment holds the
                        // status digits.
                        String[] statusMsg = response.split("<br/>");
                        // Status "0" reports 71. Otherwise, the text after the first "<br/>", or
                        // the whole reply when there is none, goes to onError(81, ...).
                        if(statusMsg[0].replaceAll("[^0-9]", "").equals("0")){
                            listener.onResult(71);
                        }
                        else{
                            listener.onError(81, statusMsg.length > 1 ? statusMsg[1] : response);
                        }
                        //END SECOND REQUEST
                        return;
                    }

                }
                // Any first reply whose status is not 110 or 106 reports 3 without a payload.
                listener.onResult(3);

            }
            catch (SocketTimeoutException ex)
            {
                AppLogger.logException(ex);
                listener.onResult(4);

            }
            catch (Exception e) {
                AppLogger.logException(e);
                listener.onResult(5);
            }

        }
        catch (SocketTimeoutException ex)
        {
            AppLogger.logException(ex);
            listener.onResult(4);

        }
        catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        }
        finally
        {
            // Closes the last connection assigned to urlConnection on every path.
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
    }

    /**
     * Action 8. Subscribes to the package whose id is held in the packageId field through
     * packageApiUrl, with type subscribePackage and accountNumber as description.
     * subscribePackage, by contrast, takes an int argument and sends the type subscribePackageID.
     */
    private void subscribe() {

        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        HttpURLConnection connection = null;
        HttpURLConnection connection2 = null;
        try {

            URL url = new URL(ApiEndpoints.packageApiUrl);


            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            String passId = ServicePackage.computeMd5Hash("", this.user, pin);

            HashMap<String, String> data = new HashMap<>();
            data.put("user", user);
            data.put("password", passId);
            data.put("nonce", "");
            data.put("type", "subscribePackage");
            data.put("packageID", packageId);
            // accountNumber is sent as the description on both requests; this class never sets it.
            data.put("description", accountNumber);

            String dddd = HttpUtils.buildQuery(data);

            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(dddd.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(dddd);
            out.close();
            int statusCode = connection.getResponseCode();

            AppLogger.debug("HTTP status code " + statusCode);
            String response = "";
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuilder res = new StringBuilder();
                String inputStr;
                while ((inputStr = in.readLine()) != null) {
                    res.append(inputStr);
                }
                in.close();
                response = res.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);

            }

            connection.disconnect();

            AppLogger.info("Subscription Response" + response);

            // Example: "code=106,key=ab12" gives status "106" and nonce "ab12".
            String[] responseSplit = response.split(",");
            String responseCode = responseSplit[0].replaceAll("[^0-9]", "");
            String nonce = "";

            // A matching status in a reply without a comma throws on responseSplit[1] and reports
            // 5. Other statuses report 3.
            if (responseCode.equals("110") || responseCode.equals("106")) {
                if (responseSplit[1] != null) {
                    nonce = responseSplit[1].substring(responseSplit[1].indexOf("=") + 1);
                    AppLogger.info("Subscription ->Nonce Received=" + nonce);
                    url = new URL(ApiEndpoints.packageApiUrl);


                    connection2 = (HttpURLConnection) url.openConnection();
                    connection2.setConnectTimeout(20000);
                    connection2.setReadTimeout(20000);

                    passId = ServicePackage.computeMd5Hash(nonce, this.user, pin);

                    data = new HashMap<>();
                    data.put("user", user);
                    data.put("password", passId);
                    data.put("nonce", nonce);
                    data.put("type", "subscribePackage");
                    data.put("packageID", packageId);
                    data.put("description", accountNumber);

                    dddd = HttpUtils.buildQuery(data);

                    connection2.setDoOutput(true);
                    connection2.setRequestMethod("GET");
                    connection2.setFixedLengthStreamingMode(dddd.getBytes().length);
                    connection2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    out = new PrintWriter(connection2.getOutputStream());
                    out.print(dddd);
                    out.close();
                    statusCode = connection2.getResponseCode();
                    AppLogger.debug("HTTP status code " + statusCode);
                    if (statusCode == HttpURLConnection.HTTP_OK) {


                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection2.getInputStream()));
                        StringBuilder res = new StringBuilder();
                        String inputStr;
                        while ((inputStr = in.readLine()) != null) {
                            res.append(inputStr);
                        }
                        in.close();
                        response = res.toString().trim();
                        AppLogger.debug("Response before parsing " + response);
                    } else {
                        response = "";
                        AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);
                    }

                    // The braces below only scope the variables used to judge the second reply.
                    connection2.disconnect();
                    {


                        AppLogger.info("Subscription Second response -> " + response);
                        // The second reply is divided on "<br/>", and its first segment gives the
                        // status digits.
                        String[] responseSplit2 = response.split("<br/>");
                        String responseCode2 = responseSplit2[0].replaceAll("[^0-9]", "");

                        // Status "0" reports 31. Any other status gives onError(32, ...) with the
                        // text after the first "<br/>", or with the whole reply, as in
                        // subscribePackage.
                        if (responseCode2.equals("0")) {

                            listener.onResult(31);
                        } else {
                            listener.onError(32, responseSplit2.length > 1 ? responseSplit2[1] : response);
                        }
                    }
                } else {
                    listener.onResult(3);
                }
            } else {
                // Any first status other than 110 or 106, including "" after an HTTP error,
                // reports 3.
                listener.onResult(3);
            }

        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (connection2 != null) {
                connection2.disconnect();
            }
        }
    }

    /**
     * Action 5. Sends type getPackageGroups through the plain handshake on packageApiUrl and
     * parses the second reply with parseCreditShares into items. True reports 251 and false
     * reports 6.
     */
    private void requestPackageGroups() {
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        HttpURLConnection connection = null;
        HttpURLConnection connection2 = null;
        try {
            URL url = new URL(ApiEndpoints.packageApiUrl);


            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            String passId = ServicePackage.computeMd5Hash("", this.user, pin);

            HashMap<String, String> data = new HashMap<>();
            data.put("user", user);
            data.put("password", passId);
            data.put("nonce", "");
            // Only the type distinguishes this request from the other package calls on the same
            // URL; no group or range parameters are sent.
            data.put("type", "getPackageGroups");

            String dddd = HttpUtils.buildQuery(data);

            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(dddd.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(dddd);
            out.close();
            int statusCode = connection.getResponseCode();

            AppLogger.debug("HTTP status code " + statusCode);
            String response = "";
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuilder res = new StringBuilder();
                String inputStr;
                while ((inputStr = in.readLine()) != null) {
                    res.append(inputStr);
                }
                in.close();
                response = res.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);

            }

            connection.disconnect();

            // Example: "code=110,key=ab12" gives status "110" and nonce "ab12"; an empty reply
            // gives status "" and reports 3.
            String[] responseSplit = response.split(",");
            String responseCode = responseSplit[0].replaceAll("[^0-9]", "");
            String nonce = "";

            if (responseCode.equals("110") || responseCode.equals("106")) {
                if (responseSplit[1] != null) {
                    nonce = responseSplit[1].substring(responseSplit[1].indexOf("=") + 1);
                    AppLogger.info("First Request ->" + "Nonce Received=" + nonce);
                    url = new URL(ApiEndpoints.packageApiUrl);


                    connection2 = (HttpURLConnection) url.openConnection();
                    connection2.setConnectTimeout(20000);
                    connection2.setReadTimeout(20000);

                    passId = ServicePackage.computeMd5Hash(nonce, this.user, pin);

                    data = new HashMap<>();
                    data.put("user", user);
                    data.put("password", passId);
                    data.put("nonce", nonce);
                    data.put("type", "getPackageGroups");

                    dddd = HttpUtils.buildQuery(data);

                    connection2.setDoOutput(true);
                    connection2.setRequestMethod("GET");
                    connection2.setFixedLengthStreamingMode(dddd.getBytes().length);
                    connection2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    out = new PrintWriter(connection2.getOutputStream());
                    out.print(dddd);
                    out.close();
                    statusCode = connection2.getResponseCode();
                    AppLogger.debug("HTTP status code " + statusCode);

                    if (statusCode == HttpURLConnection.HTTP_OK) {


                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection2.getInputStream()));
                        StringBuilder res = new StringBuilder();
                        String inputStr;
                        while ((inputStr = in.readLine()) != null) {
                            res.append(inputStr);
                        }
                        in.close();
                        response = res.toString().trim();
                        AppLogger.debug("Response before parsing " + response);
                    } else {
                        response = "";
                        AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);
                    }

                    connection2.disconnect();
                    {


                        // An HTTP error on the second step leaves response empty, and the parser's
                        // verdict on that empty text still decides between 6 and 251.
                        if (!ServicePackage.parseCreditShares(response, items)) {

                            listener.onResult(6);
                        } else {
                            listener.onResult(251);
                        }
                    }
                } else {
                    listener.onResult(3);
                }
            } else {
                listener.onResult(3);
            }

        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (connection2 != null) {
                connection2.disconnect();
            }
        }
    }

    /**
     * Action 6. Plain handshake with type getAvailablePackagesByGroupID and groupID from the
     * second constructor. parseStatusPackages fills availablePackages, and its boolean picks 21 or
     * 6.
     */
    private void requestPackagesByGroup() {
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        HttpURLConnection connection = null;
        HttpURLConnection connection2 = null;
        try {
            URL url = new URL(ApiEndpoints.packageApiUrl);


            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            String passId = ServicePackage.computeMd5Hash("", this.user, pin);

            HashMap<String, String> data = new HashMap<>();
            data.put("user", user);
            data.put("password", passId);
            data.put("nonce", "");
            data.put("type", "getAvailablePackagesByGroupID");
            // groupId is null unless the group-id constructor was used; the same value is sent on
            // both steps.
            data.put("groupID", groupId);

            String dddd = HttpUtils.buildQuery(data);

            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(dddd.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(dddd);
            out.close();
            int statusCode = connection.getResponseCode();

            AppLogger.debug("HTTP status code " + statusCode);
            String response = "";
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuilder res = new StringBuilder();
                String inputStr;
                while ((inputStr = in.readLine()) != null) {
                    res.append(inputStr);
                }
                in.close();
                response = res.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);

            }

            connection.disconnect();

            // Example: "code=110,key=ab12" gives status "110" and nonce "ab12"; other statuses
            // report 3.
            String[] responseSplit = response.split(",");
            String responseCode = responseSplit[0].replaceAll("[^0-9]", "");
            String nonce = "";

            if (responseCode.equals("110") || responseCode.equals("106")) {
                if (responseSplit[1] != null) {
                    nonce = responseSplit[1].substring(responseSplit[1].indexOf("=") + 1);
                    AppLogger.info("First Request ->" + "Nonce Received=" + nonce);
                    url = new URL(ApiEndpoints.packageApiUrl);


                    connection2 = (HttpURLConnection) url.openConnection();
                    connection2.setConnectTimeout(20000);
                    connection2.setReadTimeout(20000);

                    passId = ServicePackage.computeMd5Hash(nonce, this.user, pin);

                    data = new HashMap<>();
                    data.put("user", user);
                    data.put("password", passId);
                    data.put("nonce", nonce);
                    data.put("type", "getAvailablePackagesByGroupID");
                    data.put("groupID", groupId);

                    dddd = HttpUtils.buildQuery(data);

                    connection2.setDoOutput(true);
                    connection2.setRequestMethod("GET");
                    connection2.setFixedLengthStreamingMode(dddd.getBytes().length);
                    connection2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    out = new PrintWriter(connection2.getOutputStream());
                    out.print(dddd);
                    out.close();
                    statusCode = connection2.getResponseCode();
                    AppLogger.debug("HTTP status code " + statusCode);

                    if (statusCode == HttpURLConnection.HTTP_OK) {


                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(connection2.getInputStream()));
                        StringBuilder res = new StringBuilder();
                        String inputStr;
                        while ((inputStr = in.readLine()) != null) {
                            res.append(inputStr);
                        }
                        in.close();
                        response = res.toString().trim();
                        AppLogger.debug("Response before parsing " + response);
                    } else {
                        response = "";
                        AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);
                    }

                    connection2.disconnect();
                    {


                        // An empty second reply after an HTTP error still goes to the parser, and
                        // false from it reports 6.
                        if (!ServicePackage.parseStatusPackages(response, availablePackages)) {

                            listener.onResult(6);
                        } else {
                            listener.onResult(21);
                        }
                    }
                } else {
                    listener.onResult(3);
                }
            } else {
                listener.onResult(3);
            }

        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onResult(4);
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onResult(5);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (connection2 != null) {
                connection2.disconnect();
            }
        }
    }

    /**
     * Action 23. JSON handshake on packageHandlerUrl for getAvailablePackages with
     * sharedWithClient and balancePack. The second reply goes to parseAvailablePackages, whose
     * string result "0" means success and reports 21.
     */
    private void requestAvailablePackagesForShare() {
        HttpURLConnection shareHttpURLConnection = null,  myHttpURLConnection = null;
        try {
            HttpUtils.setupTrustManager();
            HttpUtils.setupHostnameVerifier();

            URL myURL = new URL(ApiEndpoints.packageHandlerUrl);
            myHttpURLConnection = (HttpURLConnection) myURL.openConnection();
            // The -1 placeholder is replaced by the real HTTP status before it is read.
            int returnCode=-1;
            String responseString="";


                myHttpURLConnection.setConnectTimeout(1000 * 20);
                myHttpURLConnection.setReadTimeout(1000 * 20);
                String pass = ServicePackage.computeMd5Hash("", user, pin);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("user", user);
                map.put("password", pass);
                map.put("nonce", "");
                map.put("type", "getAvailablePackages");
                // sharedWithClient comes from the third constructor or from
                // startRequestSharePackage, whichever assigned it last.
                map.put("sharedWithClient", sharedWithClient);
                map.put("balancePack", balancePack + "");

                String data = HttpUtils.buildQuery(map);

             // result is only the readLine variable here and is null after the loop; the body is
             // kept in responseString.
             String result="";
                myHttpURLConnection.setDoOutput(true);
                myHttpURLConnection.setRequestMethod("GET");
                myHttpURLConnection.setFixedLengthStreamingMode(data.getBytes().length);
                myHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(myHttpURLConnection.getOutputStream());
                out.print(data);
                out.close();


                returnCode = myHttpURLConnection.getResponseCode();
                AppLogger.debug("HTTP status code " + returnCode);
                if (returnCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(myHttpURLConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();

                    // The loop ends when readLine returns null; the joined lines are in sb.
                    while ((result = br.readLine()) != null) {
                        sb.append(result);
                    }
                    br.close();
                    responseString =sb.toString().trim();
                    AppLogger.debug("Response before parsing " + responseString);

                } else {
                    AppLogger.error("HTTP status code is not http ok!!!. status code : " + returnCode);
                }

                myHttpURLConnection.disconnect();
                /* End of Http request */


                /* getting Response clearnCode and Nonce */

                JSONObject jsonObject= new JSONObject(responseString);
                // An empty or non-JSON body, or a missing status or nonce field, throws here and
                // reports 5.
                String status=jsonObject.getString("status");
                String stringNonce=jsonObject.getString("nonce");

                // Status 110 or 106 with a non-empty nonce leads to the second request; otherwise
                // onError(3, status).
                if(status.equals("110")||status.equals("106")){
                    if(!TextUtils.isEmpty(stringNonce)) {

                        /*Share Http request*/
                        AppLogger.info("requestAvailablePackageForShareCreditWithClientJSON: First Request ->Nonce Received=" + stringNonce);

                        URL shareURL = new URL(ApiEndpoints.packageHandlerUrl);
                        shareHttpURLConnection = (HttpURLConnection) shareURL.openConnection();

                            shareHttpURLConnection.setConnectTimeout(1000 * 20);
                            shareHttpURLConnection.setReadTimeout(1000 * 20);
                            pass = ServicePackage.computeMd5Hash(stringNonce, user, pin);

                            HashMap<String, String> shareMap = new HashMap<String, String>();
                            shareMap.put("user", user);
                            shareMap.put("password", pass);
                            shareMap.put("nonce", stringNonce);
                            shareMap.put("type", "getAvailablePackages");
                            shareMap.put("sharedWithClient", sharedWithClient);
                            shareMap.put("balancePack", balancePack + "");

                            data = HttpUtils.buildQuery(shareMap);

                            result="";
                            shareHttpURLConnection.setDoOutput(true);
                            shareHttpURLConnection.setRequestMethod("GET");
                            shareHttpURLConnection.setFixedLengthStreamingMode(data.getBytes().length);
                            shareHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            out = new PrintWriter(shareHttpURLConnection.getOutputStream());
                            out.print(data);
                            out.close();

                            returnCode = shareHttpURLConnection.getResponseCode();
                            AppLogger.debug("HTTP status code " + returnCode);
                            if (returnCode == HttpURLConnection.HTTP_OK) {

                                BufferedReader br = new BufferedReader(new InputStreamReader(shareHttpURLConnection.getInputStream()));
                                StringBuilder sb = new StringBuilder();

                                while ((result = br.readLine()) != null) {
                                    sb.append(result);
                                }
                                br.close();
                                responseString =sb.toString().trim();
                                AppLogger.debug("Response before parsing " + responseString);

                            } else {
                                AppLogger.error("HTTP status code is not http ok!!!. status code : " + returnCode);
                                // Reset so a non-200 second reply hands empty text to the parser.
                                responseString = "";
                            }

                            shareHttpURLConnection.disconnect();

                            /*Parsing JOSN Response*/

                            String parsingStatus= ServicePackage.parseAvailablePackages(responseString,availablePackages);
                            // A non-"0" parse result is reported as onError(6, ...). Its payload
                            // comes from calling parseAvailablePackages a second time with the
                            // same reply and list.
                            if(!parsingStatus.equals("0")){
                                listener.onError(6, ServicePackage.parseAvailablePackages(responseString,availablePackages));
                            }else{
                                listener.onResult(21);
                            }


                    }else{
                        // Status matched, but the nonce was empty.
                        listener.onError(3,status);
                    }
                }else{
                    // Status was neither 110 nor 106; the raw status text is the payload.
                    listener.onError(3,status);
                }

        } catch (SocketTimeoutException ste) {
            AppLogger.logException(ste);
            listener.onResult(4);
        } catch (Exception ex) {
            AppLogger.logException(ex);
            listener.onResult(5);
        } finally {
            if (myHttpURLConnection != null) {
                myHttpURLConnection.disconnect();
            }
            if (shareHttpURLConnection != null) {
                shareHttpURLConnection.disconnect();
            }
        }
    }



    /**
     * Action 10. Plain-text counterpart of requestAvailablePackagesForShare on packageApiUrl, with
     * the same parameters. parsePackageRecords fills availablePackages and returns "0" on success.
     */
    private void requestPackagesWithParsedNonce() {
        HttpURLConnection shareHttpURLConnection = null,  myHttpURLConnection = null;
        try {
            HttpUtils.setupTrustManager();
            HttpUtils.setupHostnameVerifier();
            URL myURL = new URL(ApiEndpoints.packageApiUrl);
            myHttpURLConnection = (HttpURLConnection) myURL.openConnection();
            int returnCode=-1;
            // The preset two-element array is replaced by the split result, so its size says
            // nothing about the reply.
            String[] result1=new String[2];
            String stringNonce="";


                    myHttpURLConnection.setConnectTimeout(1000 * 20);
                    myHttpURLConnection.setReadTimeout(1000 * 20);
                    String pass = ServicePackage.computeMd5Hash("", user, pin);

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("user", user);
                    map.put("password", pass);
                    map.put("nonce", "");
                    map.put("type", "getAvailablePackages");
                    map.put("sharedWithClient", sharedWithClient);
                    map.put("balancePack", balancePack + "");

                    String data = HttpUtils.buildQuery(map);

                    String result="";
                    myHttpURLConnection.setDoOutput(true);
                    myHttpURLConnection.setRequestMethod("GET");
                    myHttpURLConnection.setFixedLengthStreamingMode(data.getBytes().length);
                    myHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    PrintWriter out = new PrintWriter(myHttpURLConnection.getOutputStream());
                    out.print(data);
                    out.close();


                    returnCode = myHttpURLConnection.getResponseCode();
                    AppLogger.debug("HTTP status code " + returnCode);
                    if (returnCode == HttpURLConnection.HTTP_OK) {

                        BufferedReader br = new BufferedReader(new InputStreamReader(myHttpURLConnection.getInputStream()));
                        StringBuilder sb = new StringBuilder();

                        while ((result = br.readLine()) != null) {
                            sb.append(result);
                        }
                        br.close();
                        // result doubles as the readLine variable and then holds the trimmed body.
                        result = sb.toString().trim();
                        AppLogger.debug("Response before parsing " + result);

                    } else {
                        AppLogger.error("HTTP status code is not http ok!!!. status code : " + returnCode);
                        result = "";
                    }

                    myHttpURLConnection.disconnect();
                    /* End of Http request */

                    /* getting Response clearnCode and Nonce */
                    result1 = result.split(",");
                    // Element 0 is overwritten with its digits only; for example, "code=110"
                    // becomes "110".
                    result1[0] = result1[0].replaceAll("[^0-9]", "");

                    // A matching status with a token 1 continues; otherwise onResult(3). A
                    // matching status without a comma throws on result1[1] and reports 5.
                    if ((result1[0].equals("110") || result1[0].equals("106")) && result1[1] != null) {

                            // Second request with the received nonce
                            stringNonce = result1[1].substring(result1[1].indexOf("=") + 1);
                            AppLogger.info("First Request ->Nonce Received=" + stringNonce);

                            URL shareURL = new URL(ApiEndpoints.packageApiUrl);
                            shareHttpURLConnection = (HttpURLConnection) shareURL.openConnection();

                                shareHttpURLConnection.setConnectTimeout(1000 * 20);
                                shareHttpURLConnection.setReadTimeout(1000 * 20);
                                pass = ServicePackage.computeMd5Hash(stringNonce, user, pin);

                                HashMap<String, String> shareMap = new HashMap<String, String>();
                                shareMap.put("user", user);
                                shareMap.put("password", pass);
                                shareMap.put("nonce", stringNonce);
                                shareMap.put("type", "getAvailablePackages");
                                shareMap.put("sharedWithClient", sharedWithClient);
                                shareMap.put("balancePack", balancePack + "");

                                data = HttpUtils.buildQuery(shareMap);

                                result="";
                                shareHttpURLConnection.setDoOutput(true);
                                shareHttpURLConnection.setRequestMethod("GET");
                                shareHttpURLConnection.setFixedLengthStreamingMode(data.getBytes().length);
                                shareHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                out = new PrintWriter(shareHttpURLConnection.getOutputStream());
                                out.print(data);
                                out.close();

                                returnCode = shareHttpURLConnection.getResponseCode();
                                AppLogger.debug("HTTP status code " + returnCode);
                                if (returnCode == HttpURLConnection.HTTP_OK) {

                                    BufferedReader br = new BufferedReader(new InputStreamReader(shareHttpURLConnection.getInputStream()));
                                    StringBuilder sb = new StringBuilder();

                                    while ((result = br.readLine()) != null) {
                                        sb.append(result);
                                    }
                                    br.close();
                                    result = sb.toString().trim();
                                    AppLogger.debug("Response before parsing " + result);

                                } else {
                                    AppLogger.error("HTTP status code is not http ok!!!. status code : " + returnCode);
                                    result = "";
                                }

                                shareHttpURLConnection.disconnect();

                            /*Parsing Response*/

                            String parsingStatus= ServicePackage.parsePackageRecords(result,availablePackages);
                            // A non-"0" parse result goes to onError(6, ...), with the payload
                            // from a second parsePackageRecords call on the same reply and list.
                            if(!parsingStatus.equals("0")){
                                listener.onError(6, ServicePackage.parsePackageRecords(result,availablePackages));
                            }else{
                                listener.onResult(21);
                            }


                    }else{
                        // Any first status other than 110 or 106 reports 3 without a payload.
                        listener.onResult(3);
                    }

        } catch (SocketTimeoutException ste) {
            AppLogger.logException(ste);
            listener.onResult(4);
        } catch (Exception ex) {
            AppLogger.logException(ex);
            listener.onResult(5);
        } finally {
            if (myHttpURLConnection != null) {
                myHttpURLConnection.disconnect();
            }
            if (shareHttpURLConnection != null) {
                shareHttpURLConnection.disconnect();
            }
        }
    }

    /**
     * Action 21. JSON handshake on packageHandlerUrl for getAvailablePackages with balancePack and
     * no sharedWithClient. A parse result of "0" reports 21. Any other result gives onError(6,
     * ...), with the parser run again for the payload.
     */
    private void requestPackagesJson() {
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();

        HttpURLConnection conn = null;
        HttpURLConnection retryconn = null;
        // Holds the first body, then the second. It stays "" when the first HTTP status is not
        // 200, which makes the JSON parse throw and report 5.
        String result = "";
        try {
            URL url = new URL(ApiEndpoints.packageHandlerUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);

            // sending request
            String hashedPass = ServicePackage.computeMd5Hash("", user, pin);
            HashMap<String, String> data = new HashMap<>();
            data.put("user", user);
            data.put("password", hashedPass);
            data.put("nonce", "");
            data.put("type", "getAvailablePackages");
            // The only request-specific field besides the type; no sharedWithClient is sent here.
            data.put("balancePack", balancePack + "");
            String request = HttpUtils.buildQuery(data);
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(request.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(request);
            out.close();

            // Checking http status code
            int status_code = conn.getResponseCode();
            AppLogger.debug("requestAvailablePackage: HTTP status code " + status_code);

            if (status_code == HttpURLConnection.HTTP_OK) {
                // receiving response
                BufferedReader br_one = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = br_one.readLine()) != null) {
                    responseBuilder.append(line);
                }
                br_one.close();
                result = responseBuilder.toString().trim();
                AppLogger.debug("requestAvailablePackage: Response before parsing " + result);
            } else {
                AppLogger.error("requestAvailablePackage: HTTP status code is not http ok!!!. status code : " + status_code);
            }

            conn.disconnect();

            // running it again
            JSONObject response = new JSONObject(result);
            // getString throws if status or nonce is missing from the object, which also reports
            // 5.
            String status = response.getString("status");
            String nonce = response.getString("nonce");

            // Statuses other than 110 or 106 report onError(3, status) from the outer else.
            if (status.equals("110") || status.equals("106")) {
                // A matching status with an empty nonce reports onError(3, status) from the inner
                // else.
                if (!TextUtils.isEmpty(nonce)) {
                    AppLogger.info("requestAvailablePackage: First Request ->Nonce Received=" + nonce);
                    url = new URL(ApiEndpoints.packageHandlerUrl);
                    retryconn = (HttpURLConnection) url.openConnection();
                    retryconn.setConnectTimeout(20000);
                    retryconn.setReadTimeout(20000);

                    String hashedPass2 = ServicePackage.computeMd5Hash(nonce, user, pin);
                    HashMap<String, String> data2 = new HashMap<>();
                    data2.put("user", user);
                    data2.put("password", hashedPass2);
                    data2.put("nonce", nonce);
                    data2.put("type", "getAvailablePackages");
                    data2.put("balancePack", balancePack + "");
                    String request2 = HttpUtils.buildQuery(data2);
                    retryconn.setDoOutput(true);
                    retryconn.setRequestMethod("GET");
                    retryconn.setFixedLengthStreamingMode(request2.getBytes().length);
                    retryconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    PrintWriter out2 = new PrintWriter(retryconn.getOutputStream());
                    out2.print(request2);
                    out2.close();

                    // Checking http status code
                    status_code = retryconn.getResponseCode();
                    AppLogger.debug("requestAvailablePackage: HTTP status code " + status_code);

                    if (status_code == HttpURLConnection.HTTP_OK) {
                        // receiving response
                        BufferedReader br_two = new BufferedReader(new InputStreamReader(retryconn.getInputStream()));
                        StringBuilder responseBuilder2 = new StringBuilder();
                        String line2;
                        while ((line2 = br_two.readLine()) != null) {
                            responseBuilder2.append(line2);
                        }
                        br_two.close();
                        result = responseBuilder2.toString().trim();
                        AppLogger.debug("requestAvailablePackage: Response before parsing " + result);
                    } else {
                        AppLogger.error("requestAvailablePackage: HTTP status code is not http ok!!!. status code : " + status_code);
                        // Reset so a failed second HTTP status hands empty text to the parser
                        // rather than the first reply.
                        result = "";
                    }

                    retryconn.disconnect();

                    // The parser's return is a status string, with "0" meaning success; it fills
                    // availablePackages as a side effect.
                    String packageinfo = ServicePackage.parseAvailablePackages(result, availablePackages);
                    // equalsIgnoreCase and equals agree for "0", so only the exact text "0" counts
                    // as success.
                    if (!packageinfo.equalsIgnoreCase("0")) {
                        listener.onError(6, ServicePackage.parseAvailablePackages(result, availablePackages));
                    } else {
                        listener.onResult(21);
                    }
                } else {
                    // The nonce was empty although the status asked for a second request.
                    listener.onError(3, status);
                }
            } else {
                listener.onError(3, status);  // error
            }

        } catch (SocketTimeoutException e) {
            AppLogger.exception(e);
            listener.onResult(4);
        } catch (Exception e) {
            AppLogger.exception(e);
            listener.onResult(5);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (retryconn != null) {
                retryconn.disconnect();
            }
        }

    }

    /**
     * Action 1. Plain-text version of requestPackagesJson against packageApiUrl, with the same
     * parameters. The second reply is parsed with parsePackageRecords, whose "0" reports 21.
     */
    private void requestPackagesPlain() {

        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();

        HttpURLConnection conn = null;
        HttpURLConnection retryconn = null;
        String result = "";
        try {
            // Both steps post to packageApiUrl; the first reply is split on commas rather than
            // parsed as JSON.
            URL url = new URL(ApiEndpoints.packageApiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);

            //sending request
            String hashedPass = ServicePackage.computeMd5Hash("", user, pin);
            HashMap<String, String> data = new HashMap<>();
            data.put("user", user);
            data.put("password", hashedPass);
            data.put("nonce", "");
            data.put("type", "getAvailablePackages");
            data.put("balancePack", balancePack + "");
            String request = HttpUtils.buildQuery(data);
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(request.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(request);
            out.close();

            //Checking http status code
            int status_code = conn.getResponseCode();
            AppLogger.debug("requestAvailablePackage: HTTP status code " + status_code);

            if (status_code == HttpURLConnection.HTTP_OK) {
                // receiving response
                BufferedReader br_one = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = br_one.readLine()) != null) {
                    responseBuilder.append(line);
                }
                br_one.close();
                result = responseBuilder.toString().trim();
                AppLogger.debug("requestAvailablePackage: Response before parsing " + result);
            } else {
                AppLogger.error("requestAvailablePackage: HTTP status code is not http ok!!!. status code : " + status_code);
            }

            conn.disconnect();

            // running it again

            String[] parts = result.split(",");
            // Example: "code=106,key=ab12" gives status "106" and nonce "ab12"; an empty reply
            // gives "" and reports onError(3, "").
            String status = parts[0].replaceAll("[^0-9]", "");
            String nonce = "";

            // Only these two statuses lead to the second request.
            if (status.equals("110") || status.equals("106")) {
                // With a matching status but no comma, parts[1] throws here and the general catch
                // reports 5.
                if (parts[1] != null) {
                    nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                    AppLogger.info("requestAvailablePackage: First Request ->Nonce Received=" + nonce);
                    // parsing it and initiating another request
                    url = new URL(ApiEndpoints.packageApiUrl);
                    retryconn = (HttpURLConnection) url.openConnection();
                    retryconn.setConnectTimeout(20000);
                    retryconn.setReadTimeout(20000);

                    String hashedPass2 = ServicePackage.computeMd5Hash(nonce, user, pin);
                    HashMap<String, String> data2 = new HashMap<>();
                    data2.put("user", user);
                    data2.put("password", hashedPass2);
                    data2.put("nonce", nonce);
                    data2.put("type", "getAvailablePackages");
                    data2.put("balancePack", balancePack + "");
                    String request2 = HttpUtils.buildQuery(data2);
                    retryconn.setDoOutput(true);
                    retryconn.setRequestMethod("GET");
                    retryconn.setFixedLengthStreamingMode(request2.getBytes().length);
                    retryconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    PrintWriter out2 = new PrintWriter(retryconn.getOutputStream());
                    out2.print(request2);
                    out2.close();

                    //Checking http status code
                    status_code = retryconn.getResponseCode();
                    AppLogger.debug("requestAvailablePackage: HTTP status code " + status_code);

                    if (status_code == HttpURLConnection.HTTP_OK) {
                        // receiving response
                        BufferedReader br_two = new BufferedReader(
                                new InputStreamReader(retryconn.getInputStream()));
                        StringBuilder responseBuilder2 = new StringBuilder();
                        String line2;
                        while ((line2 = br_two.readLine()) != null) {
                            responseBuilder2.append(line2);
                        }
                        br_two.close();
                        result = responseBuilder2.toString().trim();
                        AppLogger.debug("requestAvailablePackage: Response before parsing " + result);
                    } else {
                        AppLogger.error("requestAvailablePackage: HTTP status code is not http ok!!!. status code : " + status_code);
                        result = "";
                    }

                    retryconn.disconnect();

                    // A non-"0" result reports onError(6, ...) with a second parsePackageRecords
                    // call on the same data; "0" reports 21.
                    String packageinfo = ServicePackage.parsePackageRecords(result, availablePackages);
                    if (!packageinfo.equalsIgnoreCase("0")) {
                        listener.onError(6, ServicePackage.parsePackageRecords(result, availablePackages));
                    } else {
                        listener.onResult(21);
                    }
                } else {
                    listener.onError(3, status);
                }
            } else {
                listener.onError(3, status);  // error
            }

        } catch (SocketTimeoutException e) {
            AppLogger.exception(e);
            listener.onResult(4);
        } catch (Exception e) {
            AppLogger.exception(e);
            listener.onResult(5);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (retryconn != null) {
                retryconn.disconnect();
            }
        }
    }

    // The first request obtains a nonce, the second one sends the password hashed with it.
    private void updateAutoRenew(int autoRenew) {
        // Action 4, launched with plain execute() by startUpdateAutoRenew, so it runs on
        // AsyncTask's serial executor.
        HttpUtils.setupTrustManager();
        HttpUtils.setupHostnameVerifier();
        HttpURLConnection con = null;
        HttpURLConnection con2 = null;

        try {
            // Both steps post type updateAutoRenewStatus to packageApiUrl with the flag as
            // autorenew text; for example, 1 becomes "1".
            URL obj = new URL(ApiEndpoints.packageApiUrl);
            con = (HttpURLConnection) obj.openConnection();

            String nonce = "";

            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);

            String token = ServicePackage.computeMd5Hash(nonce, this.user, this.pin);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user", this.user);
            params.put("password", token);
            params.put("nonce", nonce);
            params.put("type", "updateAutoRenewStatus");
            // String.valueOf sends any int unchanged; this class does not restrict it to
            // particular values.
            params.put("autorenew", String.valueOf(autoRenew));
            String formData = HttpUtils.buildQuery(params);

            con.setDoOutput(true);
            con.setRequestMethod("GET");
            con.setFixedLengthStreamingMode(formData.getBytes().length);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(con.getOutputStream());
            out.print(formData);
            out.close();

            int responseCode = con.getResponseCode();

            AppLogger.debug("HTTP status code " + responseCode);
            String response = "";

            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response2 = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response2.append(inputLine);
                }
                in.close();
                response = response2.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
            }

            if (con != null) {
                con.disconnect();
            }

            // Example: "code=110,key=ab12" gives status "110" and nonce "ab12".
            String[] resutlr = response.split(",");
            response = resutlr[0].replaceAll("[^0-9]", "");
            nonce = "";

            // Status 110 or 106 with a token 1 continues; anything else reports 3 and returns. A
            // matching status without a comma throws on resutlr[1] and reports 5.
            if ((response.equals("110") || response.equals("106")) && resutlr[1] != null) {
                //this is a nonce
                nonce = resutlr[1].substring(resutlr[1].indexOf("=") + 1);
                AppLogger.info("First Request ->" + "Nonce Received=" + nonce);

            } else {
                this.listener.onResult(3);
                return;
            }

            //second block start
            URL obj2 = new URL(ApiEndpoints.packageApiUrl);
            con2 = (HttpURLConnection) obj2.openConnection();

            con2.setConnectTimeout(20000);
            con2.setReadTimeout(20000);

            token = ServicePackage.computeMd5Hash(nonce, this.user, this.pin);

            params = new HashMap<>();
            params.put("user", this.user);
            params.put("password", token);
            params.put("nonce", nonce);
            params.put("type", "updateAutoRenewStatus");
            params.put("autorenew", String.valueOf(autoRenew));
            formData = HttpUtils.buildQuery(params);

            con2.setDoOutput(true);
            con2.setRequestMethod("GET");
            con2.setFixedLengthStreamingMode(formData.getBytes().length);
            con2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            out = new PrintWriter(con2.getOutputStream());
            out.print(formData);
            out.close();

            responseCode = con2.getResponseCode();

            AppLogger.debug("HTTP status code " + responseCode);
            response = "";

            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(con2.getInputStream()));
                String inputLine;
                StringBuffer response2 = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response2.append(inputLine);
                }
                in.close();
                response = response2.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
            }

            if (con2 != null) {
                con2.disconnect();
            }

            // The second reply is divided on "<br/>"; its first segment is expected to be a
            // key=value pair.
            String[] resutlr2 = response.split("<br/>");
            // The first "<br/>" segment is split on '=' and element 1 taken as the status.
            // "status=0<br/>..." gives "0" and reports 51. A segment without '=' has one element
            // and reports 3.
            if (resutlr2[0].split("=").length > 1) {

                response = resutlr2[0].split("=")[1];

                // Only an exact "0" reports 51; any other value is logged and reports 3.
                if (response.equals("0")) {

                    this.listener.onResult(51);
                    return;

                } else {

                    AppLogger.error("status: " + response);
                    this.listener.onResult(3);
                    return;
                }
            } else {
                AppLogger.error("response Length: " + resutlr2.length);
                this.listener.onResult(3);
                return;
            }

        } catch (SocketTimeoutException ex) {
            AppLogger.logException(ex);
            this.listener.onResult(4);

        } catch (Exception ex) {
            AppLogger.logException(ex);
            this.listener.onResult(5);

        } finally {

            if (con != null) {
                con.disconnect();
            }
            if (con2 != null) {
                con2.disconnect();
            }

        }
    }

    /**
     * Worker that runs one request per execution. The Integer varargs carry the action code first
     * and, for actions 2 and 4, a second number. The String result is always empty because
     * outcomes go to the listener directly.
     */
    private final class AutoRenewTask extends AsyncTask<Integer, Void, String> {

        private AutoRenewTask() {
        }

        /**
         * Runs on the AsyncTask background thread, so every request method and every listener call
         * it triggers happen off the main thread.
         */
        @Override
        protected final String doInBackground(Integer... voids) {

            return runAction(voids);
        }

        /**
         * Runs on the main thread after doInBackground; with the empty result there is nothing for
         * it to deliver.
         */
        @Override
        protected final void onPostExecute(String xml) {

            postResult(xml);
        }

        /**
         * Only delegates to AsyncTask. The loader broadcasts happen inside the subscribed-package
         * requests instead.
         */
        @Override
        protected final void onPreExecute() {

            super.onPreExecute();
        }

        // Runs the request selected by the code in the first argument.
        private String runAction(Integer... integers) {
            // A code without a case, such as 11 or 26, does nothing and still returns. Actions 2
            // and 4 read integers[1]; launching them without a second argument throws
            // ArrayIndexOutOfBoundsException on the worker.
            switch (integers[0]) {
                case 1:
                    requestPackagesPlain();
                    break;
                case 2:
                    subscribePackage(integers[1].intValue());
                    break;
                case 3:
                    fetchSubscribedPackages();
                    break;
                case 4:
                    updateAutoRenew(integers[1].intValue());
                    break;
                case 5:
                    requestPackageGroups();
                    break;
                case 6:
                    requestPackagesByGroup();
                    break;
                case 7:
                    requestSharePackageAlt();
                    break;
                case 8:
                    subscribe();
                    break;
                case 9:
                    fetchPaymentGatewayAlt();
                    break;
                case 10:
                    requestPackagesWithParsedNonce();
                    break;
                case 12:
                    fetchOutgoingCalls();
                    break;
                case 13:
                    fetchPackageHistory();
                    break;
                case 14:
                    fetchPackageShareHistory();
                    break;
                case 15:
                    fetchCreditShareHistory();
                    break;
                case 16:
                    fetchRechargeHistory();
                    break;
                case 17:
                    fetchSmsHistory();
                    break;
                case 18:
                    payWithEcMobile();
                    break;
                case 19:
                    sendPaymentWithAmount();
                    break;
                case 20:
                    fetchPossibleAmount();
                    break;
                case 21:
                    requestPackagesJson();
                    break;
                case 22:
                    requestSubscribedPackages();
                    break;
                case 23:
                    requestAvailablePackagesForShare();
                    break;
                case 24:
                    requestSharePackage();
                    break;
                case 25:
                    fetchPaymentGateway();
                    break;
                default:
                    break;
            }
            // Always empty; each request method has already reported to the listener before this
            // returns.
            return "";
        }

        /**
         * Passes the result on to AsyncTask's own onPostExecute, whose default implementation is
         * empty.
         */
        private void postResult(String s) {
            super.onPostExecute(s);
        }
    }
}
