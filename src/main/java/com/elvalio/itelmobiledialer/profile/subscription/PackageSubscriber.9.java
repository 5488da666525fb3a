package com.elvalio.itelmobiledialer.profile.subscription;

import android.content.Context;
import android.text.TextUtils;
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

import org.json.JSONObject;

public final class PackageSubscriber {

    Context context;
    String user;
    String pin;
    String sharedWithClient;
    boolean balancePack = true;
    ResponseCallback listener;
    ArrayList<PackageGroup> packages;
    ArrayList<ServicePackage> availablePackages;
    ArrayList<CreditShare> items;


    private void requestAvailablePackagesForShare() {
        HttpURLConnection shareHttpURLConnection = null,  myHttpURLConnection = null;
        try {
            HttpUtils.prepare();
            HttpUtils.configure();

            URL myURL = new URL(ApiEndpoints.packageHandlerUrl);
            myHttpURLConnection = (HttpURLConnection) myURL.openConnection();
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
                map.put("sharedWithClient", sharedWithClient);
                map.put("balancePack", balancePack + "");

                String data = HttpUtils.encodeParams(map);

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
                    responseString =sb.toString().trim();
                    AppLogger.debug("Response before parsing " + responseString);

                } else {
                    AppLogger.error("HTTP status code is not http ok!!!. status code : " + returnCode);
                }

                myHttpURLConnection.disconnect();
                /* End of Http request */


                /* getting Response clearnCode and Nonce */

                JSONObject jsonObject= new JSONObject(responseString);
                String status=jsonObject.getString("status");
                String stringNonce=jsonObject.getString("nonce");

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

                            data = HttpUtils.encodeParams(shareMap);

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
                                responseString = "";
                            }

                            shareHttpURLConnection.disconnect();

                            /*Parsing JOSN Response*/

                            String parsingStatus= ServicePackage.parseAvailablePackages(responseString,availablePackages);
                            if(!parsingStatus.equals("0")){
                                listener.onError(6, ServicePackage.parseAvailablePackages(responseString,availablePackages));
                            }else{
                                listener.onResult(21);
                            }


                    }else{
                        listener.onError(3,status);
                    }
                }else{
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



    private void requestPackagesWithParsedNonce() {
        HttpURLConnection shareHttpURLConnection = null,  myHttpURLConnection = null;
        try {
            HttpUtils.prepare();
            HttpUtils.configure();
            URL myURL = new URL(ApiEndpoints.packageApiUrl);
            myHttpURLConnection = (HttpURLConnection) myURL.openConnection();
            int returnCode=-1;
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

                    String data = HttpUtils.encodeParams(map);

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
                    result1[0] = result1[0].replaceAll("[^0-9]", "");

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

                                data = HttpUtils.encodeParams(shareMap);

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
                            if(!parsingStatus.equals("0")){
                                listener.onError(6, ServicePackage.parsePackageRecords(result,availablePackages));
                            }else{
                                listener.onResult(21);
                            }


                    }else{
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
}
