/*
 * Lists purchasable service packages in expandable group menus and drives the purchase of the
 * package the adapter holds as selectedPackage. Loading starts in onCreateView with
 * requestAllPackages, and PackageSubscriber reports back through onResult, where status 21 sorts
 * the shared static servicePackages list into menus keyed by group id. A purchase starts with
 * requestSingtelOtp; onStatus then either opens the Singtel screen (request code 24) or falls back
 * to requestGatewayType. Gateway and tax details come back through onError (status 91 or 271),
 * showTaxConfirmation leads to startPurchase, status 231 opens PurchaseConfirmationActivity with
 * request code 1, and onPaymentResult hands the PayPal transaction id to PurchaseManager.
 * Callbacks that arrive off the main thread are re-posted to the main looper before they touch the
 * adapter.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.customview.CustomProgressbarAirtel;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.LoadingOverlay;
import com.elvalio.itelmobiledialer.dialogues.ConfirmationDialog;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelCallback;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelClient;
import com.elvalio.itelmobiledialer.profile.subscription.ApiEndpoints;
import com.elvalio.itelmobiledialer.profile.subscription.CreditShare;
import com.elvalio.itelmobiledialer.profile.subscription.PackageGroup;
import com.elvalio.itelmobiledialer.profile.subscription.PackageSubscriber;
import com.elvalio.itelmobiledialer.profile.subscription.PurchaseManager;
import com.elvalio.itelmobiledialer.profile.subscription.ResponseCallback;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import app.logging.AppLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows purchasable packages grouped into expandable menus. It receives PackageSubscriber results
 * through onResult and onError, and Singtel OTP results through onStatus. UI work from these
 * callbacks is posted to the main looper.
 */
public class PurchaseFragment extends Fragment implements ResponseCallback, SingtelCallback {

    RecyclerView recyclerView;
    CustomProgressbarAirtel progressBar;
    LinearLayoutManager layoutManager;
    PackageAdapter adapter;
    /**
     * Chooses the description sent with a PayPal purchase: 0 gives "paypal" and any other value
     * gives "paypalExpress" (see onPaymentResult). It is an int field, so it starts at 0.
     */
    int paymentMode;
    /**
     * Static, so the list is shared by every instance of this fragment and outlives any one of
     * them. It is handed to each PackageSubscriber, and onResult case 21 reads it to build the
     * menus.
     */
    static ArrayList<ServicePackage> servicePackages = new ArrayList<>();
    /**
     * Read only by onResult case 61 through populateAdapter. This class never writes to it.
     */
    static ArrayList<PackageGroup> packageGroups = new ArrayList<>();
    /**
     * Read only by onResult case 251, which passes it to the adapter as the credit amounts for the
     * global calling credits menu.
     */
    static ArrayList<CreditShare> cachedGroupItems = new ArrayList<>();
    LoadingOverlay loadingOverlay;
    /**
     * Holds the latest PackageSubscriber request. Each new request replaces it, so only the newest
     * one is referenced here.
     */
    private PackageSubscriber currentRequest;
    private Handler handler;
    /**
     * Taken from the hosting MyProfileActivity in onCreateView and passed to every
     * PackageSubscriber, SingtelClient and PurchaseManager this fragment creates.
     */
    private String accountId, sessionToken;
    /**
     * The error dialog most recently built by showErrorMessage or showErrorDialog. Their click
     * listeners dismiss whatever dialog this field holds at the moment of the click.
     */
    Dialog dialog;

