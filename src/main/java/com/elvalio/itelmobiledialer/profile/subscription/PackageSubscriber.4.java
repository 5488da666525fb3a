package com.elvalio.itelmobiledialer.profile.subscription;

import android.content.Context;
import android.text.TextUtils;
import com.elvalio.itelmobiledialer.util.HttpUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class PackageSubscriber {

    private static final String GET_SUBSCRIBED_PACKAGES_API = "getSubscribedPackages";

    Context context;
    String user;
    String pin;
    String fromTime;
    String toTime;
    String currentTime;
    ArrayList<ServicePackage> availablePackages;
    ArrayList<PackageGroup> packages;
    boolean balancePack = true;
    ArrayList<CreditShare> items;
    ResponseCallback listener;

    private void requestSubscribedPackageDetails() {
        HttpUtils.initialize();
        HttpUtils.configure();
        HttpURLConnection conn = null;
        HttpURLConnection conn1 = null;
        final String packageSubscribeURL = ApiEndpoints.smsHistoryUrl;

        // The first request only fetches a nonce; the second one authenticates with it.
        try {
            URL url = new URL(packageSubscribeURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            String firstNonce = "";
            String md5 = ServicePackage.computeMd5Hash(firstNonce, user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", md5);
            params.put("nonce", firstNonce);
            params.put("from_time", fromTime);
            params.put("to_time", toTime);
            params.put("service_type", "1");

            String paramString = HttpUtils.buildParamString(params);
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(paramString.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(paramString);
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
                result = "";
                app.logging.AppLogger.error("HTTP status code is not http ok!!!. status code : " + statusCode);
            }

            app.logging.AppLogger.info("getSubscribedPackageDetails Response" + result);

            String[] responseArray = result.split("<br/>");
            String status = responseArray[0];
            status = status.replaceAll("[^0-9]", "");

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
                params.put("current_time", System.currentTimeMillis() + "");
                paramString = HttpUtils.buildParamString(params);
                conn1.setDoOutput(true);
                conn1.setRequestMethod("GET");
                conn1.setFixedLengthStreamingMode(paramString.getBytes().length);
                conn1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                out = new PrintWriter(conn1.getOutputStream());
                out.print(paramString);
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

    private void requestAvailablePackages() {
        showLoader();
        HttpUtils.initialize();
        HttpUtils.configure();
        HttpURLConnection conn = null;
        HttpURLConnection conn1 = null;
        try {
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
            String paramString = HttpUtils.buildParamString(params);

            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setFixedLengthStreamingMode(paramString.getBytes().length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(paramString);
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
            obj = new JSONObject(result);
            String status = obj.getString("status");
            String nonce = obj.getString("nonce");
            // now requesting available packages
            if ((status.equals("110") || status.equals("106")) && !TextUtils.isEmpty(nonce)) {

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
                paramString = HttpUtils.buildParamString(params);

                conn1.setDoOutput(true);
                conn1.setRequestMethod("GET");

                conn1.setFixedLengthStreamingMode(paramString.getBytes().length);
                conn1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                out = new PrintWriter(conn1.getOutputStream());
                out.print(paramString);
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
                    result = "";
                    app.logging.AppLogger.error("getSubscribedPackages: HTTP status code is not http ok!!!. status code : " + statusCode);
                }


                obj = new JSONObject(result);
                status = obj.getString("status");
                app.logging.AppLogger.info("getSubscribedPackages:  response status: " + status);

                if (status.trim().equals("0")) {
                    ServicePackage.parseSubscribedPackages(obj, availablePackages);
                    listener.onResult(41);
                    listener.onResult(41);
                } else {
                    listener.onError(33, status.trim());
                }

                hideLoader();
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
            if (conn != null) {
                conn.disconnect();
            }
            if (conn1 != null) {
                conn1.disconnect();
            }
        }
    }

}
