package com.elvalio.itelmobiledialer.payment;

import app.logging.AppLogger;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.elvalio.itelmobiledialer.util.LoadingDialog;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

/**
 * A helper class to work with autorecharge.
 * When a task is performed, i.e., checking the status or disabling autorecharge, the result
 * is notified through the listener interface.
 */

public final class AutorechargeManager {
    
    RechargeCallback listener;
    /** Username. */
    String username;
    /** Pin of the user corresponding to user name. */
    String pin;
	Handler handler;
	Context context;

    /**
     * Construct a new Class with. Set the callback object implementing the listener interface in
     * order to respond on different autorecharge setting.
     * @param listener
     * the callback object to process autorecharge setting.
     */
	public AutorechargeManager(Context context,Handler handler, String username, String pin,RechargeCallback listener) {
        this.listener = listener;
        this.username = username;
        this.pin = pin;
        this.handler=handler;
        this.context=context;
    }

    /**
     * Start the status check process in an asynctask.
     */
	public final void startStatusCheck() {
        // The argument selects the case in AutorechargeTask.doInBackground, where 1 is the status
        // check.
        new AutorechargeTask().execute(1);

    }

    /**
     * Start disabling autorecharge in an asynctask.
     */
    public final void startDisableAutorecharge() {
        // 3 selects the disabling case in AutorechargeTask.doInBackground.
        new AutorechargeTask().execute(3);

    }

    /**
     * Custom asynctask class.This class is used to perform the status check and the disabling
     * of autorecharge from a background thread,which saves the userinterface
     * from being stuck while the process is executing. The task type is passed as the
     * first parameter: 1 checks the status, 3 disables autorecharge.
     */

	private final class AutorechargeTask extends AsyncTask<Integer, String, String> {

        LoadingDialog progressDialog;

        @Override
        protected final String doInBackground(Integer... params) {
            String status = "";
            // Values other than 1 and 3 run nothing, yet the dialog is still shown and dismissed.
            switch (params[0]) {
                case 1:
                    fetchAutorechargeStatus();
                    break;
                case 3:
                    disableAutorecharge();
                    break;
            }

            return status;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // This runs on the UI thread before doInBackground. The user cannot cancel the dialog,
            // so it stays up until onPostExecute dismisses it.
            progressDialog = new LoadingDialog(context, "Please Wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected final void onPostExecute(String status) {
            super.onPostExecute(status);
            progressDialog.dismiss();
        }
    }
    //end of asynctask

    /**
     * Get the current status of the autorecharge for the given pin and username.
     * The first request obtains a nonce; with it a second request is sent.
     * If HTTP Status OK, then the response is read from the input stream and passed to the listener.
     * Errors are reported to the listener. Finally closes the HTTP connections.
     **/


