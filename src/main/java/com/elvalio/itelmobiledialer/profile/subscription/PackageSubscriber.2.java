package com.elvalio.itelmobiledialer.profile.subscription;

import android.content.Context;
import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.util.HttpUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public final class PackageSubscriber {

    Context context;
    ResponseCallback listener;
    String user, pin;
    String amount = null;
    ArrayList<PackageGroup> packages;
    String accountNumber;
    String fromTime, toTime, currentTime;
    ArrayList<CreditShare> items;

    /**
     * Two-step request: the first call obtains a nonce, the second sends the
     * hashed credentials with it and reports the parsed result to the listener.
     */
    private void fetchSubscribedPackageInfo() {
        HttpURLConnection conn = null;
        HttpURLConnection conn2 = null;
        try {
            HttpUtils.init();
            HttpUtils.setUp();
            conn = (HttpURLConnection) new URL(ApiEndpoints.packageHistoryUrl).openConnection();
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

            String requestParameters = HttpUtils.encodeParams(map);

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

            if (!status_code.equals("110") && !status_code.equals("106") || tokens[1] == null) {
                listener.onError(3, status_code);
                return;
            }
            nonce = tokens[1].substring(tokens[1].indexOf("=") + 1);

            AppLogger.logInfo("getSubscribedPackageDetails ->Nonce Received=" + nonce);

            conn2 = (HttpURLConnection) new URL(ApiEndpoints.packageHistoryUrl).openConnection();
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

            requestParameters = HttpUtils.encodeParams(map);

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
                res = "";
            }

            AppLogger.logInfo("Subscription Detail Response" + res);

            tokens = res.split("<br/>");
            AppLogger.logInfo("res[0]" + tokens[0]);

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

    private void fetchSubscriptionSummary() {
        HttpURLConnection conn = null;
        HttpURLConnection conn2 = null;

        try {

            HttpUtils.init();
            HttpUtils.setUp();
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
            String requestParameters = HttpUtils.encodeParams(map);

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

            if (!status_code.equals("110") && !status_code.equals("106") || tokens[1] == null) {
                listener.onResult(3);
                return;
            }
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
            requestParameters = HttpUtils.encodeParams(map);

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
                res = "";
            }

            AppLogger.logInfo("Subscription Detail Response" + res);

            tokens = res.split("<br/>");
            AppLogger.logInfo("res[0]" + tokens[0]);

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

    private void fetchCallRecordDetails() {
        HttpURLConnection conn = null;
        HttpURLConnection conn2 = null;
        try {


            HttpUtils.init();
            HttpUtils.setUp();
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
            map.put("fromTime", fromTime);
            map.put("toTime", toTime);
            map.put("currentTime", currentTime);
            String requestParameters = HttpUtils.encodeParams(map);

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
            requestParameters = HttpUtils.encodeParams(map);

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
                res = "";
            }

            AppLogger.logInfo("Subscription Detail Response" + res);

            String res2 = res.trim();
            // A response starting with the column header carries the records
            if(res2.startsWith("Amount,Time,MSISDN")){
                listener.onError(171, res2);
                return;
            }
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
}