    public PurchaseFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The casts require the host activity to be MyProfileActivity; any other host throws
        // ClassCastException here.
        accountId = ((MyProfileActivity) getActivity()).userName;
        sessionToken = ((MyProfileActivity) getActivity()).userPassword;
        View v = inflater.inflate(R.layout.fragment_purchases, container, false);
        progressBar = v.findViewById(R.id.progressBar);
        loadingOverlay = new LoadingOverlay(v);
        recyclerView = v.findViewById(R.id.recycler_view_purchased_packages);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new PackageAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        // The menus are refreshed before the request starts and again right after it. The request
        // is asynchronous, so neither refresh sees the fetched packages; those are added later in
        // onResult case 21.
        adapter.refreshMenus();
        ActivityTracker.trackScreen();
        requestAllPackages();
        adapter.refreshMenus();
        // The purchase button lives in the activity layout, not in this fragment's view, so it is
        // looked up through getActivity(). It is hidden while this list is shown.
        getActivity().findViewById(R.id.buttonPurchaseSend).setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Refreshes the menus before scrolling so the layout manager scrolls over the current item
     * positions, including any menu that was just expanded or collapsed.
     */
    public final void scrollToPosition(final int position) {
        adapter.refreshMenus();
        layoutManager.scrollToPosition(position);
    }

    /**
     * Turns a menu position into that group's id and requests the packages of that one group.
     * Unlike requestAllPackages, it does not show the loading overlay.
     */
    public final void onGroupSelected(int position) {
        PackageGroup current = adapter.getMenu(position);
        requestPackagesForGroup(String.valueOf(current.getGroupId()));
    }

    private void requestPackagesForGroup(String groupId) {
        AppLogger.info("Getting Packages for group " + groupId);
        // The non-null group id here makes the request cover one group, while requestAllPackages
        // passes null to request every group.
        currentRequest = new PackageSubscriber(getActivity(), handler, accountId, sessionToken, servicePackages, this, groupId);
        currentRequest.startRequestPackagesByGroup();
    }

    private void requestAllPackages() {
        AppLogger.info("Getting Packages");
        loadingOverlay.show();
        // A null group id requests packages for every group. The results arrive in onResult with
        // status 21.
        currentRequest = new PackageSubscriber(getActivity(), handler, accountId, sessionToken, servicePackages, this, null);
        currentRequest.startRequestPackagesJson();
    }


    public final void refreshList() {
        adapter.resetMenuStates();
    }

    /**
     * The amount must already be stripped to digits; onStatus case 41 strips it with the same
     * regex that is used elsewhere in this class. Results come back through onError with status 91
     * or 271 and lead to showTaxConfirmation.
     */
    public final void requestGatewayType(final String amount, final String packageId) {
        AppLogger.info("Requesting for gatewayType for package subscription");
        loadingOverlay.show();
        currentRequest = new PackageSubscriber(getActivity(), handler, accountId, sessionToken, servicePackages, PurchaseFragment.this, null);
        currentRequest.startFetchPaymentGateway(amount, packageId);
    }

    /**
     * Starts the purchase of adapter.selectedPackage, which must be set before this call.
     * SingtelClient answers through onStatus.
     */
    public final void requestSingtelOtp() {
        AppLogger.info("Requesting for singtel OTP");
        loadingOverlay.show();
        SingtelClient client = new SingtelClient(getActivity(), handler, accountId, sessionToken, PurchaseFragment.this);
        client.sendOtp(adapter.selectedPackage.getPackageId());
    }

    /**
     * The transaction id here is the PayPal response id. onPaymentResult passes the unfiltered
     * total package value in the currency position and the package name as the description.
     */
    private void requestSubscription(String packageId, String transactionId, String currency, String description, String paymentMode, String groupName, String packageType) {
        AppLogger.info("Requesting for package subscription for package by RechargeByAPI with packageID: " + packageId + "packageType: " + packageType);
        // For package type "4" the group name is put in front of the description. For example,
        // group "Roaming" and package "Asia 1GB" give "Roaming- Asia 1GB".
        if (packageType.trim().equalsIgnoreCase("4")) {
            description = groupName + "- " + description;
        }
        // The "USD" passed here matches the US $ amount shown in the tax confirmation dialog.
        PurchaseManager manager = new PurchaseManager(getActivity(), ApiEndpoints.rechargeUrl, accountId, sessionToken, currency, transactionId, "USD", packageId, description, paymentMode, groupName, packageType);
        manager.startPackagePurchase();
    }

