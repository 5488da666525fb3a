/*
 * Shows the user's subscribed packages, phone number and an online/offline toggle. When the view
 * is created, the static packages list is filled from the local database, and then reload asks
 * PackageSubscriber for the server's list. The request writes into receivedPackages and reports
 * through onResult or onError. On success the list is copied into packages, stored in the database
 * in place of the old rows, and the content or empty container is shown. Broadcasts on the dialer
 * GUI action carry both incoming balance updates, which trigger reload, and the outgoing presence
 * changes.
 */
package com.elvalio.itelmobiledialer.profile.account;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.LoadingOverlay;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.profile.subscription.PackageSubscriber;
import com.elvalio.itelmobiledialer.profile.subscription.ResponseCallback;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.util.ArrayList;

public class PurchasedPackagesFragment extends Fragment implements ResponseCallback {

    private SharedPreferences prefs;

    TextView statusView;
    TextView phoneNumberView;

    ImageButton statusToggle;

    LoadingOverlay loadingOverlay;
    /**
     * Read from the host activity and passed to every PackageSubscriber request.
     */
    private String msisdn;
    private String sessionToken;
    private PackageSubscriber loader;
    /**
     * Created in onCreateView and given to each PackageSubscriber.
     */
    private Handler handler;
    /**
     * Static, so every instance of this fragment shares it. The adapter shows this same object, so
     * clearing or adding to it and then notifying updates the list on screen.
     */
    static ArrayList<ServicePackage> packages = new ArrayList();
    // The server's list, filled on the request's thread and copied into packages on the main thread.
    private final ArrayList<ServicePackage> receivedPackages = new ArrayList<>();
    RecyclerView purchasedList;
    PackageAdapter adapter;
    Dialog errorDialog;
    RelativeLayout contentContainer;
    RelativeLayout emptyContainer;
    private Button buyButton;
    View rootView;
    /**
     * Reacts only to broadcasts carrying the UPDATE_BALANCE_PACKAGE extra. Broadcasts on the same
     * action without it, such as this fragment's own "changestatus" ones, do nothing here.
     */
    private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("UPDATE_BALANCE_PACKAGE")) {
                PurchasedPackagesFragment.this.reload();
            }
        }
    };

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_account, container, false);

        handler = new Handler();

        prefs = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // The host activity must be a MyProfileActivity, or this cast throws.
        msisdn = ((MyProfileActivity)getActivity()).userName;
        sessionToken = ((MyProfileActivity)getActivity()).userPassword;

        phoneNumberView = rootView.findViewById(R.id.tvMyPhoneNumber);
        statusView = rootView.findViewById(R.id.tvOnlineOfflineStatus);
        statusToggle = rootView.findViewById(R.id.ibOnlineOfflineStatus);

        contentContainer = rootView.findViewById(R.id.rl_container_my_account);
        emptyContainer = rootView.findViewById(R.id.rl_container_my_account_empty);

        buyButton = (Button)rootView.findViewById(R.id.buttonBuy);

        ActivityTracker.track();

        // Buying is done by selecting the host activity's second tab.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyProfileActivity) getActivity()).tabLayout.getTabAt(1).select();
            }
        });

        purchasedList = rootView.findViewById(R.id.recycler_view_purchased_packages);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        purchasedList.setLayoutManager(layoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        purchasedList.setItemAnimator(itemAnimator);
        // The adapter must exist before loadPackages, which notifies it.
        adapter = new PackageAdapter(getActivity(), packages);
        this.loadingOverlay = new LoadingOverlay(rootView);
        purchasedList.setAdapter(adapter);

        // The cached database list is shown first, and reload then asks the server for a fresh
        // one.
        loadPackages();

        setupPresenceToggle();

        reload();

        // Registered here and unregistered in onDestroyView, so it lives as long as the view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(balanceReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        getActivity().findViewById(R.id.buttonPurchaseSend).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroyView() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(balanceReceiver );
        super.onDestroyView();
    }

    private void loadPackages() {

        // The list is cleared first so the cached rows replace the current ones instead of being
        // added to them.
        packages.clear();

        ArrayList<ServicePackage> lstPackages;
        lstPackages = new ArrayList();
        lstPackages = DialerDatabase.getInstance(getActivity()).getSubscribedPackages();

        for (int i = 0; i < lstPackages.size(); i++) {
            packages.add(lstPackages.get(i));
        }

        adapter.notifyDataSetChanged();
    }

    private void setupPresenceToggle() {

        String onlinePhone = NumberFormatter.formatForDisplay(UserSession.getUserName());
        phoneNumberView.setText(onlinePhone);

        // Any stored value other than "offline", including the default, counts as online.
        String statusText = prefs.getString("presence_status", "available");

        if (statusText.equals("offline")) {
            statusToggle.setSelected(false);
            statusView.setText(getString(R.string.offline));
        } else {
            statusToggle.setSelected(true);
            statusView.setText(getString(R.string.online));
        }

        statusToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (statusToggle.isSelected()) {
                    statusToggle.setSelected(false);
                    statusView.setText(getString(R.string.offline));

                    // commit writes synchronously, so the new status is stored before the
                    // broadcast below goes out.
                    prefs.edit().putString("presence_status", "offline").putString("presence_note", "offline").commit();

                    // Only the presence of the "changestatus" extra matters; its value is empty.
                    sendAction("changestatus", "");

                } else {
                    statusToggle.setSelected(true);
                    statusView.setText(getString(R.string.online));

                    prefs.edit().putString("presence_status", "available").putString("presence_note", "available").commit();

                    sendAction("changestatus", "");
                }
            }
        });
    }

    /**
     * The action string becomes the extra's key and param its value, on the same action that
     * balanceReceiver listens to.
     */
    private void sendAction(String action, String param) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(action, param);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * With the loading flag set and the adapter notified, an empty list's placeholder reads
     * "Loading Data..." until onResult clears the flag. Each call makes a new PackageSubscriber
     * that fills receivedPackages and reports back to this fragment.
     */
    public final void reload() {

        adapter.setLoading(true);
        adapter.notifyDataSetChanged();

        loader = new PackageSubscriber(getActivity(), handler, this.msisdn, this.sessionToken, receivedPackages, this);
        loader.startRequestSubscribedPackages();
        loadingOverlay.show();
    }

    @Override
    public final void onResult(int packageCode) {
        // Results arrive on the request's thread; they are handled on the main thread, which the
        // lists shown by the adapter belong to, while the screen is still there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isAdded()) {
                    onResult(packageCode);
                }
            });
            return;
        }


        // The overlay is hidden 50 ms later whatever the code is.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                PurchasedPackagesFragment.this.loadingOverlay.hide();
            }
        }, 50L);


        // Codes 3, 6 and 33 are only logged, and unknown codes are ignored.
        switch (packageCode) {
            case 3:
                app.logging.AppLogger.error("Validation Failure");
                break;

            case 4:
                // first response could not be received
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showRetrieveError();
                    }
                });
                break;

            case 6:
                app.logging.AppLogger.error("Second Parse Receive Failure");
                break;

            case 33:
                app.logging.AppLogger.error("Subscription Failure");
                break;

            case 41:
                // packages received from the server
                packages.clear();
                // The copy happens on the main thread, so the adapter's list changes only there.
                packages.addAll(receivedPackages);

                app.logging.AppLogger.debug("Package Size: " + packages.size());
                for (int i = 0; i < packages.size(); i++) {
                    app.logging.AppLogger.debug(packages.get(i).getGroupId() + " " + packages.get(i).getActivationDate() + " " + packages.get(i).getAutoRenew() + " " + packages.get(i).getDeActivationDate() + " " + packages.get(i).getPackageMins() + " " + packages.get(i).getPackageId() + " " + packages.get(i).getPackageName() + " " + packages.get(i).getTotalPackageValue() + " " + packages.get(i).getSubtitle() + " " + packages.get(i).getValidity() + " " + packages.get(i).getThumbnail() + " ");
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, 50L);

                // The database rows are replaced with the list just received, and other components
                // are told that the data changed.
                saveToDatabase(packages);
                IntentUtil.sendDataChanged(getActivity());

                // The container is chosen after 50 ms. showContent and showEmptyState each wait
                // another 50 ms, so the visibility switches about 100 ms after this point.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (packages.size() > 0) {
                            showContent();
                        } else {
                            showEmptyState();
                        }
                    }
                }, 50L);

                break;
            default:
                break;
        }

        // The loading flag is cleared for every code, so an empty list's placeholder then reads
        // "No item Found".
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setLoading(false);
                adapter.notifyDataSetChanged();
            }
        }, 50L);

    }

    /**
     * The dialog cannot be cancelled, so only its button closes it. errorDialog is shared with
     * showErrorDialog, and the dialog built last replaces the reference.
     */
    private void showRetrieveError() {
        DialogProvider.DialogBuilder builder = DialogProvider.createBuilder(getActivity());

        builder.setCancelable(false);
        builder.setMessage("Retrieving subscribed packages list failed. Please check your internet connection");
        builder.setType(DialogProvider.DialogType.ERROR);
        builder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (errorDialog != null) {
                    errorDialog.dismiss();
                }
            }
        });
        errorDialog = builder.build();

        if (errorDialog != null) {
            errorDialog.show();
        }
    }


    /**
     * Deleting first makes the stored rows match the given list exactly, with no leftovers from an
     * earlier save.
     */
    private void saveToDatabase(ArrayList<ServicePackage> packages) {
        DialerDatabase.getInstance(getActivity()).deleteSubscribedPackages();
        DialerDatabase.getInstance(getActivity()).saveSubscribedPackages(packages);
    }

    private void showEmptyState() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                contentContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.VISIBLE);
            }
        }, 50L);
    }

    private void showContent() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                emptyContainer.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
            }
        }, 50L);

    }

    /**
     * The overlay is hidden and the dialog shown through posts to the main thread. Only code 33
     * shows a dialog, with the server's message in the text.
     */
    @Override
    public final void onError(int errorCode, String errorMsg) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                PurchasedPackagesFragment.this.loadingOverlay.hide();
            }
        }, 50L);
        switch (errorCode) {
            case 33:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("Retrieving purchased packages failed", "Please contact support(" + errorMsg + ")");
                    }
                });
                break;
            default:
                break;
        }
    }

    private void showErrorDialog(String header, String msg) {

        // Once the fragment is detached, no dialog is built.
        if (getActivity() == null) {
            return;
        }

        DialogProvider.DialogBuilder builder = DialogProvider.createBuilder(getActivity());
        builder.setTitle(header);
        builder.setMessage(msg);
        builder.setType(DialogProvider.DialogType.ERROR);
        builder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
            }
        });
        errorDialog = builder.build();

        if (errorDialog != null) {
            errorDialog.show();
        }
    }
}
