package com.elvalio.itelmobiledialer.profile.subscription;

import android.content.Context;
import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.util.HttpUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public final class PackageSubscriber {
    ArrayList<CreditShare> items;

    Context context;

    String pin;
    String user;
    String packageId;
    String groupId;
    ArrayList<ServicePackage> availablePackages;
    ArrayList<PackageGroup> packages;

    String accountNumber;

    ResponseCallback listener;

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
            data.put("description", accountNumber);

            String dddd = HttpUtils.encodeParams(data);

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

            String[] responseSplit = response.split(",");
            String responseCode = responseSplit[0].replaceAll("[^0-9]", "");
            String nonce = "";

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

                    dddd = HttpUtils.encodeParams(data);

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


                        AppLogger.info("Subscription Second response -> " + response);
                        String[] responseSplit2 = response.split("<br/>");
                        String responseCode2 = responseSplit2[0].replaceAll("[^0-9]", "");

                        if (responseCode2.equals("0")) {

                            listener.onResult(31);
                        } else {
                            listener.onError(32, responseSplit2[1]);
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
            data.put("type", "getPackageGroups");

            String dddd = HttpUtils.encodeParams(data);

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

                    dddd = HttpUtils.encodeParams(data);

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

    private void requestAvailablePackages2() {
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
            data.put("groupID", groupId);

            String dddd = HttpUtils.encodeParams(data);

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

                    dddd = HttpUtils.encodeParams(data);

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
}
