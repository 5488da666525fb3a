package com.elvalio.itelmobiledialer.profile.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.profile.Purchase.WebPaymentActivity;
import com.elvalio.itelmobiledialer.util.HttpUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

// Starts package and payment requests as background tasks and reports their results to a listener.
public final class PackageSubscriber {

    ArrayList<CreditShare> items;
    String extraValue;
    ResponseCallback listener;
    ArrayList<ServicePackage> availablePackages;
    String user;
    String pin;
    ArrayList<PackageGroup> packages;
    Handler uiHandler;
    Context context;
    boolean balancePack = true;
    String amount = null;
    String paymentGatewayType;
    String fromTime;
    String toTime;
    String currentTime;
    String groupId;
    String packageId;
    String sharedWithClient;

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
        this.groupId = null;
        this.sharedWithClient = sharedWithClient;
    }

    public final void startTaskCode23() {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{23});
        } else {
            new AutoRenewTask().execute(new Integer[]{23});
        }
    }

    public final void startTaskCode6() {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{6});
        } else {
            new AutoRenewTask().execute(new Integer[]{6});
        }
    }

    public final void startTaskCode21() {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{21});
        } else {
            new AutoRenewTask().execute(new Integer[]{21});
        }
    }

    public final void startTaskCode25(String str, String str2) {
        this.amount = str;
        this.packageId = str2;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{25});
        } else {
            new AutoRenewTask().execute(new Integer[]{25});
        }
    }

    public final void startTaskCode24(String str, String str2) {
        this.packageId = str;
        this.sharedWithClient = str2;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{24});
        } else {
            new AutoRenewTask().execute(new Integer[]{24});
        }
    }

    public final void startTaskCode22() {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{22});
        } else {
            new AutoRenewTask().execute(new Integer[]{22});
        }
    }

    public final void startTaskCode12(String str, String str2) {
        this.fromTime = str;
        this.toTime = str2;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{12});
        } else {
            new AutoRenewTask().execute(new Integer[]{12});
        }
    }

    public final void startTaskCode17(String str, String str2) {
        this.fromTime = str;
        this.toTime = str2;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{17});
        } else {
            new AutoRenewTask().execute(new Integer[]{17});
        }
    }

    public final void startTaskCode13(String str, String str2, String str3) {
        this.currentTime = str3;
        this.fromTime = str;
        this.toTime = str2;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{13});
        } else {
            new AutoRenewTask().execute(new Integer[]{13});
        }
    }

    public final void startTaskCode14(String str, String str2, String str3) {
        this.currentTime = str3;
        this.fromTime = str;
        this.toTime = str2;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{14});
        } else {
            new AutoRenewTask().execute(new Integer[]{14});
        }
    }

    public final void startTaskCode15(String str, String str2, String str3) {
        this.currentTime = str3;
        this.fromTime = str;
        this.toTime = str2;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{15});
        } else {
            new AutoRenewTask().execute(new Integer[]{15});
        }
    }

    public final void startTaskCode16(String str, String str2, String str3) {
        this.currentTime = str3;
        this.fromTime = str;
        this.toTime = str2;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{16});
        } else {
            new AutoRenewTask().execute(new Integer[]{16});
        }
    }

    public final void startTaskCode2(int i) {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{2, i});
        } else {
            new AutoRenewTask().execute(new Integer[]{2, i});
        }
    }

    public final void startTaskCode18() {
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{18});
        } else {
            new AutoRenewTask().execute(new Integer[]{18});
        }
    }

    public final void startTaskCode19(String str, String str2) {
        this.amount = str;
        this.paymentGatewayType = str2;
        if (Build.VERSION.SDK_INT >= 11) {
            new AutoRenewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{19});
        } else {
            new AutoRenewTask().execute(new Integer[]{19});
        }
    }

    public final void startTaskCode4(int i) {
        new AutoRenewTask().execute(new Integer[]{4, i});
    }

    private void fetchPossibleAmount() {
        String response = "";
        HttpUtils.initConnectionDefaults();
        HttpUtils.initSecureConnectionDefaults();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(ApiEndpoints.rechargeUrl);
            HttpUtils.buildQuery(new HashMap<String, String>());
            url = new URL(ApiEndpoints.rechargeUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            String password = ServicePackage.computeMd5Hash("", user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("paymentType", "getPossibleAmount");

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
            conn.disconnect();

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

    private void showLoader() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_SHOW_LOADER_IN_PACKAGE", true);
        LocalBroadcastManager.getInstance(context).a(intent);
    }

    private void hideLoader() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_HIDE_LOADER_IN_PACKAGE", true);
        LocalBroadcastManager.getInstance(context).a(intent);
    }

    private void sendPaymentWithAmount() {
        HttpURLConnection conn = null, conn2 = null;
        URL url;
        HttpUtils.initConnectionDefaults();
        HttpUtils.initSecureConnectionDefaults();
        try {
            url = new URL(ApiEndpoints.allowedToRechargeUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);

            String password = ServicePackage.computeMd5Hash("", user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", password);
            params.put("nonce", "");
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
            conn.disconnect();

            String[] responseTokens = response.split(",");
            response = responseTokens[0].replaceAll("[^0-9]", "");

            String nonce = "";
            if (!(response.equals("110") || response.equals("106") || response.equals("109")) || responseTokens[1] == null) {
                listener.onResult(3);
                return;
            } else {
                // success but nonce received, resend request with nonce.
                nonce = responseTokens[1].substring(responseTokens[1].indexOf("=") + 1);
                AppLogger.info("First Request ->Nonce Received=" + nonce);
                url = new URL(ApiEndpoints.allowedToRechargeUrl);
                conn2 = (HttpURLConnection) url.openConnection();
                conn2.setConnectTimeout(20 * 1000);
                conn2.setReadTimeout(20 * 1000);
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
            if (conn != null) {
                conn.disconnect();
            }
            if (conn2 != null) {
                conn2.disconnect();
            }
        }
    }

    private void payWithEcMobile() {
        HttpURLConnection conn = null;
        URL url;
        HttpUtils.initConnectionDefaults();
        HttpUtils.initSecureConnectionDefaults();
        try {
            url = new URL(WebPaymentActivity.PAYMENT_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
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
            AppLogger.info("PayWithECMobile Response" + response);
            String[] responseTokens = response.split(",");
            response = responseTokens[0].replaceAll("[^0-9]", "");
            String nonce = "";

            if (!(response.equals("110") || response.equals("106")) || responseTokens[1] == null) {
                listener.onResult(3);
                return;
            } else {
                // nonce received, hand it to the listener for the web payment
                nonce = responseTokens[1].substring(responseTokens[1].indexOf("=") + 1);
                AppLogger.info("PayWithECMobile ->Nonce Received=" + nonce);
                password = ServicePackage.computeMd5Hash(nonce, user, pin);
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
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
