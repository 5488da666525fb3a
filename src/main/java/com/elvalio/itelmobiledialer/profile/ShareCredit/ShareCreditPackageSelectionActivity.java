/*
 * Shows the packages that can be shared to the phone number passed in the launching intent,
 * grouped under headers in a RecyclerView. onCreate sets up the toolbar and list, then
 * requestPackages starts a PackageSubscriber that is given the static packages list and this
 * activity as its ResponseCallback. The subscriber reports through onResult or onError with an
 * integer task code. onResult moves itself onto the main thread, schedules the loading dialog's
 * dismissal and then picks an action per code: grouping the fetched packages into the adapter,
 * adding groups or credit-share entries, or showing toasts, dialogs or log lines.
 */
package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.AppLogger;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.customview.CustomProgressbarAirtel;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.LoadingDialog;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.subscription.CreditShare;
import com.elvalio.itelmobiledialer.profile.subscription.PackageGroup;
import com.elvalio.itelmobiledialer.profile.subscription.PackageSubscriber;
import com.elvalio.itelmobiledialer.profile.subscription.ResponseCallback;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareCreditPackageSelectionActivity extends AppCompatActivity implements ResponseCallback {

    /**
     * Static, so every instance of this screen shares it. It is handed to PackageSubscriber in
     * requestPackages and read back on task code 21.
     */
    static ArrayList<ServicePackage> packages = new ArrayList<>();
    /**
     * Static and shared. It is only read here, on task code 61, where each entry is copied into a
     * new PackageGroup for the adapter.
     */
    static ArrayList<PackageGroup> packageGroups = new ArrayList<>();
    /**
     * Static and shared; passed whole to adapter.addPackages on task code 251.
     */
    static ArrayList<CreditShare> packageInfos = new ArrayList<>();

    RecyclerView packagesView;
    PackageMenuAdapter adapter;
    CustomProgressbarAirtel progressBar;
    LinearLayoutManager layoutManager;
    /**
     * Taken from the "number" extra. When it is null or empty, requestPackages returns before any
     * request is made.
     */
    String phoneNumber;
    Toolbar toolbar;
    private SharedPreferences preferences;
    private PackageSubscriber subscriber;
    /**
     * Bound to the main looper, so what it posts runs on the UI thread. It is also given to
     * PackageSubscriber, and it posts the toasts for codes 31 and 51.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String userId;
    private String authToken;
    /**
     * Created in requestPackages only while null. The delayed dismissal in onResult and onError
     * sets it back to null, so later callbacks skip it.
     */
    Dialog loadingDialog;
    /**
     * Holds the most recently built error or timeout dialog, and both dialogs' buttons dismiss
     * whatever this field holds when clicked.
     */
    Dialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_credit_package_selection);
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        userId = UserSession.getUserId();
        authToken = UserSession.getAuthToken();
        initToolbar();
        // The launching intent must carry extras for the next line to run; a missing "number"
        // entry leaves phoneNumber null.
        final Bundle extras = getIntent().getExtras();
        phoneNumber = extras.getString("number");
        packagesView = findViewById(R.id.recycler_view_purchased_packages);
        layoutManager = new LinearLayoutManager(this);
        progressBar = findViewById(R.id.progressBar);
        packagesView.setLayoutManager(layoutManager);
        packagesView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        adapter = new PackageMenuAdapter(this, this);
        packagesView.setAdapter(adapter);
        adapter.refresh();
        adapter.refresh();
        ActivityTracker.track();
        // The request starts last, after the adapter is attached, so the callbacks always find an
        // adapter to fill.
        requestPackages();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(2131231522);
            getSupportActionBar().setTitle(R.string.select_package);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow acts like the back button rather than navigating to a parent
        // screen.
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter is refreshed before scrolling so the layout manager scrolls within the updated
     * set of items.
     */
    public final void scrollToPosition(int pos) {
        adapter.refresh();
        layoutManager.scrollToPosition(pos);
    }

    private void requestPackages() {
        // The loading dialog is created before the number check, so it exists even when no request
        // is started.
        if (loadingDialog == null)
            loadingDialog = LoadingDialog.create(this);
        if (phoneNumber == null || phoneNumber.length() == 0)
            return;
        // Passing this activity as the callback routes every result to onResult or onError.
        subscriber = new PackageSubscriber(this, handler, userId, authToken, packages, this, phoneNumber, (byte) 0);
        subscriber.startRequestAvailablePackagesForShare();
    }

    /**
     * Each source group is copied into a new PackageGroup with its last argument false and
     * appended to the adapter. A single refresh then runs 50 ms later on the main looper.
     */
    private void addPackagesToAdapter() {
        for (int i = 0; i < packageGroups.size(); i++) {
            adapter.addGroup(new PackageGroup(packageGroups.get(i).getGroupId(), packageGroups.get(i).getGroupName(), packageGroups.get(i).getThumbnail(), packageGroups.get(i).getSubtitle(), false));
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                adapter.refresh();
            }

        }, 50L);
    }

    @Override
    public final void onResult(final int taskCode) {
        // Results arrive on the request's thread; they are handled on the main thread, which the
        // lists shown by the adapter belong to, while the screen is still there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isDestroyed()) {
                    onResult(taskCode);
                }
            });
            return;
        }


        // Posted for every task code, including those that only log or fall to default, so any
        // result closes the loading dialog.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

        }, 50L);

        switch (taskCode) {
            case 3:
                AppLogger.error("Validation Failure");
                return;
            case 4:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        showTimeoutDialog();
                    }

                });
                return;
            case 6:
                AppLogger.error("Second Parse Receive Failure");
                return;
            case 21:
                int groupSize = 0;
                // Maps each group id to the adapter position of its group
                HashMap<String, Integer> groupMap = new HashMap();
                // Seeding "-1111" at position 0 means packages with that group id join the
                // adapter's existing group 0 without a new header, so that group must already
                // exist. Example: if the adapter holds one group and the ids arrive as "-1111",
                // "A", "A", "B", the first goes to group 0. "A" creates group 1, the second "A"
                // finds 1 in the map, and "B" creates group 2.
                groupMap.put("-1111", groupSize);
                if (packages.size() != 0) {
                    for (int i = 0; i < packages.size(); i++) {
                        // Known group: the package's fields are copied into a new ServicePackage
                        // added to that group, so the adapter holds its own object rather than the
                        // shared list's entry.
                        if (groupMap.containsKey(packages.get(i).getGroupId())) {
                            int index = groupMap.get(packages.get(i).getGroupId());
                            ServicePackage servicePackage = new ServicePackage();
                            servicePackage.setPackageId(packages.get(i).getPackageId());
                            servicePackage.setPackageName(packages.get(i).getPackageName());
                            servicePackage.setTotalPackageValue(packages.get(i).getTotalPackageValue());
                            servicePackage.setAutoRenew(packages.get(i).getAutoRenew());
                            servicePackage.setActivationDate(packages.get(i).getActivationDate());
                            servicePackage.setDeActivationDate(packages.get(i).getDeActivationDate());
                            servicePackage.setValidityPeriod(packages.get(i).getValidityPeriod());
                            servicePackage.setThumbnail(packages.get(i).getThumbnail());
                            servicePackage.setGroupId(packages.get(i).getGroupId());
                            servicePackage.setSubtitle(packages.get(i).getSubtitle());
                            servicePackage.setGroupName(packages.get(i).getGroupName());
                            servicePackage.setCurrencySymbol(packages.get(i).getCurrencySymbol());
                            servicePackage.setPackageType(packages.get(i).getPackageType());
                            servicePackage.setClientValue(packages.get(i).getClientValue());
                            adapter.getGroup(index).addPackage(servicePackage);
                        } else {
                            // Unseen group: a header with its last argument true is appended. Its
                            // position is getGroupCount() - 1, read right after the append, and it
                            // is recorded before the package is added to it.
                            adapter.addGroup(new PackageGroup(packages.get(i).getGroupId(), packages.get(i).getGroupName(), packages.get(i).getThumbnail(), packages.get(i).getSubtitle(), true));
                            groupMap.put(packages.get(i).getGroupId(), adapter.getGroupCount() - 1);
                            ServicePackage servicePackage = new ServicePackage();
                            servicePackage.setPackageId(packages.get(i).getPackageId());
                            servicePackage.setPackageName(packages.get(i).getPackageName());
                            servicePackage.setTotalPackageValue(packages.get(i).getTotalPackageValue());
                            servicePackage.setAutoRenew(packages.get(i).getAutoRenew());
                            servicePackage.setActivationDate(packages.get(i).getActivationDate());
                            servicePackage.setDeActivationDate(packages.get(i).getDeActivationDate());
                            servicePackage.setValidityPeriod(packages.get(i).getValidityPeriod());
                            servicePackage.setThumbnail(packages.get(i).getThumbnail());
                            servicePackage.setGroupId(packages.get(i).getGroupId());
                            servicePackage.setSubtitle(packages.get(i).getSubtitle());
                            servicePackage.setGroupName(packages.get(i).getGroupName());
                            servicePackage.setCurrencySymbol(packages.get(i).getCurrencySymbol());
                            servicePackage.setPackageType(packages.get(i).getPackageType());
                            servicePackage.setClientValue(packages.get(i).getClientValue());
                            adapter.getGroup(adapter.getGroupCount() - 1).addPackage(servicePackage);
                        }
                    }
                    // One refresh runs after the whole loop. With an empty list the case returns
                    // without a refresh.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            adapter.refresh();
                        }

                    }, 50L);
                    return;
                }
                return;
            case 31:
                // The toast and the follow-up request run on the main looper through handler. They
                // use the subscriber that requestPackages created.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(ShareCreditPackageSelectionActivity.this, R.string.package_subscription_successful, Toast.LENGTH_LONG).show();

                        // The subscribed packages are requested only after the success toast has been posted.
                        subscriber.startRequestSubscribedPackages();
                    }

                });
                return;
            case 33:
                AppLogger.error("Subscription Failure");
                return;
            // Same sequence as code 31 with a different message: toast, then a request for
            // subscribed packages.
            case 51:
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(ShareCreditPackageSelectionActivity.this, R.string.auto_renew_status_changed_successfully, Toast.LENGTH_LONG).show();

                        subscriber.startRequestSubscribedPackages();
                    }

                });
                return;
            case 61:
                // Code 61 adds groups only when packageGroups is non-empty. The size is logged
                // either way.
                AppLogger.debug("Group Size: " + packageGroups.size());
                if (packageGroups.size() > 0) {
                    addPackagesToAdapter();
                    return;
                }
                return;
            case 251:
                // The credit-share list is handed to the adapter from a posted runnable, after any
                // runnables already queued on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        adapter.addPackages(packageInfos);
                    }
                });
                return;
            case 261:
                // Shows an error dialog and calls enable on the adapter's first group, which must
                // exist at that point.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        showErrorDialog("Error", "Failed to retrieve global calling credits amounts");
                        adapter.packageGroups.get(0).enable();
                    }
                });
                return;
            default:
                return;
        }
    }

    /**
     * The dialog is non-cancelable, so its button, which dismisses errorDialog, is the only way to
     * close it.
     */
    private void showTimeoutDialog() {
        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder(this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage("Retrieving available packages list failed. Request timed out.");
        dialogBuilder.setType(DialogProvider.DialogType.ERROR);
        dialogBuilder.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (errorDialog != null)
                    errorDialog.dismiss();
            }
        });

        errorDialog = dialogBuilder.build();
        if (errorDialog != null)
            errorDialog.show();
    }

    @Override

    public final void onError(int taskCode, final String errCause) {

        AppLogger appLogger = null;
        appLogger.debug("called");

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

        }, 50L);
        // Shared title for both error dialogs below; errCause is appended to the message in
        // parentheses.
        final String generalFailureTitle = "Retrieving available packages failed";
        if (taskCode == 3) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    showErrorDialog(generalFailureTitle, "Please contact support(" + errCause + ")");
                }

            });
        }
        // For code 6 the "137" comparison ignores case, and errCause must be non-null for it to
        // run.
        if (taskCode == 6) {
            // Cause "137" sets result code 9 on the launching intent and finishes. No error
            // dialog is posted in that case.
            if (errCause.equalsIgnoreCase("137")) {
                setResult(9, getIntent());
                finish();
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    showErrorDialog(generalFailureTitle, "Please contact support(" + errCause + ")");
                }

            });
        }
    }

    /**
     * Unlike the timeout dialog, cancelable is left at the builder's default. The button dismisses
     * the dialog held in errorDialog when clicked.
     */
    private void showErrorDialog(String title, String message) {
        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder(ShareCreditPackageSelectionActivity.this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setType(DialogProvider.DialogType.ERROR);
        dialogBuilder.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                errorDialog.dismiss();
            }
        });
        // Each call replaces errorDialog, so an earlier dialog still showing is no longer
        // reachable through the field.
        errorDialog = dialogBuilder.build();
        if (errorDialog != null)
            errorDialog.show();
    }
}