    private void fetchAutorechargeStatus() {

        AppLogger.debug("**********Inside getAutorechargeStatus************");
		disableHttpKeepAlive();
        String baseUrl = RechargeApi.autoRechargeUrl;
        String newNonce = "";
        String type = "statusCheck";
        HttpURLConnection connection = null;
        HttpURLConnection conn = null;
        
        // The listener codes used by this method are: 2 with the body of the second response, 0
        // when the first response does not carry 110, 1 on timeout, and 4 on any other HTTP status
        // or exception. Every call runs on the AsyncTask background thread, not the UI thread.
        try {
            URL url = new URL(baseUrl);
            connection = (HttpURLConnection) url.openConnection();

            // Both limits are in milliseconds: 20 * 1000 is 20 seconds for connecting and 20
            // seconds for each read.
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(20 * 1000);

            // set posting data
            String newPassword = NumberFormatter.encodePassword(newNonce, username, pin);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("nonce", newNonce);
            params.put("password", newPassword);
            params.put("user", username);
            params.put("type", type);
            String postData = RechargeClient.buildQuery(params);

            // setDoOutput, the request method, the streaming mode and the headers must all be set
            // before getOutputStream, which opens the connection. After that they can no longer be
            // changed.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The declared length is counted in default-charset bytes, and the PrintWriter over
            // the stream also encodes with the default charset, so the two match. Changing the
            // writer's encoding without changing this count would make the body disagree with the
            // declared length.
            connection.setFixedLengthStreamingMode(postData.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(postData);
            out.close();
            //Get Response
            int retcode = connection.getResponseCode(); //RESPONSE FROM SERVER
            AppLogger.debug("HTTP status code " + retcode);

            if (retcode == HttpURLConnection.HTTP_OK) {

                BufferedReader rd = null;
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String line;
                StringBuilder response = new StringBuilder();
                // readLine drops line terminators, so a body of "a\nb" is passed on as "ab".
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                rd.close();
                AppLogger.debug("Response before parsing " + response.toString().trim());

                String[] parts = response.toString().split(","); //getting the data
                // Every non-digit is stripped before the comparison, so a first part of "code=110"
                // matches the same as "110".
                if (parts[0].replaceAll("[^0-9]", "").equals("110") && parts[1] != null) { //if 110 then read the nonce
                    // A second part of "nonce=abc" gives the nonce "abc". If the part has no '=',
                    // indexOf returns -1 and the whole part is taken.
                    newNonce = parts[1].substring(parts[1].indexOf("=") + 1); //set Nonce
                    AppLogger.info("getAutorechargeStatus Nonce Received=" + newNonce);
                    
					// A second connection is opened because one HttpURLConnection carries a single
					// request. The first connection stays open until the finally block.
					conn = (HttpURLConnection) url.openConnection();
                    
					
					conn.setConnectTimeout(20 * 1000);
                    conn.setReadTimeout(20 * 1000);

                    // set posting data
                    String newPasswordNonce = NumberFormatter.encodePassword(newNonce, username, pin);
                    // The map is cleared and refilled, so the second request carries only the keys
                    // listed below.
                    params.clear();
                    params.put("type", type);
                    params.put("nonce", newNonce);
                    params.put("password", newPasswordNonce);
                    params.put("user", username);
                    String postNonceData = RechargeClient.buildQuery(params);

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setFixedLengthStreamingMode(postNonceData.getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    PrintWriter outNonce = new PrintWriter(conn.getOutputStream());
                    outNonce.print(postNonceData);
                    outNonce.close();
                    //Get Response
                    int retcodeNonce = conn.getResponseCode(); //RESPONSE FROM SERVER
                    AppLogger.debug("HTTP status code " + retcodeNonce);

                    if (retcodeNonce == HttpURLConnection.HTTP_OK) {
                        BufferedReader rdNonce = null;
                        rdNonce = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        StringBuilder responseNonce = new StringBuilder();
                        String lineNonce;
                        while ((lineNonce = rdNonce.readLine()) != null) {
                            responseNonce.append(lineNonce);
                        }
                        rdNonce.close();
                        AppLogger.debug("Response before parsing " + responseNonce.toString()
                                .trim());
                        listener.onResult(2,responseNonce.toString());
                    }
                    else {
                    	listener.onResult(4,null);
                        AppLogger.error("HTTP status code is not http ok!!!. status code : " + retcodeNonce);
                    }
                } else {
                	listener.onResult(0,null);
                }
            }
            else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + retcode);
            	listener.onResult(4,null);
            }
        } catch (MalformedURLException e) {
        	listener.onResult(4,null);
            AppLogger.error("MalformedURLException in getAutorechargeStatus - " + e.getMessage());
            AppLogger.logException(e);
        } catch (SocketTimeoutException e) {
        	listener.onResult(1,null);
            AppLogger.error("SocketTimeoutException in getAutorechargeStatus - " + e.getMessage());
            AppLogger.logException(e);
        } catch (IOException e) {
        	listener.onResult(4,null);
            AppLogger.error("IOException in getAutorechargeStatus - " + e.getMessage());
            AppLogger.logException(e);
        } catch (Exception e) {
        	listener.onResult(4,null);
            AppLogger.error("Exception in getAutorechargeStatus - " + e.getMessage());
            AppLogger.logException(e);
        } finally {
            // conn is still null when the flow stopped before the nonce step, which is why each
            // connection has its own null check. Whatever the outcome, both connections are closed
            // here.
            if (connection != null)
                connection.disconnect();
            if (conn != null)
                conn.disconnect();
        }
    }
    //end of getCurrentStatus()-----------------------------------------------------------------------------


