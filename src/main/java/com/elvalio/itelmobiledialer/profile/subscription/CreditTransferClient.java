/*
 * Sends account operations to the account server from an AsyncTask and reports the outcome in
 * dialogs or toasts on the host activity. Each public method creates a RechargeTask with a numeric
 * operation type. doInBackground picks the request by that type. Types 2 and 5 post right away,
 * while the others first ask the same URL for a nonce and send a password derived from it. Replies
 * are comma- or "<br/>"-separated key=value pairs whose first value is a status code, and
 * onPostExecute maps that code and the type to a message. The outer fields carry request values
 * into the result handling.
 */
package com.elvalio.itelmobiledialer.profile.subscription;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.airtel.airteltalk.R;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.LoadingDialog;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.dialogues.ProcessingDialog;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.EventParam;
import com.elvalio.itelmobiledialer.util.HttpUtils;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fields below are shared with RechargeTask. shareCredit fills amount and pin, rechargeByCard
 * fills successMessage, and onPostExecute reads these together with the purchase fields when
 * building its messages and tracking events.
 */
public final class CreditTransferClient {

    /**
     * Credit amount from the last shareCredit call, repeated in the sharing result messages and
     * the share tracking event.
     */
    String amount;
    /**
     * Number that receives shared credit, named back to the user in the sharing result messages.
     */
    String pin;
    /**
     * successMessage holds the second value of a card reply. paymentType is replaced by a tracking
     * label after a successful type 2 or type 5 purchase.
     */
    String successMessage, paymentType, purchaseName = null;
    /**
     * Read only when the revenue tracking event is built after a successful purchase.
     */
    String packageId, creditUsd;
    private Context context;
    /**
     * Counts card requests that ended in an exception. rechargeByCard calls itself again while
     * this stays below five.
     */
    private int retryCount = 0;

    public CreditTransferClient(Context context) {
        this.context = context;
    }

