package com.elvalio.itelmobiledialer.profile.subscription;

import android.content.Context;
import com.elvalio.itelmobiledialer.profile.common.DateFieldFormatter;
import com.elvalio.itelmobiledialer.util.HttpUtils;

import app.logging.AppLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public final class PackageSubscriber
{
    String paymentGatewayType;
    ArrayList<PackageGroup> packages;
    Context context;
    ArrayList<CreditShare> items;
    String currentTime;
    String toTime;
    String fromTime;
    String user;
    String pin;
    ResponseCallback listener;
    
    // The first request returns a nonce; the second one sends the nonce-based password.
    private void fetchSubscriptionDetails() {
        HttpURLConnection firstConnection = null;
        HttpURLConnection secondConnection = null;

        HttpUtils.initialize();
        HttpUtils.clearCache();

        try {
            URL endpoint = new URL(ApiEndpoints.rechargeHistoryUrl);
            firstConnection = (HttpURLConnection) endpoint.openConnection();
            firstConnection.setConnectTimeout(20000);
            firstConnection.setReadTimeout(20000);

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

            String[] responseParts = responseBody.split(",");
            String errorCode = responseParts[0].replaceAll("[^0-9]", "");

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

                responseBody = responseBody.trim();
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
    
    
    private void fetchOutgoingCalls() {
        HttpURLConnection connection = null;
        HttpURLConnection conn = null;
        BufferedReader rd;

        HttpUtils.initialize();
        HttpUtils.clearCache();

        try {
            URL url = new URL(ApiEndpoints.callHistoryUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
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

            String[] output = response.split("<br/>");
            String error_code = output[0];
            error_code = error_code.replaceAll("[^0-9]", "");

            if (error_code.equals("110") || error_code.equals("106")) {
                if (output[1] != null) {
                    nonce = output[1].substring(output[1].indexOf("=") + 1);
                    AppLogger.debug("get Outgoing Calls ->Nonce Received=" + nonce);

                    URL conUrl = new URL(ApiEndpoints.callHistoryUrl);
                    conn = (HttpURLConnection) conUrl.openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    String passwordSum = ServicePackage.computeMd5Hash(nonce, user, pin);
                    Calendar calendar = Calendar.getInstance();

                    HashMap<String, String> subCallParams = new HashMap<String, String>();
                    subCallParams.put("user", user);
                    subCallParams.put("password", passwordSum);
                    subCallParams.put("nonce", nonce);
                    subCallParams.put("service_type", "1");
                    subCallParams.put("from_time", fromTime);
                    subCallParams.put("to_time", toTime);
                    subCallParams.put("to_time", toTime);
                    subCallParams.put("current_time", calendar.get(Calendar.YEAR) + "-" +
                            DateFieldFormatter.formatMonth(calendar.get(Calendar.MONTH)) + "-" +
                            DateFieldFormatter.padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + " " +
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

                    if (response.contains("errorCode=0")) {
                        response = response.replaceAll("errorCode=0", "");
                        AppLogger.info("Response after parsing " + response);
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
}
