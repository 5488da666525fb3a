package com.elvalio.itelmobiledialer.profile.subscription;

import android.content.Context;
import android.text.TextUtils;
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

import org.json.JSONObject;

public final class PackageSubscriber {
    String user, pin;
    ArrayList<ServicePackage> availablePackages;
    ArrayList<CreditShare> items;
    ArrayList<PackageGroup> packages;
    Context context;
    boolean balancePack = true;
    ResponseCallback listener;

    private void requestPackagesJson() {
        HttpUtils.init();
        HttpUtils.configure();

        HttpURLConnection conn = null;
        HttpURLConnection retryconn = null;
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
            data.put("balancePack", balancePack + "");
            String request = HttpUtils.encodeParams(data);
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
            String status = response.getString("status");
            String nonce = response.getString("nonce");

            if (status.equals("110") || status.equals("106")) {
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
                    String request2 = HttpUtils.encodeParams(data2);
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
                        result = "";
                    }

                    retryconn.disconnect();

                    String packageinfo = ServicePackage.parseAvailablePackages(result, availablePackages);
                    if (!packageinfo.equalsIgnoreCase("0")) {
                        listener.onError(6, ServicePackage.parseAvailablePackages(result, availablePackages));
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

    private void requestPackagesPlain() {

        HttpUtils.init();
        HttpUtils.configure();

        HttpURLConnection conn = null;
        HttpURLConnection retryconn = null;
        String result = "";
        try {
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
            String request = HttpUtils.encodeParams(data);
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
            String status = parts[0].replaceAll("[^0-9]", "");
            String nonce = "";

            if (status.equals("110") || status.equals("106")) {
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
                    String request2 = HttpUtils.encodeParams(data2);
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
}
