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

import app.logging.AppLogger;

import org.json.JSONObject;

public final class PackageSubscriber {

    ArrayList<PackageGroup> packages;
    String packageId;
    ArrayList<CreditShare> items;
    String amount = null;
    Context context;
    ResponseCallback listener;
    String user;
    String pin;

    /*
     * Asks the package handler for the payment gateway type. The first request carries an
     * empty nonce; when the server answers 110 or 106 with a nonce, the request is repeated
     * with it and the JSON reply is handed to the listener.
     */
    private void fetchPaymentGateway() {

        HttpUtils.prepareNetwork();
        HttpUtils.prepareConnection();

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

            if (this.amount != null) {
                args.put("amount", this.amount);
            }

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


            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            String resNonce = json.getString("nonce");

            if (status.equals("110") || status.equals("106")) {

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

                    if (sumStatus.trim().equals("0")) {

                        listener.onError(271, response);
                    } else {

                        listener.onResult(101);
                    }

                    return;
                }
            }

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

        HttpUtils.prepareNetwork();
        HttpUtils.prepareConnection();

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

            String[] resArray = response.split(",");

            String status = resArray[0].replaceAll("[^0-9]", "");

            if (!status.equals("110") && !status.equals("106") || resArray[1] == null) {

                listener.onResult(3);
                return;
            }

            // Second request, with the nonce from the first reply
            int beginIndex = resArray[1].indexOf("=") + 1;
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

            String[] resArray2 = response.split("<br/>");

            status = resArray2[0].replaceAll("[^0-9]", "");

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

}
