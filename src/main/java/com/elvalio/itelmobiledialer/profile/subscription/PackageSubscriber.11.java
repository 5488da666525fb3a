package com.elvalio.itelmobiledialer.profile.subscription;

import android.content.Context;
import android.os.AsyncTask;
import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.util.NetworkUtils;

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
    ResponseCallback listener;
    String user, pin;
    String accountNumber, fromTime, toTime, currentTime;
    String packageId, groupId;
    String amount = null;
    String paymentGatewayType;
    String sharedWithClient;
    boolean balancePack = true;
    ArrayList<PackageGroup> packages;
    ArrayList<CreditShare> items;

    // The first request obtains a nonce, the second one sends the password hashed with it.
    private void updateAutoRenew(int autoRenew) {
        NetworkUtils.prepare();
        NetworkUtils.configure();
        HttpURLConnection con = null;
        HttpURLConnection con2 = null;

        try {
            URL obj = new URL(ApiEndpoints.packageApiUrl);
            con = (HttpURLConnection) obj.openConnection();

            String nonce = "";

            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);

            String token = HashUtil.computeMd5Hash(nonce, this.user, this.pin);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user", this.user);
            params.put("password", token);
            params.put("nonce", nonce);
            params.put("type", "updateAutoRenewStatus");
            params.put("autorenew", String.valueOf(autoRenew));
            String formData = NetworkUtils.encodeParams(params);

            con.setDoOutput(true);
            con.setRequestMethod("GET");
            con.setFixedLengthStreamingMode(formData.getBytes().length);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(con.getOutputStream());
            out.print(formData);
            out.close();

            int responseCode = con.getResponseCode();

            AppLogger.debug("HTTP status code " + responseCode);
            String response = "";

            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response2 = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response2.append(inputLine);
                }
                in.close();
                response = response2.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
            }

            if (con != null) {
                con.disconnect();
            }

            String[] resutlr = response.split(",");
            response = resutlr[0].replaceAll("[^0-9]", "");
            nonce = "";

            if ((response.equals("110") || response.equals("106")) && resutlr[1] != null) {
                //this is a nonce
                nonce = resutlr[1].substring(resutlr[1].indexOf("=") + 1);
                AppLogger.info("First Request ->" + "Nonce Received=" + nonce);

            } else {
                this.listener.onResponse(3);
                return;
            }

            //second block start
            URL obj2 = new URL(ApiEndpoints.packageApiUrl);
            con2 = (HttpURLConnection) obj2.openConnection();

            con2.setConnectTimeout(20000);
            con2.setReadTimeout(20000);

            token = HashUtil.computeMd5Hash(nonce, this.user, this.pin);

            params = new HashMap<>();
            params.put("user", this.user);
            params.put("password", token);
            params.put("nonce", nonce);
            params.put("type", "updateAutoRenewStatus");
            params.put("autorenew", String.valueOf(autoRenew));
            formData = NetworkUtils.encodeParams(params);

            con2.setDoOutput(true);
            con2.setRequestMethod("GET");
            con2.setFixedLengthStreamingMode(formData.getBytes().length);
            con2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            out = new PrintWriter(con2.getOutputStream());
            out.print(formData);
            out.close();

            responseCode = con2.getResponseCode();

            AppLogger.debug("HTTP status code " + responseCode);
            response = "";

            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(con2.getInputStream()));
                String inputLine;
                StringBuffer response2 = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response2.append(inputLine);
                }
                in.close();
                response = response2.toString().trim();
                AppLogger.debug("Response before parsing " + response);
            } else {
                AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
            }

            if (con2 != null) {
                con2.disconnect();
            }

            String[] resutlr2 = response.split("<br/>");
            if (resutlr2.length > 0) {

                response = resutlr2[0].split("=")[1];

                if (response.equals("0")) {

                    this.listener.onResponse(51);
                    return;

                } else {

                    AppLogger.error("status: " + response);
                    this.listener.onResponse(3);
                    return;
                }
            } else {
                AppLogger.error("response Length: " + resutlr2.length);
                this.listener.onResponse(3);
                return;
            }

        } catch (SocketTimeoutException ex) {
            AppLogger.logException(ex);
            this.listener.onResponse(4);

        } catch (Exception ex) {
            AppLogger.logException(ex);
            this.listener.onResponse(5);

        } finally {

            if (con != null) {
                con.disconnect();
            }
            if (con2 != null) {
                con2.disconnect();
            }

        }
    }

    private final class SubscriptionActionTask extends AsyncTask<Integer, Void, String> {

        private SubscriptionActionTask() {
        }

        @Override
        protected final String doInBackground(Integer... voids) {

            return runAction(voids);
        }

        @Override
        protected final void onPostExecute(String xml) {

            postResult(xml);
        }

        @Override
        protected final void onPreExecute() {

            super.onPreExecute();
        }

        // Runs the request selected by the code in the first argument.
        private String runAction(Integer... integers) {
            switch (integers[0]) {
                case 1:
                    processRequestType1();
                    break;
                case 2:
                    processRequestType2(integers[1].intValue());
                    break;
                case 3:
                    processRequestType3();
                    break;
                case 4:
                    updateAutoRenew(integers[1].intValue());
                    break;
                case 5:
                    processRequestType5();
                    break;
                case 6:
                    processRequestType6();
                    break;
                case 7:
                    processRequestType7();
                    break;
                case 8:
                    processRequestType8();
                    break;
                case 9:
                    processRequestType9();
                    break;
                case 10:
                    processRequestType10();
                    break;
                case 12:
                    processRequestType12();
                    break;
                case 13:
                    processRequestType13();
                    break;
                case 14:
                    processRequestType14();
                    break;
                case 15:
                    processRequestType15();
                    break;
                case 16:
                    processRequestType16();
                    break;
                case 17:
                    processRequestType17();
                    break;
                case 18:
                    processRequestType18();
                    break;
                case 19:
                    processRequestType19();
                    break;
                case 20:
                    processRequestType20();
                    break;
                case 21:
                    processRequestType21();
                    break;
                case 22:
                    processRequestType22();
                    break;
                case 23:
                    processRequestType23();
                    break;
                case 24:
                    processRequestType24();
                    break;
                case 25:
                    processRequestType25();
                    break;
                default:
                    break;
            }
            return "";
        }

        private void postResult(String s) {
            super.onPostExecute(s);
        }
    }

}