    /**
     * Disable the autorecharge setting for the given pin and username. First of all it sends a
     * request without nonce to the host. If the response includes 110 then it reads the "nonce"
     * value from it. Then it does the disabling job with a second http connection,
     * and the response is passed to the listener.
     * Errors are reported to the listener. Finally closes the HTTP connections.
     */
    private void disableAutorecharge() {

    	// This method reports with the same codes as fetchAutorechargeStatus: 2, 0, 1 or 4.
    	AppLogger.debug("**********Inside disableAutorecharge************");
		disableHttpKeepAlive();
        String baseUrl = RechargeApi.autoRechargeUrl;
        String newNonce = "";
        String type = "setAutoRecharge";
        // The status value "0" is sent in both requests, the nonce request included.
        String status = "0";
        HttpURLConnection connection = null;
        HttpURLConnection conn = null;
        
        /**
         * Here, at first a request without nonce is sent to the host
         * in order to receive a nonce.
         */
        try {
            URL url = new URL(baseUrl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(20 * 1000);

            // set posting data
            String newPassword = NumberFormatter.encodePassword(newNonce, username, pin);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("nonce", newNonce);
            params.put("password", newPassword);
            params.put("user", username);
            params.put("type", type);
            params.put("status", status);
            String postData = RechargeClient.buildQuery(params);

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(postData.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(postData);
            out.close();
            //Get Response
            int retcode = connection.getResponseCode(); //RESPONSE FROM SERVER
            AppLogger.debug("HTTP status code " + retcode);

            if (retcode == HttpURLConnection.HTTP_OK) {
                BufferedReader rd = null;
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String line;
                StringBuilder response = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                rd.close();
				AppLogger.debug("Response before parsing " + response.toString().trim());
                
                /**
                 * At this point the return type of response from the host is verified.
                 */
                String[] parts = response.toString().split(",");

                // The 110 check and nonce parsing are the same as in fetchAutorechargeStatus.
                if (parts[0].replaceAll("[^0-9]", "").equals("110") && parts[1] != null) { //if 110 then set nonce
                    newNonce = parts[1].substring(parts[1].indexOf("=") + 1); //set Nonce
                    AppLogger.info("disableAutorecharge nonce response = " + response.toString());
                    
					conn = (HttpURLConnection) url.openConnection();
                    
					
					conn.setConnectTimeout(20 * 1000);
                    conn.setReadTimeout(20 * 1000);

                    // set posting data
                    String newPasswordNonce = NumberFormatter.encodePassword(newNonce, username, pin);
                    params.clear();
                    params.put("type", type);
                    params.put("nonce", newNonce);
                    params.put("password", newPasswordNonce);
                    params.put("user", username);
                    params.put("status", status);
                    String postDisData = RechargeClient.buildQuery(params);

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setFixedLengthStreamingMode(postDisData.getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    PrintWriter outDis = new PrintWriter(conn.getOutputStream());
                    outDis.print(postDisData);
                    outDis.close();
                    //Get Response
                    int retcodeDisable = conn.getResponseCode(); //RESPONSE FROM SERVER
                    AppLogger.debug("HTTP status code " + retcodeDisable);

                    if (retcodeDisable == HttpURLConnection.HTTP_OK) {
                        BufferedReader rdDisable = null;
                        rdDisable = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));

                        StringBuilder responseDisable = new StringBuilder();
                        String lineDisable;

                        while ((lineDisable = rdDisable.readLine()) != null) {
                            responseDisable.append(lineDisable);
                        }
                        rdDisable.close();
                        AppLogger.debug("Response before parsing " + responseDisable.toString()
                                .trim());
                        listener.onResult(2,responseDisable.toString());
                    }
                    else {
                    	listener.onResult(4,null);
                        AppLogger.error("HTTP status code is not http ok!!!. status code : " + retcodeDisable);
                    }

                } else {
                	listener.onResult(0,null);
                }
            }
            else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + retcode);
            	listener.onResult(4,null);
            }
        } catch (MalformedURLException e) {
        	
        	listener.onResult(4,null);
            AppLogger.error("MalformedURLException in disableAutorecharge - " + e.getMessage());
            AppLogger.logException(e);
        } catch (SocketTimeoutException e) {
        	listener.onResult(1,null);
            AppLogger.error("SocketTimeoutException in disableAutorecharge - " + e.getMessage());
            AppLogger.logException(e);
        } catch (IOException e) {
        	listener.onResult(4,null);
            AppLogger.error("IOException in disableAutorecharge - " + e.getMessage());
            AppLogger.logException(e);
        } catch (Exception e) {
        	
        	listener.onResult(4,null);
            AppLogger.error("Exception in disableAutorecharge - " + e.getMessage());
            AppLogger.logException(e);
        } finally {
            if (connection != null)
                connection.disconnect();
            
            if (conn != null)
                conn.disconnect();
        }
    }

	/**
	 * This sets a process-wide system property, so it affects every HttpURLConnection in the app.
	 * It is set only below FROYO (API 8); later versions keep keep-alive on.
	 */
	private static void disableHttpKeepAlive() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
            System.setProperty("http.keepAlive", "false");
        }
    }

}
