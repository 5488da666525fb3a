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
import java.util.Map;

import org.json.JSONObject;

import app.logging.AppLogger;

public final class PackageSubscriber
{
    ArrayList<PackageGroup> packages;
    ArrayList<CreditShare> items;
    boolean balancePack=true;
    ResponseCallback listener;
    Context context;
    String packageId,user,pin,sharedWithClient;

    private void requestSharePackage() {
        // status 110 or 106 asks for a second request, signed with the nonce sent back by the first one
        int status_code;
        String userData,nonceKey;
        String response="";

        HttpUtils.initialize();
        HttpUtils.configureDefaults();


        URL url;
        HttpURLConnection urlConnection = null;
        try
        {
            url = new URL(ApiEndpoints.packageHandlerUrl);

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

                userData = HttpUtils.encodeParams(postData);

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

                JSONObject mainObject= new JSONObject(response);
                String status = mainObject.getString("status");
                nonceKey = mainObject.getString("nonce");
                if(status.equals("110") || status.equals("106")){
                    if(!TextUtils.isEmpty(nonceKey)){
                        AppLogger.info("SharePackage: First Request ->Nonce Received=" + nonceKey);


                        //SECOND REQUEST
                        url = new URL(ApiEndpoints.packageHandlerUrl);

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

                        userData = HttpUtils.encodeParams(postData);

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

                        JSONObject secObject= new JSONObject(response);
                        status = secObject.getString("status");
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
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
    }

    private void requestSharePackageAlt() {
        // status 110 or 106 asks for a second request, signed with the nonce sent back by the first one
        int status_code;
        String userData,nonceKey;
        String response="";

        HttpUtils.initialize();
        HttpUtils.configureDefaults();
        URL url;
        HttpURLConnection urlConnection = null;
        try
        {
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

                userData = HttpUtils.encodeParams(postData);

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


                String[] res= response.split(",");
                String status=res[0].replaceAll("[^0-9]", "");

                if((status.equals("110") || status.equals("106")))
                {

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

                        userData = HttpUtils.encodeParams(postData);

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

                        String[] statusMsg = response.split("<br/>");
                        if(statusMsg[0].replaceAll("[^0-9]", "").equals("0")){
                            listener.onResult(71);
                        }
                        else{
                            listener.onError(81, statusMsg[1]);
                        }
                        //END SECOND REQUEST
                        return;
                    }

                }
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
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
    }
}
