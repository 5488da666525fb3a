package com.elvalio.itelmobiledialer.profile.subscription;

import android.content.Context;
import com.elvalio.itelmobiledialer.util.HttpUtils;
import app.logging.AppLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public final class PackageSubscriber {
    Context context;
    String user, pin;
    ResponseCallback listener;
    ArrayList<ServicePackage> availablePackages;
    ArrayList<PackageGroup> packages;
    ArrayList<CreditShare> shares;
    String groupId;

    /**
     * Fetches the packages the user is subscribed to. The first request obtains a nonce,
     * the second one repeats the request signed with that nonce.
     */
    private void fetchSubscribedPackages() {
        showLoader();
        HttpUtils.checkNetwork();
        HttpUtils.checkServer();

        HttpURLConnection parambConnection = null;
        HttpURLConnection paramConnection = null;

        try {
            URL packageApi = new URL(ApiEndpoints.packageApiUrl);
            parambConnection = (HttpURLConnection) packageApi.openConnection();
            parambConnection.setConnectTimeout(20000);
            parambConnection.setReadTimeout(20000);
            String paramString = "";
            String password = ServicePackage.computeMd5Hash(paramString, user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", password);
            params.put("nonce", paramString);
            params.put("type", "getSubscribedPackages");
            paramString = HttpUtils.buildQuery(params);

            parambConnection.setDoOutput(true);
            parambConnection.setRequestMethod("GET");
            parambConnection.setFixedLengthStreamingMode(paramString.getBytes().length);
            parambConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter localPrintWriter = new PrintWriter(parambConnection.getOutputStream());
            localPrintWriter.print(paramString);
            localPrintWriter.close();

            int statusCode = parambConnection.getResponseCode();
            AppLogger.debug("getSubscribedPackages: HTTP status code " + statusCode);

            String json;
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(parambConnection.getInputStream()));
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

            String[] res = json.split(",");
            String result = res[0].replaceAll("[^0-9]", "");
            // 110 / 106 mean a nonce was issued; anything else is reported as an error
            if ((!result.equals("110") && !result.equals("106")) || res.length < 2 || res[1] == null) {
                listener.onError(3, result);
                return;
            }
            String nonce = res[1].substring(res[1].indexOf("=") + 1);
            AppLogger.info("getSubscribedPackages: ->Nonce Received=" + nonce);

            paramConnection = (HttpURLConnection) new URL(ApiEndpoints.packageApiUrl).openConnection();
            paramConnection.setConnectTimeout(20000);
            paramConnection.setReadTimeout(20000);

            String noncePassword = ServicePackage.computeMd5Hash(nonce, user, pin);
            HashMap<String, String> nonceParams = new HashMap<>();
            nonceParams.put("user", user);
            nonceParams.put("password", noncePassword);
            nonceParams.put("nonce", nonce);
            nonceParams.put("type", "getSubscribedPackages");
            String query = HttpUtils.buildQuery(nonceParams);

            paramConnection.setDoOutput(true);
            paramConnection.setRequestMethod("GET");
            paramConnection.setFixedLengthStreamingMode(query.getBytes().length);
            paramConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter noncePrintWriter = new PrintWriter(paramConnection.getOutputStream());
            noncePrintWriter.print(query);
            noncePrintWriter.close();

            int nonceStatusCode = paramConnection.getResponseCode();
            AppLogger.debug("getSubscribedPackages: HTTP status code " + nonceStatusCode);

            String nonceResponse;
            if (nonceStatusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(paramConnection.getInputStream()));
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

            String[] res1 = nonceResponse.split("<br/>");
            AppLogger.info("getSubscribedPackages:  res[0]" + res1[0]);
            String afterReplaceRes1 = res1[0].replaceAll("[^0-9]", "");
            if (afterReplaceRes1.equals("0")) {
                ServicePackage.parseSubscribedPackages(nonceResponse, availablePackages);
                listener.onStatus(41);
                listener.onStatus(41);
            } else {
                listener.onError(33, afterReplaceRes1);
            }
            hideLoader();
        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onStatus(4);
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onStatus(5);
        } finally {
            if (parambConnection != null) {
                parambConnection.disconnect();
            }
            if (paramConnection != null) {
                paramConnection.disconnect();
            }
        }
    }

    /**
     * Subscribes the user to the given package, using the same nonce handshake.
     */
    private void subscribePackage(int packageId) {
        HttpUtils.checkNetwork();
        HttpUtils.checkServer();

        HttpURLConnection parambConnection = null;
        HttpURLConnection paramConnection = null;

        try {
            URL packageApi = new URL(ApiEndpoints.packageApiUrl);
            parambConnection = (HttpURLConnection) packageApi.openConnection();
            parambConnection.setConnectTimeout(20000);
            parambConnection.setReadTimeout(20000);
            String paramString = "";
            String password = ServicePackage.computeMd5Hash(paramString, user, pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", password);
            params.put("nonce", paramString);
            params.put("type", "subscribePackageID");
            params.put("packageID", String.valueOf(packageId));
            paramString = HttpUtils.buildQuery(params);

            parambConnection.setDoOutput(true);
            parambConnection.setRequestMethod("GET");
            parambConnection.setFixedLengthStreamingMode(paramString.getBytes().length);
            parambConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter localPrintWriter = new PrintWriter(parambConnection.getOutputStream());
            localPrintWriter.print(paramString);
            localPrintWriter.close();

            int statusCode = parambConnection.getResponseCode();
            AppLogger.debug("HTTP status code " + statusCode);

            String json;
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(parambConnection.getInputStream()));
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
            parambConnection.disconnect();
            AppLogger.info("Subscription Response" + json);

            String[] res = json.split(",");
            String result = res[0].replaceAll("[^0-9]", "");
            // 110 / 106 mean a nonce was issued; anything else is reported as an error
            if ((!result.equals("110") && !result.equals("106")) || res.length < 2 || res[1] == null) {
                listener.onStatus(3);
                return;
            }
            String nonce = res[1].substring(res[1].indexOf("=") + 1);
            AppLogger.info("Subscription ->Nonce Received=" + nonce);

            paramConnection = (HttpURLConnection) new URL(ApiEndpoints.packageApiUrl).openConnection();
            paramConnection.setConnectTimeout(20000);
            paramConnection.setReadTimeout(20000);

            String noncePassword = ServicePackage.computeMd5Hash(nonce, user, pin);
            HashMap<String, String> nonceParams = new HashMap<>();
            nonceParams.put("user", user);
            nonceParams.put("password", noncePassword);
            nonceParams.put("nonce", nonce);
            nonceParams.put("type", "subscribePackageID");
            nonceParams.put("packageID", String.valueOf(packageId));
            String query = HttpUtils.buildQuery(nonceParams);

            paramConnection.setDoOutput(true);
            paramConnection.setRequestMethod("GET");
            paramConnection.setFixedLengthStreamingMode(query.getBytes().length);
            paramConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter noncePrintWriter = new PrintWriter(paramConnection.getOutputStream());
            noncePrintWriter.print(query);
            noncePrintWriter.close();

            int nonceStatusCode = paramConnection.getResponseCode();
            AppLogger.debug("HTTP status code " + nonceStatusCode);

            String nonceResponse;
            if (nonceStatusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(paramConnection.getInputStream()));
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
            paramConnection.disconnect();
            AppLogger.info("Subscription Second response -> " + nonceResponse);

            String[] res1 = nonceResponse.split("<br/>");
            if (res1[0].replaceAll("[^0-9]", "").equals("0")) {
                listener.onStatus(31);
            } else {
                listener.onError(32, res1[1]);
            }
        } catch (SocketTimeoutException e) {
            AppLogger.logException(e);
            listener.onStatus(4);
        } catch (Exception e) {
            AppLogger.logException(e);
            listener.onStatus(5);
        } finally {
            if (parambConnection != null) {
                parambConnection.disconnect();
            }
            if (paramConnection != null) {
                paramConnection.disconnect();
            }
        }
    }
}