    /**
     * Runs operation type 6: the task first fetches a nonce, then posts parentNumber together with
     * the MD5 password built from that nonce.
     */
    public final void changeParentAccount(String serverUri, String user, String password, String parentNumber) {
        RechargeTask rechargeTask = new RechargeTask(serverUri, user, password, 6);
        // From API level 11, a plain execute runs tasks one after another on a single background
        // thread. Naming the thread pool lets this request run alongside other tasks.
        if(android.os.Build.VERSION.SDK_INT >= 11){
            rechargeTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, parentNumber);
        }
        else {
            rechargeTask.execute(parentNumber);
        }
    }

    /**
     * Runs operation type 4, a balance transfer of transferAmount from this account to the number
     * pinToRecharge, after a nonce request.
     */
    public final void shareCredit(String serverUri, String user, String password, String pinToRecharge, String transferAmount) {
        AppLogger.debug("Requesting Transfer Balance: " +
                "User: " + user +
                " ServerURi: " + serverUri +
                " amount: " + transferAmount +
                " PintoRecharge: " + pinToRecharge);
        // Stored before the task starts because onPostExecute names the amount and the receiving
        // number in its success and failure messages.
        this.pin = pinToRecharge;
        this.amount = transferAmount;
        RechargeTask rechargeTask = new RechargeTask(serverUri, user, password, 4);
        if(android.os.Build.VERSION.SDK_INT >= 11){
            rechargeTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, pinToRecharge, transferAmount);
        }
        else {
            rechargeTask.execute(pinToRecharge, transferAmount);
        }

    }

    /**
     * One server operation. doInBackground returns a status code off the main thread, and
     * onPostExecute turns it into a dialog or toast. The type picks the request: 1 card, 2 online
     * credit, 3 pin, 4 balance transfer, 5 package, 6 parent number, 7 outgoing call history. The
     * codes 1125 to 1128 and -1 are set locally rather than by the server.
     */
    private final class RechargeTask extends AsyncTask<String, Void, Integer> {
        private ProcessingDialog pd;
        /**
         * Holds whichever dialog is on screen: first the loading dialog from onPreExecute, then
         * the result dialog that replaces it.
         */
        private Dialog currentDialog;
        private String password;
        private String url;
        private String user;
        private int type;

        public RechargeTask(String serverUri, String user, String password, int type) {
            this.url = serverUri;
            this.user = user;
            this.password = password;
            this.type = type;
            pd = new ProcessingDialog(context, "Processing", "Please wait...", true);
        }

        /**
         * Posts user, nonce, the hashed password and the new parent number as a form. Returns the
         * first value of the comma reply, so "status=0,msg=done" gives 0. Returns -1 when the
         * request throws, the body is missing or the reply does not parse.
         */
        private int changeParentNumber(String pinNo, String password, String nonce) {
            HttpResponse responseEntity = null;
            org.apache.http.client.HttpClient htcli;
            AppLogger.debug("*******Inside changeParentNumberByHttpPost*******");
            try {
                htcli = new org.apache.http.impl.client.DefaultHttpClient();
                org.apache.http.client.methods.HttpPost htpst = new org.apache.http.client.methods.HttpPost(url);
                // The capacity of 1 is only a starting size; the list grows to hold all four
                // pairs.
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
                        1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("phone", pinNo));
                // UrlEncodedFormEntity percent-encodes the pairs into a form-urlencoded request
                // body.
                htpst.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs));
                // The Apache client call blocks until the reply arrives. These request helpers are
                // called only from doInBackground, off the main thread.
                responseEntity = htcli.execute(htpst);
            } catch (Exception e) {
                AppLogger.error("Exeption during httpExecute of rechargeRequestByCardHttpPost -" + e);
                return -1;
            }

            // The HTTP status line is not looked at; only a missing body counts as a failure here.
            if (responseEntity.getEntity() == null) {
                AppLogger.debug("responseEntity is null");
                return -1;
            } else {
                try {
                    String str = org.apache.http.util.EntityUtils.toString(responseEntity.getEntity());
                    AppLogger.debug("Response before parsing " + str.trim());
                    String[] responses = parseCommaResponse(str.trim());
                    if (responses != null) {
                        // A first value that is not a number throws NumberFormatException, which
                        // the last catch turns into -1.
                        return Integer.parseInt(responses[0]);
                    } else {
                        return -1;
                    }
                } catch (ParseException e) {
                    AppLogger.logException(e);
                } catch (IOException e) {
                    AppLogger.logException(e);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
                return -1;
            }
        }

        /**
         * Pin recharge uses the same form-and-reply pattern as changeParentNumber, with type
         * "recharge" and paymentType "3" added.
         */
        private int rechargeByPin(String pinNo, String pinPassword, String password, String nonce) {
            HttpResponse responseEntity = null;

            org.apache.http.client.HttpClient htcli;
            AppLogger.debug("*******Inside rechargeRequestByPinHttpPost*******");
            try {
                htcli = new org.apache.http.impl.client.DefaultHttpClient();
                org.apache.http.client.methods.HttpPost htpst = new org.apache.http.client.methods.HttpPost(url);
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
                        1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("type", "recharge"));
                nameValuePairs.add(new BasicNameValuePair("paymentType", "3"));
                // The pin number and pin password are sent as typed, while password is already the
                // MD5 digest made in doInBackground.
                nameValuePairs.add(new BasicNameValuePair("pinNo", pinNo));
                nameValuePairs.add(new BasicNameValuePair("pinPassword", pinPassword));
                htpst.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs));
                responseEntity = htcli.execute(htpst);
            } catch (Exception e) {
                AppLogger.error("Exeption during httpExecute of rechargeRequestByPinHttpPost -" + e);
                return -1;
            }

            if (responseEntity.getEntity() == null) {
                AppLogger.debug("responseEntity is null");
                return -1;
            } else {
                try {
                    String str = org.apache.http.util.EntityUtils.toString(responseEntity.getEntity());
                    AppLogger.debug("Response before parsing " + str.trim());
                    String[] responses = parseCommaResponse(str.trim());
                    if (responses != null) {
                        return Integer.parseInt(responses[0]);
                    } else {
                        return -1;
                    }
                } catch (ParseException e) {
                    AppLogger.logException(e);
                } catch (IOException e) {
                    AppLogger.logException(e);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
                return -1;
            }
        }

        /**
         * Balance transfer posts type "balanceTransfer" with the receiving number and the amount.
         * The status is the first value of the comma reply, so "status=118" gives 118.
         */
        private int rechargeByBalanceTransfer(String pinNoToRecharge, String transferAmount, String password, String nonce) {
            HttpResponse responseEntity = null;

            org.apache.http.client.HttpClient htcli;
            AppLogger.debug("*******Inside rechargeRequestByBalanceTransferHttpPost*******");
            try {
                htcli = new org.apache.http.impl.client.DefaultHttpClient();
                org.apache.http.client.methods.HttpPost htpst = new org.apache.http.client.methods.HttpPost(url);
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
                        1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                AppLogger.info("user: " + user);
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                AppLogger.info("nonce: " + nonce);
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("type", "balanceTransfer"));
                AppLogger.info("type: balanceTransfer");
                // The receiving number and the amount go out exactly as shareCredit received them;
                // nothing here checks their form.
                nameValuePairs.add(new BasicNameValuePair("pinNoToRecharge", pinNoToRecharge));
                AppLogger.info("pinNoToRecharge: " + pinNoToRecharge);
                nameValuePairs.add(new BasicNameValuePair("transferAmount", transferAmount));
                AppLogger.info("transferAmount: " + transferAmount);
                htpst.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs));
                responseEntity = htcli.execute(htpst);
            } catch (Exception e) {
                AppLogger.error("Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -" + e);
                return -1;
            }

            if (responseEntity.getEntity() == null) {
                AppLogger.debug("responseEntity is null");
                return -1;
            } else {
                try {
                    String str = org.apache.http.util.EntityUtils.toString(responseEntity.getEntity());
                    AppLogger.debug("Response before parsing " + str.trim());
                    String[] responses = parseCommaResponse(str.trim());
                    if (responses != null) {
                        return Integer.parseInt(responses[0]);
                    } else {
                        return -1;
                    }
                } catch (ParseException e) {
                    AppLogger.logException(e);
                } catch (IOException e) {
                    AppLogger.logException(e);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
                return -1;
            }
        }

        /**
         * Outgoing-call history request with service_type 1 and a time range. Only the first value
         * of the reply is returned as the status, and nothing else from the reply is kept.
         */
        private int fetchOutgoingCallHistory(String fromTime, String toTime, String password, String nonce) {
            HttpResponse responseEntity = null;

            org.apache.http.client.HttpClient htcli;
            AppLogger.debug("*******Inside OutGoing Call History request*******");
            try {
                htcli = new org.apache.http.impl.client.DefaultHttpClient();
                org.apache.http.client.methods.HttpPost htpst = new org.apache.http.client.methods.HttpPost(url);
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
                        1);
                AppLogger.debug("*serveruri " + url);
                AppLogger.debug("*user " + user);
                AppLogger.debug("*nonce " + nonce);
                AppLogger.debug("*service_type 1");
                AppLogger.debug("*from_time " + fromTime);
                AppLogger.debug("*to_time " + toTime);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("service_type", "1"));
                // from_time and to_time are passed through unchanged from strings[0] and
                // strings[1] of the task arguments.
                nameValuePairs.add(new BasicNameValuePair("from_time", fromTime));
                nameValuePairs.add(new BasicNameValuePair("to_time", toTime));
                htpst.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs));
                responseEntity = htcli.execute(htpst);
            } catch (Exception e) {
                AppLogger.error("Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -" + e);
                return -1;
            }

            if (responseEntity.getEntity() == null) {
                AppLogger.debug("responseEntity is null");
                return -1;
            } else {
                try {
                    String str = org.apache.http.util.EntityUtils.toString(responseEntity.getEntity());
                    AppLogger.debug("Response before parsing " + str.trim());
                    String[] responses = parseCommaResponse(str.trim());
                    if (responses != null) {
                        return Integer.parseInt(responses[0]);
                    } else {
                        return -1;
                    }
                } catch (ParseException e) {
                    AppLogger.logException(e);
                } catch (IOException e) {
                    AppLogger.logException(e);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
                return -1;
            }
        }

        /**
         * Card recharge goes through HttpURLConnection, and its password comes from
         * NumberFormatter.encodePassword over the nonce, user and raw password. If the reply has
         * status 110 and a second value, that value is a new nonce and the request is sent once
         * more with it. An exception anywhere restarts the whole method with the latest nonce
         * until the fifth failure, which returns 1125.
         */
        private int rechargeByCard(String cardNo, String cardSerial, String nonce) {
            Exception exception;
            // Starts as the nonce from doInBackground and is replaced by the new nonce of a 110
            // reply. The exception retry at the end also reuses it.
            String nonceTemp = nonce;
            HttpUtils.setupTrustManager();
            HttpUtils.setupHostnameVerifier();
            AppLogger.debug("*******Inside rechargeRequestByCardHttpPost*******");
            try {
                HttpURLConnection connection;
                String[] responses;
                AppLogger.debug("Provided Card serial " + cardSerial + " card no " + cardNo);
                connection =
                        (HttpURLConnection) new URL(url).openConnection();
                // The timeouts are 20 s to connect and 60 s to read. Either one throws into the
                // outer catch, which leads to the retry path.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(60000);
                HashMap<String, String> parameters = new HashMap<String, String>();
                int response = -1;
                // The encoded password depends on the nonce, so a new nonce needs a new encoding,
                // as the second request does.
                String pass = NumberFormatter.encodePassword(nonce, user, password);
                parameters.put("user", user);
                parameters.put("password", pass);
                parameters.put("nonce", nonce);
                parameters.put("type", "recharge");
                parameters.put("paymentType", "1");
                // A null serial leaves the cardSerial key out of the request instead of sending it
                // empty.
                if (cardSerial != null)
                    parameters.put("cardSerial", cardSerial);
                parameters.put("cardNo", cardNo);
                // HttpUtils.buildQuery turns the map into the request body; because it is a
                // HashMap, the parameter order is not fixed.
                String query = HttpUtils.buildQuery(parameters);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Fixed-length streaming needs the exact byte count of the body that PrintWriter
                // writes below.
                connection.setFixedLengthStreamingMode(query.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter pw = new PrintWriter(connection.getOutputStream());
                pw.print(query);
                pw.close();
                // Waits for the reply's status line; a connection failure or timeout throws here
                // and goes to the retry path.
                int code = connection.getResponseCode();
                AppLogger.debug("HTTP status code " + code);
                if (code == HttpURLConnection.HTTP_OK) {
                    // Lines are joined without separators, so a multi-line reply becomes one
                    // string before it is parsed.
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder builder = new StringBuilder();
                    while((line = br.readLine()) != null) {
                        builder.append(line);
                    }
                    br.close();
                    String str = builder.toString().trim();
                    AppLogger.debug("Response before parsing " + str);
                    try {
                        AppLogger.debug("Response before parsing " + str.trim());
                        // For example, "status=110<br/>nonce=ab12" gives ["110","ab12"], so the
                        // request is repeated with nonce ab12. "status=118,msg=Done" gives 118 and
                        // sets successMessage to "Done".
                        responses = parseRechargeResponse(str.trim());
                        if (responses != null) {
                            response = Integer.parseInt(responses[0]);
                            if (response == 110 && responses.length > 1) {
                                nonceTemp = responses[1].trim();
                            } else if (responses.length > 1) {
                                successMessage = responses[1].trim();
                                AppLogger.debug("RechargeByCardSuccessfulMessage: " + successMessage);
                            }
                        } else {
                            // 1128 marks a reply that is not a list of key=value pairs.
                            response = 1128;
                        }
                    } catch (ParseException e) {
                        AppLogger.logException(e);
                        // 1126 marks a reply whose first value is not a number. It returns at
                        // once, outside the retry path, because this catch is inside the outer
                        // try.
                        return 1126;
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        return 1126;
                    }
                } else {
                    AppLogger.error("HTTP status code is not http ok!!!. status code : " + code);
                    // A status other than 200 becomes -1 and is returned without a retry.
                    response = -1;
                }
                connection.disconnect();
                // 110: the server issued a new nonce, so the request is sent once more
                if (response != 110) {
                    return response;
                }
                AppLogger.debug("Got new nonce: " + nonceTemp + " Sending request again " +
                        "with new nonce");

                // A new connection is opened because each HttpURLConnection carries only one
                // request.
                connection =
                        (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(60000);

                parameters = new HashMap<String, String>();
                // Re-encoded with the new nonce, since the server checks the encoding against the
                // nonce it just issued.
                pass = NumberFormatter.encodePassword(nonceTemp, user, password);
                parameters.put("user", user);
                parameters.put("password", pass);
                parameters.put("nonce", nonceTemp);

                parameters.put("type", "recharge");
                parameters.put("paymentType", "1");
                if (cardSerial != null)
                    parameters.put("cardSerial", cardSerial);
                parameters.put("cardNo", cardNo);
                query = HttpUtils.buildQuery(parameters);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setFixedLengthStreamingMode(query.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                pw = new PrintWriter(connection.getOutputStream());
                pw.print(query);
                pw.close();
                code = connection.getResponseCode();
                AppLogger.debug("HTTP status code " + code);
                if (code == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder builder = new StringBuilder();
                    while((line = br.readLine()) != null) {
                        builder.append(line);
                    }
                    br.close();
                    String str = builder.toString().trim();
                    AppLogger.debug("Response before parsing " + str);
                    try {
                        AppLogger.debug("Response before parsing " + str.trim());
                        responses = parseRechargeResponse(str.trim());
                        if (responses != null) {
                            response = Integer.parseInt(responses[0]);
                            // On the second request a 110 has no special meaning. Any second value
                            // becomes successMessage, and the code is returned as it is.
                            if (responses.length > 1) {
                                successMessage = responses[1].trim();
                                AppLogger.debug("RechargeByCardSuccessfulMessage: " + successMessage);
                            }
                        } else {
                            response = 1128;
                        }
                    } catch (ParseException e) {
                        AppLogger.logException(e);
                        return 1126;
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        return 1126;
                    }
                } else {
                    AppLogger.error("HTTP status code is not http ok!!!. status code : " + code);
                }
                connection.disconnect();
                return response;
            } catch (Exception e) {
                exception = e;
            }
            AppLogger.error("Exeption during httpExecute of rechargeRequestByCardHttpPost -" +
                    exception);
            // Each thrown exception counts one attempt. The retry passes nonceTemp, so a nonce
            // learned from a 110 reply is kept.
            retryCount++;
            if(retryCount < 5) {
                return rechargeByCard(cardNo,cardSerial,nonceTemp);
            } else {
                return 1125;
            }
        }

        /**
         * Online credit purchase posts customer id, payment type, transaction reference, amount
         * and currency, with no nonce or password. A reply split on "<br/>" into exactly two parts
         * succeeds only when the first part is "0"; any other two-part reply ends as -1. Replies
         * of any other shape are read as comma pairs.
         */
        private int rechargeOnlinePayment(String customerID, String amount, String currency,
                                          String paymentType, String transactionRef) {
            HttpResponse responseEntity = null;
            org.apache.http.client.HttpClient htcli;
            AppLogger.debug("*******Inside rechargeRequestForPaypal*******");
            try {
                htcli = new org.apache.http.impl.client.DefaultHttpClient();
                org.apache.http.client.methods.HttpPost htpst = new org.apache.http.client.methods.HttpPost(url);
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
                        1);
                nameValuePairs.add(new BasicNameValuePair("CustomerID", customerID));
                nameValuePairs.add(new BasicNameValuePair("paymentType", paymentType));
                nameValuePairs.add(new BasicNameValuePair("Transaction_Ref", transactionRef));
                nameValuePairs.add(new BasicNameValuePair("Amount", amount));
                nameValuePairs.add(new BasicNameValuePair("Currency", currency));
                htpst.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs));
                responseEntity = htcli.execute(htpst);
            } catch (Exception e) {
                AppLogger.error("Exeption during rechargeRequestForOnlinePayments -" + e);
                return -1;
            }

            if (responseEntity.getEntity() == null) {
                AppLogger.debug("responseEntity is null");
                return -1;
            } else {
                try {
                    String str = org.apache.http.util.EntityUtils.toString(responseEntity.getEntity());
                    AppLogger.debug("Response before parsing " + str.trim());
                    String[] response = str.trim().split("<br/>");
                    if (response.length == 2) {
                        // Only an exact "0" counts; the parts are not trimmed, so "0 " before the
                        // separator does not match.
                        if (response[0].equals("0")) {
                            // success message
                            return 0;
                        }
                    } else {
                        String[] responses = parseCommaResponse(str.trim());
                        if (responses != null) {
                            return Integer.parseInt(responses[0]);
                        } else {
                            return -1;
                        }
                    }
                } catch (ParseException e) {
                    AppLogger.logException(e);
                } catch (IOException e) {
                    AppLogger.logException(e);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
                return -1;
            }
        }

        /**
         * Package purchase uses the same request and reply handling as rechargeOnlinePayment, with
         * packageID added to the form.
         */
        private int purchasePackage(String customerID, String amount, String currency, String paymentType, String transactionRef, String packageId) {
            HttpResponse responseEntity = null;
            org.apache.http.client.HttpClient htcli;
            AppLogger.debug("*******Inside rechargeRequestForPaypal*******");
            try {
                htcli = new org.apache.http.impl.client.DefaultHttpClient();
                org.apache.http.client.methods.HttpPost htpst = new org.apache.http.client.methods.HttpPost(url);
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
                        1);
                AppLogger.debug("Package purchase request: " +
                        "User: " + customerID +
                        " PaymentType: " + paymentType +
                        " Transaction_ref" + transactionRef +
                        " Amount" + amount +
                        " Currency " + currency +
                        " PackageID" + packageId
                );
                nameValuePairs.add(new BasicNameValuePair("CustomerID", customerID));
                nameValuePairs.add(new BasicNameValuePair("paymentType", paymentType));
                nameValuePairs.add(new BasicNameValuePair("Transaction_Ref", transactionRef));
                nameValuePairs.add(new BasicNameValuePair("Amount", amount));
                nameValuePairs.add(new BasicNameValuePair("Currency", currency));
                nameValuePairs.add(new BasicNameValuePair("packageID", packageId));
                htpst.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs));
                responseEntity = htcli.execute(htpst);
            } catch (Exception e) {
                AppLogger.error("Exeption during rechargeRequestForOnlinePayments -" + e);
                return -1;
            }

            if (responseEntity.getEntity() == null) {
                AppLogger.debug("responseEntity is null");
                return -1;
            } else {
                try {
                    String str = org.apache.http.util.EntityUtils.toString(responseEntity.getEntity());
                    AppLogger.debug("Response before parsing " + str.trim());
                    String[] response = str.trim().split("<br/>");
                    if (response.length == 2) {
                        if (response[0].equals("0")) {
                            // success message
                            return 0;
                        }
                    } else {
                        String[] responses = parseCommaResponse(str.trim());
                        if (responses != null) {
                            return Integer.parseInt(responses[0]);
                        } else {
                            return -1;
                        }
                    }
                } catch (ParseException e) {
                    AppLogger.logException(e);
                } catch (IOException e) {
                    AppLogger.logException(e);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
                return -1;
            }
        }

        /**
         * Returns -1 when url, user or password is null, and otherwise dispatches on type. The
         * arguments are read by position, so each type expects its own order of values in strings.
         */
        @Override
        protected Integer doInBackground(String... strings) {
            // 1125 remains the result whenever no nonce arrives: when the nonce request throws, or
            // when its reply carries only a status.
            int responsecode = 1125;
            String nonce = null;

            AppLogger.debug("responsecode: -1 uri: " + url);
            try {
                if (url != null && user != null && password != null) {
                    // Types 2 and 5 read amount, transaction reference, currency and payment type
                    // from strings[0] to strings[3], and type 5 also reads a package id from
                    // strings[4].
                    if (type == 2) {
                        // Purchase credit
                        String currAmount = strings[0];
                        String transaction_ref = strings[1];
                        String currency = strings[2];
                        String paymentType = strings[3];
                        AppLogger.debug("Requesting with payment type: " + paymentType);
                        // Response for online payment
                        responsecode = rechargeOnlinePayment(user, currAmount, currency, paymentType, transaction_ref);
                        AppLogger.debug("Response code : " + responsecode + " Description : " + describeResponse(responsecode));
                        return responsecode;
                    } else if (type == 5) {
                        // Purchase package
                        String currAmount = strings[0];
                        String transaction_ref = strings[1];
                        String currency = strings[2];
                        String paymentType = strings[3];
                        String packageId = strings[4];
                        AppLogger.debug("Requesting with payment type: " + paymentType);
                        // Response for online payment
                        responsecode = purchasePackage(user, currAmount, currency, paymentType, transaction_ref,packageId);
                        AppLogger.debug("Response code : " + responsecode + " Description : " + describeResponse(responsecode));
                        return responsecode;
                    } else {
                        NonceResponse nonceResponse;
                        // Type 7 reads the nonce reply split on "<br/>", while every other type
                        // reads it split on commas.
                        if (type == 7) {
                            nonceResponse = getNonceBr(url, user);
                        } else {
                            nonceResponse = getNonce(url, user);
                        }

                        // A null nonceResponse means the nonce request threw, and responsecode
                        // stays 1125.
                        if (nonceResponse != null) {
                            AppLogger.debug("Status Code :" + nonceResponse.code + " Nonce :" + nonceResponse.nonce);
                            int statusCode = nonceResponse.code;
                            AppLogger.debug("Response code : " + statusCode + " Description : " + describeResponse(statusCode));
                            if (nonceResponse.nonce != null) {
                                nonce = nonceResponse.nonce;
                                // The digest is MD5 over nonce, user and password joined together.
                                // Card recharge does not use it and builds its own encoding from
                                // the raw password.
                                String digestedPassword = md5Hex(nonce, user, password);

                                // Type 6 has no branch in the chain below. Its status from
                                // changeParentNumber reaches the final else and becomes the
                                // result.
                                if (type == 6) {
                                    statusCode = changeParentNumber(strings[0], digestedPassword, nonceResponse.nonce);
                                    AppLogger.debug("Response code : " + statusCode + " Description : " + describeResponse(statusCode));
                                }
                                if (type == 1) {
                                    // The card request takes only the nonce, since it encodes the
                                    // password itself.
                                    responsecode = rechargeByCard(strings[0], strings[1], nonceResponse.nonce);
                                    AppLogger.debug("Response code : " + responsecode + " Description : " + describeResponse(responsecode));

                                } else if (type == 3) {
                                    responsecode = rechargeByPin(strings[0], strings[1], digestedPassword, nonceResponse.nonce);
                                    AppLogger.debug("Response code : " + responsecode + " Description : " + describeResponse(responsecode));

                                } else if (type == 4) {
                                    AppLogger.info("payment type balance transfer");
                                    responsecode = rechargeByBalanceTransfer(strings[0], strings[1], digestedPassword, nonceResponse.nonce);
                                    AppLogger.debug("Response code : " + responsecode + " Description : " + describeResponse(responsecode));

                                } else if (type == 7) {
                                    AppLogger.debug("payment type outgoing call history");
                                    responsecode = fetchOutgoingCallHistory(strings[0], strings[1], digestedPassword, nonceResponse.nonce);
                                    AppLogger.debug("Response code : " + responsecode + " Description : " + describeResponse(responsecode));

                                } else {
                                    // Reached for type 6 and for any type not listed. For a type
                                    // not listed, the nonce reply's own status is returned.
                                    responsecode = statusCode;
                                }
                            }
                        }
                    }
                } else {
                    responsecode = -1;
                }
            } catch (Exception e) {
                // An exception keeps whatever code was already set, or 1125 if none was.
                AppLogger.logException(e);
            }

            return responsecode;
        }

        /**
         * Runs on the main thread. It waits two seconds, closes the loading dialog and shows a
         * result chosen by the code and the type.
         */
        @Override
        protected void onPostExecute(Integer response) {
            int responseCode = response;

            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                AppLogger.logException(e);
            }

            // The reference is cleared because showDialog stores the new result dialog in the same
            // field.
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }


            // Codes 0 and 118 are the success paths and return early after the host reloads. Every
            // other code breaks out after showing a dialog or toast, or nothing.
            switch (responseCode) {
                case 0:

                    // A successful package or credit purchase replaces paymentType with one of two
                    // tracking labels, chosen by a case-insensitive match. For users who are not
                    // demo users, it then sends an in-app purchase event built from purchaseName,
                    // packageId and creditUsd.
                    if(type == 5) {

                        // fire apsalar rev event

                        if(paymentType.equalsIgnoreCase("paypal")) {
                            paymentType = "PaypalPro";
                        } else {
                            paymentType = "PaypalCheckout";
                        }

                        if(!UserSession.isDemoUser()) {
                            // The store label depends on whether the build type is PRODUCTION.
                            String store = (ActivityTracker.buildType == DialerService.BuildType.PRODUCTION)?"examplestore":"examplestore_dev";

                            // ps: store, pk: product id, pn: product name, pc: category, pcc: currency, pq: quantity, pp: price, r: revenue
                            NumberFormatter.trackEvent(context,"__iap__",new EventParam("ps",store),new EventParam("pk",packageId),new EventParam("pn",UserSession.getAccountId() + "_" + paymentType + "_" + purchaseName),new EventParam("pc","Pack"),new EventParam("pcc","USD"),new EventParam("pq","1"),new EventParam("pp",creditUsd),new EventParam("r",creditUsd));

                            AppLogger.debug("Apsalar revenue event fired: " + store + " " + packageId + " " + UserSession.getAccountId() + "_" + paymentType + "_" + purchaseName + " Credit USD " + creditUsd);
                        }

                        // Unlike showDialog, showInfoDialog makes the dialog non-cancelable.
                        showInfoDialog("Success", "Your purchase of " + purchaseName + " has been successful. The pack has been applied to your account");

                    } else if (type == 6) {
                        showDialog("Successful", "Parent account successfully changed", true);
                    } else if (type == 2) {

                        // A successful credit purchase also calls IntentUtil.sendRegistration
                        // before the tracking event is sent.
                        IntentUtil.sendRegistration(context);

                        // fire apsalar rev event

                        if(paymentType.equalsIgnoreCase("paypal")) {
                            paymentType = "PaypalPro";
                        } else {
                            paymentType = "PaypalCheckout";
                        }

                        if(!UserSession.isDemoUser()) {
                            String store = (ActivityTracker.buildType == DialerService.BuildType.PRODUCTION)?"examplestore":"examplestore_dev";

                            // ps: store, pk: product id, pn: product name, pc: category, pcc: currency, pq: quantity, pp: price, r: revenue
                            NumberFormatter.trackEvent(context,"__iap__",new EventParam("ps",store),new EventParam("pk",purchaseName),new EventParam("pn",UserSession.getAccountId() + "_" + paymentType + "_" + purchaseName),new EventParam("pc","Credit"),new EventParam("pcc","USD"),new EventParam("pq","1"),new EventParam("pp",creditUsd),new EventParam("r",creditUsd));

                            AppLogger.debug("Apsalar revenue event fired: " + store + " " + purchaseName + " " + UserSession.getAccountId() + "_" + paymentType + "_Credit " + purchaseName + " Credit USD " + creditUsd);
                        }

                        showDialog("Success", "Your purchase of " + purchaseName + " has been successful. The credit has been applied to your account", true);

                    } else {
                        showDialog("Success", "Purchase successful", true);
                    }

                    // Only a MyProfileActivity host reloads its purchase and recharge lists; other
                    // hosts see only the dialog.
                    if (context instanceof MyProfileActivity) {
                        ((MyProfileActivity) context).reloadPurchasedAndRecharge();
                    }
                    return;
                // From here on, most failure codes follow one pattern. The title depends on the
                // type, with card failures titled from a string resource, and the message carries
                // the code as "Please contact support(code)".
                case 101:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), String.format("Please contact support(%s)", responseCode), false);
                    } else if (type == 5) {
                        showDialog("Package Subscription Failed", String.format("Please contact support(%s)", responseCode), false);
                    } else {
                        showDialog("Global Calling Credit Recharge Failed", String.format("Please contact support(%s)", responseCode), false);
                    }
                    break;
                case 103:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), String.format("Please contact support(%s)", responseCode), false);
                    } else if (type == 5) {
                        showDialog("Package Subscription Failed", String.format("Please contact support(%s)", responseCode), false);
                    } else {
                        showDialog("Global Calling Credit Purchase Failed", String.format("Please contact support(%s)", responseCode), false);
                    }
                    break;
                case 105:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), String.format("Please contact support(%s)", responseCode), false);
                    } else if (type == 5) {
                        showDialog("Package Subscription Failed", String.format("Please contact support(%s)", responseCode), false);
                    } else {
                        showDialog("Global Calling Credit Purchase Failed", String.format("Please contact support(%s)", responseCode), false);
                    }
                    break;
                case 108:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), String.format("Please contact support(%s)", responseCode), false);
                    } else if (type == 5) {
                        showDialog("Package Subscription Failed", String.format("Please contact support(%s)", responseCode), false);
                    } else {
                        showDialog("Global Calling Credit Recharge Failed", String.format("Please contact support(%s)", responseCode), false);
                    }
                    break;
                case 109:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), String.format("Please contact support(%s)", responseCode), false);
                    } else if (type == 5) {
                        showDialog("Package Subscription failed", String.format("Please contact support(%s)", responseCode), false);
                    } else if (type == 6) {
                        showDialog("Parent Account change failed", String.format("Please contact support(%s)", responseCode), false);
                    } else {
                        showDialog("Global Calling Credit Recharge Failed", String.format("Please contact support(%s)", responseCode), false);
                    }
                    break;
                case 110:
                    // new nonce created: nothing is shown
                    break;
                case 114:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), String.format("Please contact support(%s)", responseCode), false);
                    } else if (type == 5) {
                        showDialog("Package subscription failed", String.format("Please contact support(%s)", responseCode), false);
                    } else if (type == 6) {
                        showDialog("Parent account change failed", String.format("Please contact support(%s)", responseCode), false);
                    } else {
                        showDialog("Global calling credit purchase failed", String.format("Please contact support(%s)", responseCode), false);
                    }
                    break;
                // 118 is the server's successful payment. The balance update is requested first,
                // and a failure there is only logged, so the success message still appears.
                case 118:
                    try {
                        IntentUtil.sendUpdateBalance(context);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                    }

                    if (type == 1) {
                        // A card reply's second value, when there is one, replaces the standard
                        // success text.
                        if (successMessage == null) {
                            showDialog("Success", context.getString(R.string.card_recharge_successfull), true);
                        } else {
                            showDialog("Success", successMessage, true);
                        }
                    } else if (type == 5) {
                        showDialog("Success", "Package subscription successful", true);
                    } else if (type == 4) {
                        if (context instanceof MyProfileActivity) {
                            ((MyProfileActivity) context).reloadPurchasedAndShare();
                        }

                        // Users who are not demo users also record a share event carrying the
                        // shared amount.
                        if(!UserSession.isDemoUser()) NumberFormatter.trackEvent(context,context.getString(R.string.apsalar_event_share_credit_success), new EventParam("Credit",amount));

                        // With amount "5" and pin "5550100", the message names US $5 and 5550100.
                        showDialog("Credit sharing successful", String.format("Your attempt to share Global Calling Credit of US $%s with %s has been successful. Your account has been debited for the same.",amount,pin), true);
                        ((MyProfileActivity) context).reloadShareCredit();
                    }

                    if (context instanceof MyProfileActivity) {
                        ((MyProfileActivity) context).reloadPurchasedAndRecharge();
                    }
                    return;
                // 119 on a card request shows a toast whose text depends on successMessage, then
                // reopens the redeem dialog with the stored redeem code. An empty message or the
                // invalid-serial key gets the generic voucher text; any other message is appended
                // to it.
                case 119:
                    if (type == 1) {

                        if (TextUtils.isEmpty(successMessage)) {
                            Toast toast = Toast.makeText(context, "The voucher number is invalid. Please check the number and try again", Toast.LENGTH_LONG);
                            toast.show();
                        } else if (successMessage.equals("error.CardRecharge.invalidSerialCardNo")) {
                            Toast toast = Toast.makeText(context, "The voucher number is invalid. Please check the number and try again", Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else{
                            Toast toast = Toast.makeText(context, "The voucher number is invalid. " + successMessage, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        ((MyProfileActivity)context).showRedeemDialogWithMessage(MyProfileActivity.redeemCode);

                    } else if (type == 5) {
                        showDialog("Package Subscription Failed", String.format("Please contact support(%s)", responseCode), false);
                    } else {
                        showDialog("Global Calling Credit Recharge Failed", String.format("Please contact support(%s)", responseCode), false);
                    }
                    break;
                case 120:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), String.format("This voucher is already used. Please contact customer support"), false);
                    } else if (type == 4) {
                        showDialog(String.format("Your attempt to share Global Calling Credit of US $%s with %s has failed.", amount, pin), String.format("Please contact support(108)"), false);
                    } else if (type == 5) {
                        showDialog("Package Subscription Failed", String.format("Please contact support(%s)", responseCode), false);
                    } else {
                        showDialog("Global Calling Credit Recharge Failed", String.format("Please contact support(%s)", responseCode), false);
                    }
                    break;
                // 121 and 122 are shown as short toasts whatever the type.
                case 121:
                    Toast toast = Toast.makeText(context, "Number of Recharge count not within valid range", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 122:
                    toast = Toast.makeText(context, "Recharge History found", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                // These codes share one failure dialog whose title depends only on the type.
                case 123:
                case 124:
                case 125:
                case 130:
                case 132:
                case 133:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), String.format("Please contact support(%s)", responseCode), false);
                    } else if (type == 5) {
                        showDialog("Package Subscription Failed", String.format("Please contact support(%s)", responseCode), false);
                    } else {
                        showDialog("Global Calling Credit Purchase Failed", String.format("Please contact support(%s)", responseCode), false);
                    }
                    break;
                // For package and other non-card types, 131 shows support(5) instead of the code
                // itself.
                case 131:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), String.format("Please contact support(%s)", responseCode), false);
                    } else if (type == 5) {
                        showDialog("Package Subscription Failed", "Please contact support(5)", false);
                    } else {
                        showDialog("Global Calling Credit Purchase Failed", "Please contact support(5)", false);
                    }
                    break;
                // 1125 means no usable reply was obtained: no nonce, an exception that escaped, or
                // five failed card attempts. Only card requests react, with a network toast and
                // the redeem dialog again.
                case 1125:
                    if (type == 1) {
                        toast = Toast.makeText(context, "There was a network issue. Please try again", Toast.LENGTH_LONG);
                        toast.show();
                        ((MyProfileActivity)context).showRedeemDialogWithMessage(MyProfileActivity.redeemCode);
                    }
                    break;
                // These locally assigned codes get a dialog only on card requests; other types
                // show nothing.
                case 1126:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(Parse Exception)", false);
                    }
                    break;
                case 1127:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(1126)", false);
                    }
                    break;
                case 1128:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(1128)", false);
                    }
                    break;
                // Any other code, including -1 from a failed request, gets a generic failure
                // dialog per type.
                default:
                    if (type == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), String.format("Please contact support(%s)", responseCode), false);
                    } else if (type == 4) {
                        showDialog("Sharing credit failed", String.format("Your attempt to share Global Calling Credit of US $%s with %s has failed. Please try again later.", amount, pin), false);
                    } else if (type == 5) {
                        showDialog("Error", "Package subscription failed", false);
                    } else {
                        showDialog("Error", "Global calling credit recharge failed", false);
                    }
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            // context must be an Activity for this cast; the loading dialog is created only if
            // none is showing yet.
            if (currentDialog == null)
                currentDialog = LoadingDialog.create((Activity) context);
        }

        /**
         * Only a MyProfileActivity host gets this dialog; with any other host nothing is shown.
         */
        private void showInfoDialog(String title, String message) {
            if (context instanceof MyProfileActivity) {
                DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder((MyProfileActivity) context);
                dialogBuilder.setTitle(title);
                dialogBuilder.setCancelable(false);

                // A null message leaves the builder's message unset instead of passing null.
                if (message != null) {
                    dialogBuilder.setMessage(message);
                }

                dialogBuilder.setType(DialogProvider.DialogType.GREEN);

                dialogBuilder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads currentDialog when clicked, and by then the field
                        // holds the dialog built below.
                        currentDialog.dismiss();
                    }
                });

                // The result dialog replaces the closed loading dialog in currentDialog.
                currentDialog = dialogBuilder.build();
                if (currentDialog != null)
                    currentDialog.show();
            }
        }

        /**
         * Builds the same result dialog for a MyProfileActivity or a SettingsActivity host,
         * green-styled for success and error-styled otherwise. With any other host nothing is
         * shown.
         */
        private void showDialog(String title, String message, boolean success) {
            if (context instanceof MyProfileActivity) {
                DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder((MyProfileActivity) context);
                dialogBuilder.setTitle(title);

                if (message != null) {
                    dialogBuilder.setMessage(message);
                }

                if (success) {
                    dialogBuilder.setType(DialogProvider.DialogType.GREEN);
                } else {
                    dialogBuilder.setType(DialogProvider.DialogType.ERROR);
                }

                dialogBuilder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentDialog.dismiss();
                    }
                });

                currentDialog = dialogBuilder.build();
                if (currentDialog != null)
                    currentDialog.show();
            }
            if (context instanceof SettingsActivity) {

                DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder((SettingsActivity) context);
                dialogBuilder.setTitle(title);

                if (message != null) {
                    dialogBuilder.setMessage(message);
                }

                if (success) {
                    dialogBuilder.setType(DialogProvider.DialogType.GREEN);
                } else {
                    dialogBuilder.setType(DialogProvider.DialogType.ERROR);
                }

                dialogBuilder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentDialog.dismiss();
                    }
                });
                currentDialog = dialogBuilder.build();
                if (currentDialog != null)
                    currentDialog.show();
            }
        }
    }

    /**
     * Joins nonce, user and password with no separator, hashes the UTF-8 bytes with MD5 and writes
     * each byte as two lowercase hex digits, which gives 32 characters.
     */
    private static String md5Hex(String nonce, String user, String password) {
        String res = nonce + user + password;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(res.getBytes("UTF-8"));
        } catch (Exception E) {
            AppLogger.logException(E);
        }
        byte[] bytes = md.digest();
        StringBuffer hexRes = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 before formatting keeps a leading zero: byte 0x0a becomes "10a", and
            // substring(1) leaves "0a".
            hexRes.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16)
                    .substring(1));
        }
        return hexRes.toString();
    }

    /**
     * Splits on commas, then splits each part on "=", keeping only the values in order. A part
     * without exactly one "=" makes the whole result null. For example, "status=110,nonce=ab12"
     * gives ["110","ab12"], while "status=1,x" gives null. Values are not trimmed here, unlike in
     * parseRechargeResponse.
     */
    private static String[] parseCommaResponse(String response) {
        AppLogger.debug("Trying to parse server response");
        String[] responses = response.split(",");
        String[] splitedResponses = new String[responses.length];
        for (int i = 0; i < responses.length; i++) {
            String[] temp = responses[i].split("=");
            if (temp.length == 2) {
                AppLogger.debug(responses[i].trim());
                splitedResponses[i] = temp[1];
            } else
                return null;
        }
        return splitedResponses;
    }

    /**
     * Splits on "<br/>" when the reply contains it, otherwise on commas, and trims each value; the
     * same null rule applies.
     */
    private static String[] parseRechargeResponse(String response) {
        AppLogger.debug("Trying to parse server response");
        String[] responses;
        if(response.contains("<br/>")) {
            responses = response.split("<br/>");
        } else {
            responses = response.split(",");
        }
        String[] splitedResponses = new String[responses.length];
        for (int i = 0; i < responses.length; i++) {
            String[] temp = responses[i].split("=");
            if (temp.length == 2) {
                AppLogger.debug(responses[i].trim());
                splitedResponses[i] = temp[1].trim();
                AppLogger.debug("RechargeByCard parsed response:  " +splitedResponses[i]);
            } else
                return null;
        }
        return splitedResponses;
    }

    /**
     * Same as parseCommaResponse, but the pairs are split on "<br/>" and not trimmed.
     */
    private static String[] parseBrResponse(String response) {
        AppLogger.debug("Trying to parse server response");
        String[] responses = response.split("<br/>");
        String[] splitedResponses = new String[responses.length];
        for (int i = 0; i < responses.length; i++) {
            String[] temp = responses[i].split("=");
            if (temp.length == 2) {
                AppLogger.debug(responses[i].trim());
                splitedResponses[i] = temp[1];
            } else
                return null;
        }
        return splitedResponses;
    }

    /**
     * Posts only the user and reads a comma reply: one value is a status with no nonce, and two
     * values are status and nonce. Returns null only when the request itself throws. A missing
     * body, an I/O failure or three or more pairs leave code 0 and no nonce, and a non-numeric
     * status throws out to the caller.
     */
    private static NonceResponse getNonce(String uri, String user) {
        HttpResponse responseEntity = null;
        org.apache.http.client.HttpClient htcli;

        AppLogger.debug("**********Inside get nonce new************");
        NonceResponse nonceResponse = new NonceResponse();

        try {
            htcli = new org.apache.http.impl.client.DefaultHttpClient();
            org.apache.http.client.methods.HttpPost htpst = new org.apache.http.client.methods.HttpPost(uri);
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
                    1);
            nameValuePairs.add(new BasicNameValuePair("user", user));
            htpst.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs));
            responseEntity = htcli.execute(htpst);
        } catch (Exception e) {
            AppLogger.error("Exeption while http execute of get nonce - " + e);
            AppLogger.logException(e);
            return null;
        }
        if (responseEntity.getEntity() == null) {
            AppLogger.debug("responseEntity is null");
        } else {
            try {
                String str = org.apache.http.util.EntityUtils.toString(responseEntity.getEntity());
                AppLogger.debug("Response before parsing " + str.trim());
                String[] splittedResponses = parseCommaResponse(str.trim());
                if (splittedResponses != null) {
                    // For example, "status=110,nonce=ab12" sets code 110 and nonce ab12, and
                    // "status=109" sets code 109 with no nonce.
                    if (splittedResponses.length == 1) {
                        nonceResponse.code = Integer.parseInt(splittedResponses[0]);
                        nonceResponse.nonce = null;
                    } else if (splittedResponses.length == 2) {
                        nonceResponse.code = Integer.parseInt(splittedResponses[0]);
                        nonceResponse.nonce = splittedResponses[1];
                    }
                } else {
                    nonceResponse.code = -1;
                    nonceResponse.nonce = null;
                    AppLogger.debug("Response can not be parsed properly");
                }
            } catch (ParseException e) {
                AppLogger.logException(e);
            } catch (IOException e) {
                AppLogger.logException(e);
            }
        }
        return nonceResponse;
    }

    /**
     * Same as getNonce, except that the reply's pairs are separated by "<br/>".
     */
    private static NonceResponse getNonceBr(String uri, String user) {
        HttpResponse responseEntity = null;
        org.apache.http.client.HttpClient htcli;

        AppLogger.debug("**********Inside get nonce new************");
        NonceResponse nonceResponse = new NonceResponse();

        try {
            htcli = new org.apache.http.impl.client.DefaultHttpClient();
            org.apache.http.client.methods.HttpPost htpst = new org.apache.http.client.methods.HttpPost(uri);
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(
                    1);
            nameValuePairs.add(new BasicNameValuePair("user", user));
            htpst.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs));
            responseEntity = htcli.execute(htpst);
        } catch (Exception e) {
            AppLogger.error("Exeption while http execute of get nonce - " + e);
            AppLogger.logException(e);
            return null;
        }
        if (responseEntity.getEntity() == null) {
            AppLogger.debug("responseEntity is null");
        } else {
            try {
                String str = org.apache.http.util.EntityUtils.toString(responseEntity.getEntity());
                AppLogger.debug("Response before parsing " + str.trim());
                String[] splittedResponses = parseBrResponse(str.trim());
                if (splittedResponses != null) {
                    if (splittedResponses.length == 1) {
                        nonceResponse.code = Integer.parseInt(splittedResponses[0]);
                        nonceResponse.nonce = null;
                    } else if (splittedResponses.length == 2) {
                        nonceResponse.code = Integer.parseInt(splittedResponses[0]);
                        nonceResponse.nonce = splittedResponses[1];
                    }
                } else {
                    nonceResponse.code = -1;
                    nonceResponse.nonce = null;
                    AppLogger.debug("Response can not be parsed properly");
                }
            } catch (ParseException e) {
                AppLogger.logException(e);
            } catch (IOException e) {
                AppLogger.logException(e);
            }
        }
        return nonceResponse;
    }

    /**
     * Maps a status to a label for the debug logs only. Codes not listed, such as -1 or 1125, give
     * null, which prints as "null" in the log text.
     */
    private static String describeResponse(int responseCode) {
        String response = null;

        switch (responseCode) {
            case 119:
                response = "RESPONSE_INVALID_SERIAL_CARD_NO";
                break;
            case 118:
                response = "RESPONSE_PAYMENT_SUCCESSFUL";
                break;
            case 120:
                response = "RESPONSE_PAYMENT_FAILURE";
                break;
            case 109:
                response = "RESPONSE_INVALID_USER";
                break;
            case 110:
                response = "RESPONSE_NEW_NONCE_CREATED";
                break;
            case 106:
                response = "RESPONSE_INVALID_NONCE";
                break;
            case 101:
                response = "RESPONSE_INTERNAL_SERVER_ERROR";
                break;
            case 108:
                response = "RESPONSE_INVALID_PASSWORD";
                break;
            case 121:
                response = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
                break;
            case 122:
                response = "RESPONSE_RECHARGE_HISTORY_FOUND";
                break;
            case 0:
                response = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
                break;
            case 103:
                response = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
                break;

            case 114:
                response = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
                break;
            case 105:
                response = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
                break;
            case 124:
                response = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
                break;
            case 125:
                response = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
                break;
        }
        return response;
    }

    /**
     * code stays 0 and nonce stays null until a parsed reply sets them.
     */
    private static final class NonceResponse {
        public String nonce;
        public int code;
    }
}
