/*
 * Runs a credit recharge or a package purchase as a background form POST, reads an integer result
 * code from the server's reply, and then either retries or tells the user the outcome. The outer
 * object holds the request values given at construction. Each start method increments
 * attemptCount, restores productName and CurrentPrice, and launches a new PurchaseTask of kind 2
 * (recharge) or 5 (package); the "WithDelay" variants make the task sleep four seconds first. The
 * task shows a loading dialog, posts the request off the UI thread, and in onPostExecute either
 * relaunches through a delayed start method while shouldRetry allows it, or maps the code to a
 * dialog or toast and refreshes the profile screen. The context must be an Activity, and result
 * dialogs appear only when it is MyProfileActivity or SettingsActivity.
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
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PurchaseManager {
    /**
     * Baseline price from the constructor; every start copies it back into CurrentPrice and sends
     * it as the first task parameter.
     */
    String amount;
    /**
     * Counts task launches on this instance, including retries, because each start method
     * increments it before launching. shouldRetry refuses once it reaches 10, so a retried
     * purchase runs at most ten times: the first call makes it 1, each retry adds 1, and after the
     * tenth result no further retry is made.
     */
    int attemptCount;
    /**
     * Cast to Activity for the loading dialog, used for toasts and tracking, and tested with
     * instanceof to pick which screen shows result dialogs and gets refreshed.
     */
    private Context context;
    String APIKey;
    /**
     * Working copy of the price, reported as price and revenue in the success tracking events and
     * logs.
     */
    String CurrentPrice;
    String packageId;
    /**
     * Restored from defultProductName at every start, then used in success messages and tracking
     * names.
     */
    String productName = null;
    /**
     * Stays null until startPackagePurchase or its delayed variant copies packageId in; sent as
     * the "pk" value of the pack tracking event.
     */
    String packageName = null;
    String currency;
    String CustomerID;
    String defultProductName;
    /**
     * Set only by the second constructor. The result handling trims it whenever the task kind is
     * 5, so a package purchase needs this value non-null; for kind 2 the short-circuited condition
     * never reads it. Trimmed and compared to "4" ignoring case, it selects plan or credit wording
     * over package wording.
     */
    String rechargeType;
    String serverUrl;
    /**
     * Sent as the "paymentType" form field. onPostExecute replaces it with a normalized label on
     * result 0, and any later start on this instance sends the replaced value.
     */
    String paymentType;
    /**
     * Read only in the messages for task kind 4, together with recipientName.
     */
    String creditAmount;
    String transactionRef;
    String recipientName;
    /**
     * Set only by the second constructor; prefixes the titles of plan and recharge outcome
     * dialogs.
     */
    String planName;

    /**
     * Constructor for a plain recharge; packageId, planName and rechargeType stay null. The price
     * is kept twice and the product name is saved to defultProductName so that every start,
     * including retries, begins from the values given here.
     */
    public PurchaseManager(Context context, String serverUrl, String customerId, String apiKey, String amount,
                           String txref, String currency, String productName, String paymentType) {
        this.context = context;
        attemptCount = 0;
        this.serverUrl = serverUrl;
        this.CustomerID = customerId;
        this.APIKey = apiKey;
        this.CurrentPrice = amount;
        this.amount = amount;
        this.transactionRef = txref;
        this.currency = currency;
        this.productName = productName;
        this.defultProductName = productName;
        this.paymentType = paymentType;
    }

    /**
     * Constructor for package purchases, which also supplies the package id and the planName and
     * rechargeType used when the result is reported.
     */
    public PurchaseManager(Context context, String serverUrl, String customerId, String apiKey, String amount,
                           String txref, String currency, String packageId, String productName, String paymentType, String planName, String rechargeType) {
        this.context = context;
        attemptCount = 0;
        this.serverUrl = serverUrl;
        this.CustomerID = customerId;
        this.APIKey = apiKey;
        this.CurrentPrice = amount;
        this.amount = amount;
        this.transactionRef = txref;
        this.currency = currency;
        this.productName = productName;
        this.defultProductName = productName;
        this.paymentType = paymentType;
        this.packageId = packageId;
        this.planName = planName;
        this.rechargeType = rechargeType;
        this.planName = planName;
        this.rechargeType = rechargeType;
    }

    /**
     * Launches one undelayed recharge attempt. The parameter order amount, transactionRef,
     * currency, paymentType must match the indexes doInBackground reads for kind 2.
     */
    public final void startRecharge() {
        attemptCount++;
        productName = defultProductName;
        CurrentPrice = amount;
        // From API 11 the task runs on the shared thread pool instead of the serial default
        // executor, so it does not wait behind other AsyncTasks; older versions use plain execute.
        if (android.os.Build.VERSION.SDK_INT >= 11)
            new PurchaseTask(serverUrl, CustomerID, APIKey, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, amount, transactionRef, currency, paymentType);
        else
            new PurchaseTask(serverUrl, CustomerID, APIKey, 2).execute(amount, transactionRef, currency, paymentType);
    }

    /**
     * Same as startRecharge, but the byte-argument constructor sets the task to sleep 4000 ms
     * before posting. onPostExecute calls this for retries of kind 2, and because attemptCount
     * still increases each retry counts toward the limit of ten.
     */
    public final void startRechargeWithDelay() {
        attemptCount++;
        productName = defultProductName;
        CurrentPrice = amount;
        if (android.os.Build.VERSION.SDK_INT >= 11)
            new PurchaseTask(serverUrl, CustomerID, APIKey, 2, (byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, amount, transactionRef, currency, paymentType);
        else
            new PurchaseTask(serverUrl, CustomerID, APIKey, 2, (byte) 0).execute(amount, transactionRef, currency, paymentType);
    }

    /**
     * Launches one undelayed package purchase. packageId goes as the fifth parameter, read as
     * params[4] for kind 5, and is copied into packageName for the tracking event on success.
     */
    public final void startPackagePurchase() {
        attemptCount++;
        productName = defultProductName;
        packageName = packageId;
        CurrentPrice = amount;
        if (android.os.Build.VERSION.SDK_INT >= 11)
            new PurchaseTask(serverUrl, CustomerID, APIKey, 5).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, amount, transactionRef, currency, paymentType, packageId);
        else
            new PurchaseTask(serverUrl, CustomerID, APIKey, 5).execute(amount, transactionRef, currency, paymentType, packageId);
    }

    /**
     * Delayed package variant, used by onPostExecute to retry every task kind other than 2; it
     * waits four seconds and counts toward the same limit of ten attempts.
     */
    public final void startPackagePurchaseWithDelay() {
        attemptCount++;
        productName = defultProductName;
        packageName = packageId;
        CurrentPrice = amount;
        if (android.os.Build.VERSION.SDK_INT >= 11)
            new PurchaseTask(serverUrl, CustomerID, APIKey, 5, (byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, amount, transactionRef, currency, paymentType, packageId);
        else
            new PurchaseTask(serverUrl, CustomerID, APIKey, 5, (byte) 0).execute(amount, transactionRef, currency, paymentType, packageId);

    }

    /**
     * Single-use AsyncTask that takes the request values as indexed strings and returns the
     * integer result code. A result of -1 means no code was obtained.
     */
    private final class PurchaseTask extends AsyncTask<String, Void, Integer> {
        /**
         * When true, doInBackground sleeps four seconds before posting; only the byte-argument
         * constructor sets it.
         */
        private boolean delayed;
        private String cID;
        private String requestURL;
        private String key;
        /**
         * Kind 2 posts a recharge and kind 5 a package purchase; any other value skips the
         * request, so doInBackground returns -1. onPostExecute also branches on kinds 4 and 6 for
         * its wording.
         */
        private int type;
        /**
         * Holds the loading dialog while the request runs; after it is dismissed, showDialog and
         * showInfoDialog reuse this field for the result dialog that their click listeners close.
         */
        private Dialog alertDialog;
        private ProcessingDialog processingDialog;

        public PurchaseTask(String serverUrl, String cId, String apiKey, int t) {
            this.requestURL = serverUrl;
            this.cID = cId;
            this.key = apiKey;
            this.type = t;
            this.delayed = false;
            this.processingDialog = new ProcessingDialog(context, "Processing",
                    "Please wait...", true);
        }

        /**
         * The byte argument only selects this overload and its value is ignored; the one
         * difference from the other constructor is delayed set to true.
         */
        public PurchaseTask(String serverUrl, String cId, String apiKey, int t, byte temp) {
            this.requestURL = serverUrl;
            this.cID = cId;
            this.key = apiKey;
            this.type = t;
            this.delayed = true;
            this.processingDialog = new ProcessingDialog(context, "Processing",
                    "Please wait...", true);
        }

        /**
         * Allows a retry only while fewer than ten attempts have run and the code is one of the
         * four listed. Example: attemptCount 3 and result 1125 gives true; attemptCount 10 gives
         * false whatever the code; -1 or 118 gives false.
         */
        private boolean shouldRetry(Integer result) {
            if (PurchaseManager.this.attemptCount >= 10)
                return false;
            if (result == 138 || result == 1125 || result == 1127 || result == 1126)
                return true;
            return false;
        }

        @Override
        protected final void onPreExecute() {
            // Runs on the UI thread before doInBackground. The cast throws ClassCastException if
            // the context is not an Activity.
            if (this.alertDialog == null) {
                alertDialog = LoadingDialog.show((Activity) context);
            }
        }

        @Override
        protected final Integer doInBackground(String[] params) {
            // Stays -1 when the URL, customer id or key is null, or when the kind is neither 2 nor
            // 5.
            Integer result = -1;
            // The sleep runs on the background thread, so the UI stays responsive; if it is
            // interrupted, the exception is logged and the request still goes out.
            if (delayed)
                try {
                    Thread.sleep(4000);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            // Logs the literal -1 with the target URL before any request is made.
            AppLogger.debug("responsecode: " + -1 + " uri: " + this.requestURL);
            try {
                if (this.requestURL != null && this.cID != null && this.key != null) {
                    if (type == 2) {
                        // Reads the parameters by position in the order the start methods pass
                        // them; too few parameters raises an index exception caught below.
                        String AMOUNT = params[0];
                        String TRANSACTION_REF = params[1];
                        String CURRENCY = params[2];
                        String PAYMENT_TYPE = params[3];
                        AppLogger.debug("Requesting with payment type: " + PAYMENT_TYPE);
                        result = rechargeRequestForOnlinePayments(cID,
                                AMOUNT, CURRENCY, PAYMENT_TYPE, TRANSACTION_REF);
                        AppLogger.debug("Response code : " + result + " Description : "
                                + describeResponseCode(result));
                    } else if (type == 5) {
                        String AMOUNT = params[0];
                        String TRANSACTION_REF = params[1];
                        String CURRENCY = params[2];
                        String PAYMENT_TYPE = params[3];
                        String PACKAGE_ID = params[4];
                        AppLogger.debug("Requesting with payment type: " + PAYMENT_TYPE);
                        result = packageRequestForOnlinePayments(cID,
                                AMOUNT, CURRENCY, PAYMENT_TYPE, TRANSACTION_REF, PACKAGE_ID);
                        AppLogger.debug("Response code : " + result + " Description : "
                                + describeResponseCode(result));
                    }
                }
            } catch (Exception e) {
                // Any exception escaping the request helpers becomes 1125, which shouldRetry
                // treats as retryable.
                AppLogger.logException(e);
                result = 1125;
            }

            return result;
        }

        /**
         * Posts the six form fields for a package purchase and turns the reply into a result code.
         * The trimmed body is split on "<br/>"; if that gives exactly two pieces and the first is
         * all digits, the first piece is the code, otherwise the body is read as comma-separated
         * key=value pairs and the first value is parsed. Example: "118<br/>done" gives 118, and
         * "code=118,msg=done" also gives 118.
         */
        private int packageRequestForOnlinePayments(String customerID, String currentAmount, String currency,
                                                    String paymentType, String transactionRef, String packageId) {
            int result = -1;

            AppLogger.debug("*******Inside rechargeRequestForPaypal*******");
            try {
                // A new client is created for every request, and the POST goes to the server URL
                // held by this task.
                org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
                org.apache.http.client.methods.HttpPost httpHead = new org.apache.http.client.methods.HttpPost(
                        requestURL);

                List nameValuePairs = new ArrayList<>(
                        1);
                String packRequest = "Package purchase request: " + " CustomerID: " + customerID + " PaymentType: " + paymentType + " Transaction_ref" + transactionRef + " Amount" + currentAmount + " Currency " + currency + " PackageID" + packageId;
                AppLogger.debug(packRequest);

                nameValuePairs.add(new BasicNameValuePair("CustomerID", customerID));
                nameValuePairs.add(new BasicNameValuePair("paymentType", paymentType));
                nameValuePairs.add(new BasicNameValuePair("Transaction_Ref", transactionRef));
                nameValuePairs.add(new BasicNameValuePair("Amount", currentAmount));
                nameValuePairs.add(new BasicNameValuePair("Currency", currency));
                nameValuePairs.add(new BasicNameValuePair("packageID", packageId));

                // UrlEncodedFormEntity sends the pairs as an application/x-www-form-urlencoded
                // body; an encoding exception from it reaches the outer catch and gives 1125.
                httpHead.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs));

                // Blocks until the server answers; a network IOException reaches the outer catch,
                // gives 1125, and so leads to a retry.
                HttpResponse httpResponse = httpClient.execute(httpHead);

                // With no body, result stays -1, which shouldRetry does not retry and
                // onPostExecute reports as a generic failure.
                if (httpResponse.getEntity() == null) {
                    AppLogger.debug("responseEntity is null");
                } else {
                    try {
                        // Reads the whole body as a string. A ParseException gives 1126 and an
                        // IOException or any other exception gives 1125, all retryable codes.
                        String recharegeResponse = org.apache.http.util.EntityUtils.toString(httpResponse.getEntity());
                        AppLogger.debug("Response before parsing : "
                                + recharegeResponse.trim());
                        String[] responseStrings = recharegeResponse.trim().split("<br/>");

                        // TextUtils.isDigitsOnly returns true for an empty string, so "<br/>x"
                        // passes this test with an empty first piece; parseInt then throws, the
                        // exception is logged, and result stays -1.
                        if (responseStrings.length == 2
                                && !responseStrings[0].contains("=") && TextUtils.isDigitsOnly(responseStrings[0])) {
                            // "0" and "125" are matched directly. Other digit strings are parsed,
                            // and the parse fails only for the empty case or a value beyond int
                            // range, such as "99999999999", both leaving -1.
                            if (responseStrings[0].equals("0"))
                                result = 0;
                            else if (responseStrings[0].equals("125"))
                                result = 125;
                            else
                                try {
                                    result = Integer
                                            .parseInt(responseStrings[0]);
                                } catch (Exception e) {
                                    AppLogger.logException(e);
                                }
                        } else {

                            // Falls back to the key=value format. A null array (some element lacks
                            // exactly one "=") leaves result at -1.
                            responseStrings = parseResponseValues(recharegeResponse
                                    .trim());
                            // This parse has no inner try, so a value such as " 118" with a
                            // leading space throws NumberFormatException, is caught by the general
                            // handler, and gives 1125.
                            if (responseStrings != null)
                                result = Integer.parseInt(responseStrings[0]);
                        }
                    } catch (ParseException e) {
                        AppLogger.logException(e);
                        result = 1126;
                    } catch (IOException e) {
                        AppLogger.logException(e);
                        result = 1125;
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        result = 1125;
                    }
                }

            } catch (Exception e) {
                // Failures while building or sending the request, before any body is read, also
                // end in 1125.
                AppLogger.error("Exeption during rechargeRequestForOnlinePayments -"
                        + e);
                result = 1125;
            }

            return result;
        }

        /**
         * Recharge counterpart of packageRequestForOnlinePayments: it posts the same form fields
         * without packageID and turns the reply into a result code by the same rules.
         */
        private int rechargeRequestForOnlinePayments(String customerID, String currentAmount,
                                                     String currency, String paymentType,
                                                     String transactionRef) {
            int result = -1;

            AppLogger.debug("*******Inside rechargeRequestForPaypal*******");
            try {
                org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
                org.apache.http.client.methods.HttpPost httpHead = new org.apache.http.client.methods.HttpPost(
                        requestURL);

                List nameValuePairs = new ArrayList<>(
                        1);
                String rechargeRequest = "Package purchase request: " + " CustomerID: " + customerID + " PaymentType: " + paymentType + " Transaction_ref" + transactionRef + " Amount" + currentAmount + " Currency " + currency;
                AppLogger.debug(rechargeRequest);

                nameValuePairs.add(new BasicNameValuePair("CustomerID", customerID));
                nameValuePairs.add(new BasicNameValuePair("paymentType", paymentType));
                nameValuePairs.add(new BasicNameValuePair("Transaction_Ref", transactionRef));
                nameValuePairs.add(new BasicNameValuePair("Amount", currentAmount));
                nameValuePairs.add(new BasicNameValuePair("Currency", currency));

                httpHead.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs));

                HttpResponse httpResponse = httpClient.execute(httpHead);

                if (httpResponse.getEntity() == null) {
                    AppLogger.debug("responseEntity is null");
                } else {
                    try {
                        String recharegeResponse = org.apache.http.util.EntityUtils.toString(httpResponse.getEntity());
                        AppLogger.debug("Response before parsing :"
                                + recharegeResponse.trim());
                        // Same reply handling as the package request: a two-piece "<br/>" reply
                        // with an all-digit first piece is read directly, anything else goes
                        // through parseResponseValues.
                        String[] responseStrings = recharegeResponse.trim().split("<br/>");

                        if (responseStrings.length == 2
                                && !responseStrings[0].contains("=") && TextUtils.isDigitsOnly(responseStrings[0])) {
                            if (responseStrings[0].equals("0"))
                                result = 0;
                            else if (responseStrings[0].equals("125"))
                                result = 125;
                            else
                                try {
                                    result = Integer
                                            .parseInt(responseStrings[0]);
                                } catch (Exception e) {
                                    AppLogger.logException(e);
                                }
                        } else {

                            responseStrings = parseResponseValues(recharegeResponse
                                    .trim());
                            if (responseStrings != null)
                                result = Integer.parseInt(responseStrings[0]);
                        }
                    } catch (ParseException e) {
                        AppLogger.logException(e);
                        result = 1126;
                    } catch (IOException e) {
                        AppLogger.logException(e);
                        result = 1125;
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        result = 1125;
                    }

                }
            } catch (Exception e) {
                AppLogger.error("Exeption during rechargeRequestForOnlinePayments -"
                        + e);
                result = 1125;
            }

            return result;
        }


        /**
         * Runs on the UI thread. The loading dialog is dismissed and cleared first so that the
         * field is free for the result dialog and a retry task starts from a clean state.
         */
        @Override
        protected final void onPostExecute(Integer result) {
            if (this.alertDialog != null) {
                this.alertDialog.dismiss();
                this.alertDialog = null;
            }

            // On a retryable code nothing is shown; the relaunched task opens its own loading
            // dialog and reports when it finishes.
            if (shouldRetry(result)) {
                // Kind 2 retries as a recharge; every other kind retries as a package purchase.
                if (type == 2)
                    startRechargeWithDelay();
                else
                    startPackagePurchaseWithDelay();

                return;
            }

            switch (result) {
                case 101:
                    // This pattern repeats below: package wording is used only when the kind is 5
                    // and the trimmed rechargeType is not "4" ignoring case; otherwise the plan or
                    // credit wording applies. Example: kind 5 with rechargeType " 4 " shows the
                    // planName title.
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(101)", false);
                    else
                        showDialog(planName + " Recharge Failed", "Please contact support(101)", false);
                    break;
                case 103:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(103)", false);
                    else
                        showDialog(planName + " Purchase Failed", "Please contact support(103)", false);
                    break;
                case 105:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(105)", false);
                    else
                        showDialog(planName + " Purchase Failed", "Please contact support(105)", false);
                    break;
                case 114:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package subscription failed", "Please contact support(114)", false);
                    else if (type == 6)
                        showDialog("Parent account change failed", "Please contact support(114)", false);
                    else
                        showDialog(planName + " purchase failed", "Please contact support(114)", false);
                    break;
                case 108:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(108)", false);
                    else
                        showDialog("Global Calling Credit Recharge Failed", "Please contact support(108)", false);
                    break;
                case 109:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription failed", "Please contact support(109)", false);
                    else
                        showDialog("Global Calling Credit Recharge Failed", "Please contact support(109)", false);
                    break;
                case 119:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(119)", false);
                    else
                        showDialog("Global Calling Credit Recharge Failed", "Please contact support(119)", false);
                    break;
                case 120:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(120)", false);
                    else
                        showDialog("Global Calling Credit Recharge Failed", "Please contact support(120)", false);
                    break;
                case 121:
                    // Codes 121 and 122 show a short toast instead of a dialog, so they appear
                    // whichever activity hosts the task.
                    Toast.makeText(context, "Number of Recharge count not within valid range", Toast.LENGTH_SHORT).show();
                    break;
                case 122:
                    Toast.makeText(context, "Recharge History found", Toast.LENGTH_SHORT).show();
                    break;
                case 123:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(123)", false);
                    else
                        showDialog(planName + " Purchase Failed", "Please contact support(123)", false);
                    break;
                case 124:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(124)", false);
                    else
                        showDialog(planName + " Purchase Failed", "Please contact support(124)", false);
                    break;
                case 125:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(125)", false);
                    else
                        showDialog(planName + " Purchase Failed", "Please contact support(125)", false);
                    break;
                case 118:
                    // On 118 a balance update is sent first; a failure there is only logged so the
                    // success dialog and the refresh still happen.
                    try {
                        IntentUtil.sendUpdateBalance(PurchaseManager.this.context);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                    }
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Success", "Package subscription successful", true);
                    else if (type == 5 && rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Success", planName + " subscription successful", true);
                    else if (type == 4) {
                        // For kind 4 the profile activity's purchase tab and share-credit view are
                        // reloaded, and an event carrying creditAmount is recorded unless
                        // analytics are disabled.
                        if (context instanceof MyProfileActivity)
                            ((MyProfileActivity) context).reloadPurchaseTab();

                        if (!UserSession.isAnalyticsDisabled())
                            NumberFormatter.trackEvent(context, context.getString(R.string.apsalar_event_share_credit_success), new EventParam("Credit", creditAmount));

                        String message = "Your attempt to share Global Calling Credit of US $" +
                                creditAmount + " with " + recipientName + " has been successful. Your account has been debited for the same.";
                        showDialog("Credit sharing successful", message, true);
                        ((MyProfileActivity) context).reloadShareCredit();
                    }
                    // Any 118 outcome refreshes the purchased and recharge lists when the host is
                    // the profile activity.
                    if (context instanceof MyProfileActivity) {
                        ((MyProfileActivity) context).reloadPurchasedAndRecharge();
                    }
                    break;
                case 130:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(130)", false);
                    else
                        showDialog(planName + " Purchase Failed", "Please contact support(130)", false);
                    break;
                case 131:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(5)", false);
                    else
                        showDialog(planName + " Purchase Failed", "Please contact support(5)", false);
                    break;
                case 132:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(132)", false);
                    else
                        showDialog(planName + " Purchase Failed", "Please contact support(132)", false);
                    break;
                case 133:
                    if (type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Package Subscription Failed", "Please contact support(133)", false);
                    else
                        showDialog(planName + " Purchase Failed", "Please contact support(133)", false);
                    break;
                // Code 110 ends without any user feedback.
                case 110:
                    break;
                case 1125:
                case 1126:
                case 1127:
                case 1128:
                    // Local failure codes: no dialog is shown
                    break;
                // Reached when no code could be obtained: no body, missing request values, an
                // unknown task kind, or a reply that could not be parsed without an exception.
                case -1:
                    if (this.type == 4) {
                        String message = "Your attempt to share Global Calling Credit of US $" +
                                creditAmount + " with " + recipientName + " has failed. Please try again later.";
                        showDialog("Sharing credit failed", message, false);
                    }
                    if (this.type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Error", "Package subscription failed", false);
                    else
                        showDialog("Error", planName + " recharge failed", false);
                    break;
                // Code 0 is success. Both request kinds send a tracking event when analytics are
                // enabled, with a key chosen by the build type.
                case 0:
                    if (this.type == 2) {
                        IntentUtil.sendRegistration(PurchaseManager.this.context);
                        // Rewrites paymentType into one of two labels that are used in the
                        // tracking names below.
                        if (paymentType.equalsIgnoreCase("paypal"))
                            paymentType = "PaypalPro";
                        else
                            paymentType = "PaypalCheckout";

                        if (!UserSession.isAnalyticsDisabled()) {
                            String DEV_KEY = "airtel";
                            if (ActivityTracker.buildType != DialerService.BuildType.PRODUCTION) {
                                DEV_KEY = "airtel_dev";
                            }

                            AppLogger.debug("Apsalar revenue event fired: " + DEV_KEY + " " + productName + " " + (UserSession.getUserName() + "_" + paymentType + "_Credit") + " " + productName + " Credit" + " " + "USD" + " " + CurrentPrice);
                        }
                        showDialog("Success", "Your purchase of " + productName + " has been successful. The credit has been applied to your account", true);
                    } else if (this.type == 5) {
                        if (paymentType.equalsIgnoreCase("paypal"))
                            paymentType = "PaypalPro";
                        else
                            paymentType = "PaypalCheckout";
                        if (!UserSession.isAnalyticsDisabled()) {
                            String DEV_KEY = "airtel";
                            if (ActivityTracker.buildType != DialerService.BuildType.PRODUCTION) {
                                DEV_KEY = "airtel_dev";
                            }
                            // A credit plan (rechargeType "4") is tracked with productName as "pk"
                            // and category "Credit"; a pack uses packageName and "Pack". Both
                            // report CurrentPrice as price and revenue with quantity "1".
                            if (rechargeType.trim().equalsIgnoreCase("4")) {
                                NumberFormatter.trackEvent(context, "__iap__", new EventParam("ps", DEV_KEY), new EventParam("pk", productName),
                                        new EventParam("pn", (UserSession.getUserName() + "_" + paymentType + "_" + productName)),
                                        new EventParam("pc", "Credit"), new EventParam("pcc", "USD"), new EventParam("pq", "1"),
                                        new EventParam("pp", CurrentPrice), new EventParam("r", CurrentPrice));
                                AppLogger.debug("Apsalar revenue event fired: " + DEV_KEY + " " + productName + " " + (UserSession.getUserName() + "_" + paymentType + "_Credit") + " " + productName + " Credit" + " " + "USD" + " " + CurrentPrice);
                            } else {
                                NumberFormatter.trackEvent(context, "__iap__", new EventParam("ps", DEV_KEY), new EventParam("pk", packageName),
                                        new EventParam("pn", (UserSession.getUserName() + "_" + paymentType + "_" + productName)),
                                        new EventParam("pc", "Pack"), new EventParam("pcc", "USD"), new EventParam("pq", "1"),
                                        new EventParam("pp", CurrentPrice), new EventParam("r", CurrentPrice));
                                AppLogger.debug("Apsalar revenue event fired: " + DEV_KEY + " " + packageName + " " + (UserSession.getUserName() + "_" + paymentType + "_" + productName) + " " + "Credit" + " " + "USD" + " " + CurrentPrice);
                            }
                        }

                        // A credit plan gets the regular success dialog; a pack gets
                        // showInfoDialog, which only the profile activity displays and which
                        // cannot be cancelled.
                        if (rechargeType.trim().equalsIgnoreCase("4"))
                            showDialog("Success", "Your purchase of " + productName + " has been successful. The credit has been applied to your account", true);
                        else
                            showInfoDialog("Success", "Your purchase of " + productName + " has been successful. The pack has been applied to your account");
                    } else {
                        showDialog("Success", "Purchase successful", true);
                    }

                    // After any code 0 result the profile activity reloads its purchased and
                    // recharge lists.
                    if (context instanceof MyProfileActivity) {
                        ((MyProfileActivity) context).reloadPurchasedAndRecharge();
                    }

                    break;
                // Every unlisted code lands here, for example 106, or 138 once ten attempts have
                // run. A 1125 after the limit instead hits the silent case above.
                default:
                    if (this.type == 4) {
                        String message = "Your attempt to share Global Calling Credit of US $" +
                                creditAmount + " with " + recipientName + " has failed. Please try again later.";
                        showDialog("Sharing credit failed", message, false);
                    }

                    if (this.type == 5 && !rechargeType.trim().equalsIgnoreCase("4"))
                        showDialog("Error", "Package subscription failed", false);
                    else
                        showDialog("Error", planName + " recharge failed", false);
                    break;
            }
        }

        /**
         * Builds and shows a result dialog only when the host is MyProfileActivity or
         * SettingsActivity; any other host gets nothing. Success uses the GREEN style and failure
         * the ERROR style, and the built dialog is stored in alertDialog.
         */
        private void showDialog(final String title, final String message, final boolean isSuccess) {
            if (context instanceof MyProfileActivity) {
                final DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder((MyProfileActivity) context);
                dialogBuilder.setTitle(title);
                if (message != null) {
                    dialogBuilder.setMessage(message);
                }
                if (isSuccess)
                    dialogBuilder.setType(DialogProvider.DialogType.GREEN);
                else
                    dialogBuilder.setType(DialogProvider.DialogType.ERROR);

                dialogBuilder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads the alertDialog field when clicked, so it closes
                        // whichever dialog was stored last.
                        alertDialog.dismiss();
                    }
                });
                alertDialog = dialogBuilder.build();

                // The builder may return null, in which case nothing is shown.
                if (alertDialog != null) {
                    alertDialog.show();
                }
            }


            if (context instanceof SettingsActivity) {
                final DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder((SettingsActivity) context);
                dialogBuilder.setTitle(title);
                if (message != null) {
                    dialogBuilder.setMessage(message);
                }
                if (isSuccess)
                    dialogBuilder.setType(DialogProvider.DialogType.GREEN);
                else
                    dialogBuilder.setType(DialogProvider.DialogType.ERROR);

                dialogBuilder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog = dialogBuilder.build();

                if (alertDialog != null) {
                    alertDialog.show();
                }
            }
        }

        /**
         * Success-only variant shown just in the profile activity. setCancelable(false) means the
         * button click is the only way to close it.
         */
        private void showInfoDialog(final String title, final String message) {
            if (context instanceof MyProfileActivity) {
                final DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder((MyProfileActivity) context);
                dialogBuilder.setTitle(title);
                dialogBuilder.setCancelable(false);
                if (message != null) {
                    dialogBuilder.setMessage(message);
                }
                dialogBuilder.setType(DialogProvider.DialogType.GREEN);

                dialogBuilder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog = dialogBuilder.build();

                if (alertDialog != null) {
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Splits the reply on commas, then each element on "=", and keeps the values in order while
     * dropping the keys. Example: "code=118,msg=done" gives ["118", "done"].
     */
    private static String[] parseResponseValues(String response) {
        AppLogger.debug("Trying to parse server response");
        String[] elements = response.split(",");
        String[] values = new String[elements.length];

        for (int i = 0; i < elements.length; i++) {
            String[] keyValue = elements[i].split("=");
            // Returns null on the first malformed element: "code=" splits to one piece because
            // trailing empty strings are dropped, and "a=b=c" splits to three.
            if (keyValue.length != 2)
                return null;

            AppLogger.debug(elements[i].trim());
            // Values keep their surrounding spaces, which the caller's parseInt does not accept.
            values[i] = keyValue[1];
        }

        return values;
    }

    /**
     * Used only in debug logs. Codes with no case here, such as 123, 1125 or -1, return null and
     * are logged as "null".
     */
    private static String describeResponseCode(int code) {
        String RESPONSE_STRING = null;
        switch (code) {
            case 101:
                RESPONSE_STRING = "RESPONSE_INTERNAL_SERVER_ERROR";
                break;
            case 103:
                RESPONSE_STRING = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
                break;
            case 105:
                RESPONSE_STRING = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
                break;
            case 106:
                RESPONSE_STRING = "RESPONSE_INVALID_NONCE";
                break;
            case 108:
                RESPONSE_STRING = "RESPONSE_INVALID_PASSWORD";
                break;
            case 109:
                RESPONSE_STRING = "RESPONSE_INVALID_USER";
                break;
            case 110:
                RESPONSE_STRING = "RESPONSE_NEW_NONCE_CREATED";
                break;
            case 114:
                RESPONSE_STRING = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
                break;
            case 118:
                RESPONSE_STRING = "RESPONSE_PAYMENT_SUCCESSFUL";
                break;
            case 119:
                RESPONSE_STRING = "RESPONSE_INVALID_SERIAL_CARD_NO";
                break;
            case 120:
                RESPONSE_STRING = "RESPONSE_PAYMENT_FAILURE";
                break;
            case 121:
                RESPONSE_STRING = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
                break;
            case 122:
                RESPONSE_STRING = "RESPONSE_RECHARGE_HISTORY_FOUND";
                break;
            case 124:
                RESPONSE_STRING = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
                break;
            case 125:
                RESPONSE_STRING = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
                break;
            case 0:
                RESPONSE_STRING = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
                break;
        }
        return RESPONSE_STRING;
    }
}