    private void requestGlobalCallingCredits(String transactionId, String currency, String description, String paymentMode) {
        AppLogger.info(ApiEndpoints.rechargeUrl);
        // Recharges through the same recharge URL but uses startRecharge and no package id. The
        // description becomes "Global Calling Credits- " followed by the package name.
        PurchaseManager manager = new PurchaseManager(getActivity(), ApiEndpoints.rechargeUrl, accountId, sessionToken, currency, transactionId, "USD", "Global Calling Credits- " + description, paymentMode);
        manager.startRecharge();
    }

    /**
     * Builds one fresh menu per cached group, with the final flag false, whereas menus built in
     * onResult case 21 pass true.
     */
    private void populateAdapter() {
        for (int i = 0; i < packageGroups.size(); i++) {
            PackageGroup pg = new PackageGroup(packageGroups.get(i).getGroupId(), packageGroups.get(i).getGroupName(), packageGroups.get(i).getGroupDescription(), packageGroups.get(i).getGroupIcon(), false);
            adapter.addMenu(pg);

        }
        // Refreshes the adapter 50 ms later on the main looper, after all the addMenu calls in the
        // loop have been made.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.refreshMenus();
            }
        }, 50);
    }


    @Override
    public final void onResult(final int status) {
        // Results arrive on the request's thread; they are handled on the main thread, which the
        // lists shown by the adapter belong to, while the screen is still there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isAdded()) {
                    onResult(status);
                }
            });
            return;
        }

        // The overlay is hidden 50 ms after every status, including statuses that have no case
        // below.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingOverlay.hide();
            }
        }, 50);
        switch (status) {
            // Validation and second-parse failures (cases 3 and 6) are only logged here. onError
            // handles statuses 3 and 6 with a dialog for the user.
            case 3:
                AppLogger.error("Validation Failure");
                break;
            case 4:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorMessage("Retrieving available packages list failed. Request timed out.");
                    }
                });
                break;
            case 6:
                AppLogger.error("Second Parse Receive Failure");
                break;
            case 21:
                // "-1111" is the global calling credits group, kept at menu position 0
                HashMap<String, Integer> groupTable = new HashMap<>();
                groupTable.put("-1111", 0);
                // groupTable maps a group id to its menu index. For example, if one menu already
                // exists and the packages have group ids A, -1111, A, B, then A creates menu 1,
                // -1111 goes to menu 0, the second A joins menu 1 and B creates menu 2.
                if (servicePackages.size() != 0) {
                    for (int i = 0; i < servicePackages.size(); i++) {

                        // Group "-1111" is looked up at index 0, so a menu must already exist at
                        // position 0 before this runs, or getMenu(0) has nothing to return.
                        if (groupTable.containsKey(servicePackages.get(i).getGroupId())) {
                            int groupNumber = groupTable.get(servicePackages.get(i).getGroupId());
                            // Each entry is copied field by field, so a menu holds its own
                            // ServicePackage objects rather than the ones in the shared static
                            // list.
                            ServicePackage servicePackage = new ServicePackage();
                            servicePackage.setPackageId(servicePackages.get(i).getPackageId());
                            servicePackage.setPackageName(servicePackages.get(i).getPackageName());
                            servicePackage.setTotalPackageValue(servicePackages.get(i).getTotalPackageValue());
                            servicePackage.setAutoRenew(servicePackages.get(i).getAutoRenew());
                            servicePackage.setActivationDate(servicePackages.get(i).getActivationDate());
                            servicePackage.setDeActivationDate(servicePackages.get(i).getDeActivationDate());
                            servicePackage.setValidityPeriod(servicePackages.get(i).getValidityPeriod());
                            servicePackage.setThumbnail(servicePackages.get(i).getThumbnail());
                            servicePackage.setGroupId(servicePackages.get(i).getGroupId());
                            servicePackage.setSubtitle(servicePackages.get(i).getSubtitle());
                            servicePackage.setGroupName(servicePackages.get(i).getGroupName());
                            servicePackage.setCurrencySymbol(servicePackages.get(i).getCurrencySymbol());
                            servicePackage.setPackageType(servicePackages.get(i).getPackageType());
                            servicePackage.setClientValue(servicePackages.get(i).getClientValue());

                            adapter.getMenu(groupNumber).addPackage(servicePackage);
                        } else {
                            // The first package seen for a group id creates that group's menu, and
                            // that package's thumbnail and subtitle are used as the menu's icon
                            // and description.
                            PackageGroup packageGroup = new PackageGroup(servicePackages.get(i).getGroupId(), servicePackages.get(i).getGroupName(), servicePackages.get(i).getThumbnail(), servicePackages.get(i).getSubtitle(), true);
                            adapter.addMenu(packageGroup);
                            // The new menu is the last one, so its index is the menu count minus
                            // one. Later packages with the same group id are added through this
                            // entry.
                            groupTable.put(servicePackages.get(i).getGroupId(), adapter.getMenuCount() - 1);

                            ServicePackage servicePackage = new ServicePackage();
                            servicePackage.setPackageId(servicePackages.get(i).getPackageId());
                            servicePackage.setPackageName(servicePackages.get(i).getPackageName());
                            servicePackage.setTotalPackageValue(servicePackages.get(i).getTotalPackageValue());
                            servicePackage.setAutoRenew(servicePackages.get(i).getAutoRenew());
                            servicePackage.setActivationDate(servicePackages.get(i).getActivationDate());
                            servicePackage.setDeActivationDate(servicePackages.get(i).getDeActivationDate());
                            servicePackage.setValidityPeriod(servicePackages.get(i).getValidityPeriod());
                            servicePackage.setThumbnail(servicePackages.get(i).getThumbnail());
                            servicePackage.setGroupId(servicePackages.get(i).getGroupId());
                            servicePackage.setSubtitle(servicePackages.get(i).getSubtitle());
                            servicePackage.setGroupName(servicePackages.get(i).getGroupName());
                            servicePackage.setCurrencySymbol(servicePackages.get(i).getCurrencySymbol());
                            servicePackage.setClientValue(servicePackages.get(i).getClientValue());
                            servicePackage.setPackageType(servicePackages.get(i).getPackageType());
                            adapter.getMenu(adapter.getMenuCount() - 1).addPackage(servicePackage);
                        }

                    }
                    // A single refresh runs after the loop instead of one refresh per added
                    // package. When the list is empty, nothing is added and no refresh is
                    // scheduled.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.refreshMenus();
                        }
                    }, 50);
                }
                break;
            // After a successful subscription, the host activity reloads its purchased and
            // recharge lists.
            case 31:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.package_subscription_successful, Toast.LENGTH_LONG).show();
                        ((MyProfileActivity) getActivity()).reloadPurchasedAndRecharge();
                    }
                });
                break;
            case 33:
                AppLogger.error("Subscription Failure");
                break;
            case 51:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.auto_renew_status_changed_successfully, Toast.LENGTH_LONG).show();
                    }
                });
                break;
            // Menus are built from the static packageGroups list only when it holds at least one
            // group. An empty list only logs the size.
            case 61:
                int size = packageGroups.size();
                AppLogger.info("Group Size: " + size);
                if (size > 0) {
                    populateAdapter();
                }
                break;
            case 101:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("Error", "Failed to initiate purchase. Retrieving gateway type failed.");
                    }
                });
                break;
            case 231:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The regex keeps only digits, '?', '!' and '.', so "$12.50" becomes
                        // "12.50". The description is the gateway flavor ("pro" or "express") that
                        // startPurchase stored on the selected package.
                        openPurchaseConfirmation(adapter.selectedPackage.getTotalPackageValue().replaceAll("[^0-9?!\\.]", ""), adapter.selectedPackage.getDescription());
                    }
                });
                break;
            case 241:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("Error", "User not allowed to purchase now.");
                    }
                });
                break;
            case 251:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingOverlay.hide();
                        // Shows the cached credit amounts under the global calling credits menu.
                        adapter.addCreditPackages(cachedGroupItems);
                    }
                });
                break;
            case 261:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingOverlay.hide();
                        showErrorDialog("Error", "Failed to retrieve global calling credits amounts");
                        // Menu 0 is the global calling credits menu (group "-1111"). It is enabled
                        // again so the user can retry after the amounts failed to load.
                        adapter.packageMenus.get(0).enable();
                    }
                });
                break;
        }
    }

    /**
     * Builds a non-cancelable error dialog, so the user can close it only with its button.
     */
    private void showErrorMessage(String message) {
        DialogProvider.DialogBuilder builder = DialogProvider.createBuilder(getActivity());
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setType(DialogProvider.DialogType.ERROR);
        builder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog = builder.build();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Status messages from PackageSubscriber are ignored.
     */
    @Override
    public final void onStatusMessage(int status, String message) {

    }

    @Override
    public final void onError(final int status, final String message) {
        // Results arrive on the request's thread; they are handled on the main thread, which the
        // lists shown by the adapter belong to, while the screen is still there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isAdded()) {
                    onError(status, message);
                }
            });
            return;
        }

        // Status 91 carries the gateway details as comma-separated key=value text, for example
        // "gatewayType=pro,taxType=1,taxAmount=5".
        if (status == 91) {
            AppLogger.info("Retrieved PaymentGateway: " + message);
            // Each part is used by position, and its key prefix is removed. The order must
            // therefore be gateway type, tax type, tax amount.
            final String[] parts = message.split(",");
            // With fewer than three parts, nothing is posted, so no confirmation appears.
            if (parts.length > 2) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingOverlay.hide();
                        showTaxConfirmation(parts[0].replaceAll("gatewayType=", "").trim(), parts[1].replaceAll("taxType=", "").trim(), parts[2].replaceAll("taxAmount=", "").trim());
                    }
                });
            }
        }
        // Status 271 carries the same three values as a JSON object. A missing key throws
        // JSONException, which is logged, and no confirmation appears.
        if (status == 271) {
            AppLogger.info("Retrieved PaymentGateway: " + message);
            JSONObject object;
            try {
                object = new JSONObject(message);
                final String taxAmount = object.getString("taxAmount");
                final String gatewayType = object.getString("gatewayType");
                final String taxType = object.getString("taxType");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadingOverlay.hide();
                        // The confirmation appears only when all three values are non-empty.
                        if (!TextUtils.isEmpty(taxAmount) && !TextUtils.isEmpty(gatewayType) && !TextUtils.isEmpty(taxType)) {
                            showTaxConfirmation(gatewayType.trim(), taxType.trim(), taxAmount.trim());
                        }
                    }
                });
            } catch (JSONException e) {
                AppLogger.logException(e);
            }

        }
        // Statuses 3 and 6 show the same dialog, with the server's message in parentheses for
        // support.
        if (status == 6) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadingOverlay.hide();
                    showErrorDialog("Retrieving available packages failed", "Please contact support(" + message + ")");
                }
            });
        }
        if (status == 3) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadingOverlay.hide();
                    showErrorDialog("Retrieving available packages failed", "Please contact support(" + message + ")");
                }
            });
        }
    }

    /**
     * Decides between buying at once and asking the user first. The amount must parse as a double,
     * because a non-numeric amount makes parseDouble throw NumberFormatException out of this
     * method.
     */
    private void showTaxConfirmation(final String gatewayType, String taxType, String amount) {
        Double tax = Double.parseDouble(amount);
        AppLogger.info("Tax amount in double: " + amount);
        // With zero tax, the purchase starts at once with the package's own value and no dialog.
        // Any gateway type other than "pro" (ignoring case) is treated as express.
        if (tax == 0) {
            if (gatewayType.equalsIgnoreCase("pro")) {
                AppLogger.info("Starting purchase with " + " Pro");
                startPurchase("pro");
            } else {
                AppLogger.info("Starting purchase with " + " Express");
                startPurchase("express");
            }
            return;
        } else {
            double total;
            // The selected package's value must be a plain number here, since Double.valueOf does
            // not strip currency symbols the way the regex elsewhere in this class does.
            Double packageValue = Double.valueOf(adapter.selectedPackage.getTotalPackageValue());
            // tax type "1" is a percentage of the package value, otherwise a fixed amount
            if (taxType.equalsIgnoreCase("1")) {
                // For example, a value of 10 with a percentage tax of 5 gives 10 + 50 / 100 =
                // 10.5, while a fixed tax of 5 gives 15.
                total = packageValue + ((tax * packageValue) / 100);
            } else {
                total = packageValue + tax;
            }
            AppLogger.info("Amount needs to be paid after adding tax: " + total);
            final ConfirmationDialog confirmationDialog = new ConfirmationDialog(getActivity());
            confirmationDialog.setTitle("Would you like to continue purchase?");
            // The pattern keeps at most two decimal places and drops trailing zeros. For example,
            // 10.5 prints as "10.5", 15.0 as "15", and 10.456 rounds to "10.46" using
            // DecimalFormat's default half-even rounding.
            DecimalFormat df = new DecimalFormat("##.##");
            String formatted = df.format(total);
            confirmationDialog.setMessage("It will cost US $ " + formatted + " including tax.");
            // Writing the taxed total back onto the selected package makes startPurchase, the
            // confirmation screen and onPaymentResult use the total including tax. This happens
            // before the user answers, so it happens even if the dialog is declined.
            adapter.selectedPackage.setTotalPackageValue(formatted);
            confirmationDialog.setPositiveButtonText(getActivity().getString(R.string.yes_button));
            confirmationDialog.setNegativeButtonText(getActivity().getString(R.string.no_button));
            // Only the positive button starts the purchase. Declining or cancelling just closes
            // the dialog.
            confirmationDialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gatewayType.equalsIgnoreCase("pro")) {
                        AppLogger.info("Starting purchase with " + " Pro");
                        startPurchase("pro");
                    } else {
                        AppLogger.info("Starting purchase with " + " Express");
                        startPurchase("express");
                    }
                    confirmationDialog.dismiss();
                }
            });
            confirmationDialog.setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmationDialog.dismiss();
                }
            });
            confirmationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    confirmationDialog.dismiss();
                }
            });
            confirmationDialog.show();
        }
    }

    /**
     * Sends the selected package's value and a gateway id for the chosen flavor. The reply for
     * this request is handled in onResult, and status 231 there opens the purchase confirmation.
     */
    private void startPurchase(String flavor) {
        String packageValue = adapter.selectedPackage.getTotalPackageValue().replaceAll("[^0-9?!\\.]", "");
        String gatewayId = "1";
        if (flavor.equalsIgnoreCase("pro")) {
            // "pro" (ignoring case) maps to gateway id "17"; every other flavor keeps "1".
            gatewayId = "17";
        } else {
            gatewayId = "1";
        }
        // The flavor is stored as the package's description, and onResult case 231 later reads it
        // back as the payment type for PurchaseConfirmationActivity.
        adapter.selectedPackage.setDescription(flavor);
        loadingOverlay.show();
        currentRequest = new PackageSubscriber(getActivity(), handler, accountId, sessionToken, servicePackages, this, null);
        currentRequest.startTaskCode19(packageValue, gatewayId);
    }

    /**
     * Handles the result of PurchaseConfirmationActivity, which openPurchaseConfirmation starts
     * with request code 1. Other request codes are ignored.
     */
    public final void onPaymentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The PayPal SDK puts the PaymentConfirmation in the result intent under this key.
                // If it is missing, nothing further happens.
                PaymentConfirmation confirm =
                        data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                if (confirm != null) {
                    try {

                        AppLogger.debug(confirm.toJSONObject().toString(4));
                        AppLogger.debug(confirm.getPayment().toJSONObject()
                                .toString(4));
                        JSONObject payResponse = confirm.toJSONObject();
                        // The "id" inside the confirmation's "response" object is used as the
                        // transaction id for the purchase request below.
                        AppLogger.info(payResponse.getJSONObject("response").getString("id"));


                        String description;
                        if (paymentMode == 0) {
                            description = "paypal";
                        } else {
                            description = "paypalExpress";
                        }

                        // Packages in group "-1111" are global calling credits and go through a
                        // recharge. Every other group goes through a package subscription.
                        if (adapter.selectedPackage.getGroupId().equalsIgnoreCase("-1111")) {
                            AppLogger.info("Starting Procedure for Global calling Credits Recharge Account" + " with" + description);
                            requestGlobalCallingCredits(payResponse.getJSONObject("response").getString("id"), adapter.selectedPackage.getTotalPackageValue().replaceAll("[^0-9?!\\.]", ""), adapter.selectedPackage.getPackageName(), description);
                        } else {
                            AppLogger.info("Starting Procedure for Packages Recharge Account" + " PackageID: " + adapter.selectedPackage.getPackageId()
                                    + "PackageValue: " + adapter.selectedPackage.getTotalPackageValue()
                                    + " filtered:: " + adapter.selectedPackage.getTotalPackageValue().replaceAll("[^0-9?!\\.]", "") + " Type: " + description);
                            // The third argument is the full total package value, without the
                            // regex filtering used in the credits branch.
                            requestSubscription(adapter.selectedPackage.getPackageId(), payResponse.getJSONObject("response").getString("id"), adapter.selectedPackage.getTotalPackageValue()
                                    , adapter.selectedPackage.getPackageName(), description, adapter.selectedPackage.getGroupName(), adapter.selectedPackage.getPackageType());
                        }

                    } catch (JSONException e) {
                        AppLogger.logError(e, "an extremely unlikely failure occurred: ");
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                AppLogger.debug("The user canceled.");
                Toast.makeText(getActivity(), "Payment procedure canceled", Toast.LENGTH_SHORT).show();
                // The purchase button is hidden again 50 ms after a cancel.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().findViewById(R.id.buttonPurchaseSend).setVisibility(View.GONE);
                    }
                }, 50);
            } else if (resultCode == 2) {
                AppLogger.debug(
                        "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            } else if (resultCode == 10) {
                ((MyProfileActivity) getActivity()).reloadPurchasedAndRecharge();
                // For result code 10, the host activity reloads its purchase lists, and
                // IntentUtil.sendRegistration is called with the activity.
                IntentUtil.sendRegistration(getActivity());

            }

        }
    }

    /**
     * Status codes here come from SingtelClient and are separate from the codes used in onResult.
     */
    @Override
    public final void onStatus(final int status) {
        // Unlike onResult, this callback does not switch threads first. Only the overlay hide and
        // the error dialogs are posted to the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingOverlay.hide();
            }
        }, 50);
        switch (status) {
            case 4:
                AppLogger.info("Socket Timed Out");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorMessage("Could not send request due to network issue. Please check you have active data connection");
                    }
                });
                break;
            case 5:
                AppLogger.info("Second Request Failed");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorMessage("Could not process response due to invalid response or network issue.");
                    }
                });
                break;
            // On a successful OTP send, the Singtel subscription screen opens. Its result arrives
            // in onActivityResult with request code 24.
            case 21:
                AppLogger.info("OTP Request send successfully");
                openSingtelSubscription();
                break;
            case 31:
                AppLogger.info("OTP Request sending Failed");
                break;
            case 41:
                AppLogger.info("Not A Singtel Package");
                // For a non-Singtel package, the flow continues with the gateway lookup, using the
                // selected package's value stripped to digits and dots.
                requestGatewayType(adapter.selectedPackage.getTotalPackageValue().replaceAll("[^0-9?!\\.]", ""), adapter.selectedPackage.getPackageId());
                break;
        }
    }


    /**
     * Passes the selected package's display details to SingtelPackageSubscriptionActivity.
     */
    private void openSingtelSubscription() {
        Intent intent = new Intent(getActivity(), SingtelPackageSubscriptionActivity.class);
        intent.putExtra("package_name", adapter.selectedPackage.getPackageName());
        intent.putExtra("package_id", adapter.selectedPackage.getPackageId());
        if (TextUtils.isEmpty(adapter.selectedPackage.getCurrencySymbol())) {
            intent.putExtra("package_value", adapter.selectedPackage.getTotalPackageValue());
        } else {
            intent.putExtra("package_value", adapter.selectedPackage.getCurrencySymbol() + adapter.selectedPackage.getTotalPackageValue());
        }

        intent.putExtra("package_value", adapter.selectedPackage.getTotalPackageValue());
        intent.putExtra("thumbnail", adapter.selectedPackage.getThumbnail());
        intent.putExtra("package_period", adapter.selectedPackage.getValidityPeriod());
        intent.putExtra("package_subtitle", adapter.selectedPackage.getSubtitle());
        intent.putExtra("group_name", adapter.selectedPackage.getGroupName());

        // Request code 24 routes the result back through onActivityResult, which then reloads the
        // purchase lists.
        startActivityForResult(intent, 24);
    }

    /**
     * Passes the selected package to PurchaseConfirmationActivity. "package_value" includes the
     * currency symbol when one is set, while "amount" carries the filtered numeric value.
     */
    private void openPurchaseConfirmation(String packageValue, String description) {
        Intent intent = new Intent(getActivity(), PurchaseConfirmationActivity.class);
        intent.putExtra("package_name", adapter.selectedPackage.getPackageName());
        intent.putExtra("package_id", adapter.selectedPackage.getPackageId());
        if (TextUtils.isEmpty(adapter.selectedPackage.getCurrencySymbol())) {
            intent.putExtra("package_value", adapter.selectedPackage.getTotalPackageValue());
        } else {
            intent.putExtra("package_value", adapter.selectedPackage.getCurrencySymbol() + adapter.selectedPackage.getTotalPackageValue());
        }

        // Along with the display fields, the group id and package type are sent, since
        // onPaymentResult needs the same package data to choose between recharge and subscription.
        intent.putExtra("PackageValueInClientCurrency", adapter.selectedPackage.getClientValue());
        intent.putExtra("thumbnail", adapter.selectedPackage.getThumbnail());
        intent.putExtra("package_period", adapter.selectedPackage.getValidityPeriod());
        intent.putExtra("package_subtitle", adapter.selectedPackage.getSubtitle());
        intent.putExtra("group_name", adapter.selectedPackage.getGroupName());
        intent.putExtra("group_id", adapter.selectedPackage.getGroupId());
        intent.putExtra("package_type", adapter.selectedPackage.getPackageType());
        intent.putExtra("amount", packageValue);
        intent.putExtra("payment_type", description);

        AppLogger.info(adapter.selectedPackage.getPackageName() + " " + adapter.selectedPackage.getPackageId() +
                adapter.selectedPackage.getTotalPackageValue() + " " + adapter.selectedPackage.getSubtitle() + " " + adapter.selectedPackage.getValidityPeriod());
        // Request code 1 routes the result through onActivityResult to onPaymentResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 24 comes from the Singtel screen and request code 1 from the purchase
     * confirmation. Any other code is only logged and passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.info("Request Code: " + requestCode + " Result Code: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 24) {
            AppLogger.info("Response From Singtel PackageSubscriptionActivity");
            ((MyProfileActivity) getActivity()).reloadPurchasedAndRecharge();
        }
        if (requestCode == 1) {
            onPaymentResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows nothing when the fragment has no activity, for example after it has been detached.
     */
    private void showErrorDialog(String error, String message) {
        if (getActivity() != null) {
            DialogProvider.DialogBuilder builder = DialogProvider.createBuilder(getActivity());
            builder.setTitle(error);
            builder.setMessage(message);
            builder.setType(DialogProvider.DialogType.ERROR);
            builder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the dialog held in the shared field at click time, which is the
                    // latest dialog built by either error helper.
                    dialog.dismiss();
                }
            });
            dialog = builder.build();
            if (dialog != null) {
                dialog.show();
            }
        }
    }
}
