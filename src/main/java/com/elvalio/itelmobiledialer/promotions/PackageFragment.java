/*
 * Shows the user's current bundle in a fixed card and the purchasable bundles in a RecyclerView,
 * and drives subscribe and auto-renew requests. onCreateView builds two PackageSubscriber objects
 * over the static lists and starts their requests. Their outcomes come back through onResult and
 * onError, which post UI work to a main-looper handler. Code 21 fills the adapter from
 * availablePackages, and code 41 redraws the card from subscribedPackages. Buying checks
 * SIPProvider.balance against the package price, then asks for confirmation (and for override if a
 * bundle is active) before startSubscribePackage. The details screen, launched with request code
 * 200, returns its choice through onActivityResult.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.logging.AppLogger;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialogues.BundlePackageDetailsDialogue;
import com.elvalio.itelmobiledialer.profile.subscription.PackageSubscriber;
import com.elvalio.itelmobiledialer.profile.subscription.ResponseCallback;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.ArrayList;

/**
 * Acts as the ResponseCallback for both PackageSubscriber objects, so a single onResult handles
 * codes from either one.
 */
public class PackageFragment extends Fragment implements ResponseCallback {
    /**
     * Static, so the lists outlive view recreation and are shared by every instance; each one is
     * handed to its own PackageSubscriber in onCreateView and read back after callbacks.
     */
    static ArrayList<ServicePackage> subscribedPackages = new ArrayList<>();
    static ArrayList<ServicePackage> availablePackages = new ArrayList<>();
    /**
     * Cached by getInstance so the same fragment object is returned on every call after the first.
     */
    private static PackageFragment instance = null;
    private View rootView;
    private SharedPreferences preferences;
    private RecyclerView packageList;
    private RecyclerView.LayoutManager layoutManager;
    private PackageAdapter adapter;
    private PackageSubscriber subscribedPackageManager;
    private PackageSubscriber availablePackageManager;
    private Handler handler;
    private String accountId;
    private String accountToken;

    // current bundle views
    private ServicePackage currentPackage;
    private TextView detailsText;
    private TextView priceText;
    private TextView ratesText;
    private TextView minutesText;
    private RadioButton radioButton;
    private LinearLayout bundleBackground;
    private TextView notSubscribedPlaceholder;
    private TextView availableMinsText;
    private TextView unsubscribeText;
    /**
     * Set true once a subscribed package is shown; it chooses between direct activation and the
     * override confirmation when buying.
     */
    private boolean hasActiveBundle = false;
    /**
     * Holds the current package's parsed auto-renew value, 0 when there is none or it is
     * unparsable; toggleAutoRenew only acts on 1 or 2.
     */
    private int activePackageId = 0;
    /**
     * Kept as a field so the button listeners in showLowBalanceDialog can dismiss the dialog they
     * belong to.
     */
    Dialog confirmationDialog;

    public PackageFragment() {
    }

    public static Fragment getInstance() {
        if(instance == null) {
            instance = new PackageFragment();
        }
        return instance;
    }

    /**
     * Inflates the main layout of the {@code PackageFragment}, attaches required listeners and returns it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view creation rebuilds every view reference, the handler, the adapter and both
        // subscribers; only the static lists carry over from an earlier view.
        rootView = inflater.inflate(R.layout.fragment_package, container, false);
        // Bound to the main looper so runnables posted from callbacks touch views on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        detailsText = rootView.findViewById(R.id.package_details);
        priceText = rootView.findViewById(R.id.package_price);
        ratesText = rootView.findViewById(R.id.package_rates);
        minutesText = rootView.findViewById(R.id.package_minutes);
        radioButton = rootView.findViewById(R.id.package_radio_button);
        notSubscribedPlaceholder = rootView.findViewById(R.id.not_subscribed_place_holder);
        availableMinsText = rootView.findViewById(R.id.available_mins);
        unsubscribeText = rootView.findViewById(R.id.subscribed_package_unsubscribe);
        bundleBackground = rootView.findViewById(R.id.bundle_background);

        // Starts in the not-subscribed state; refreshCurrentPackage swaps the card in once
        // subscribed packages arrive.
        bundleBackground.setVisibility(View.GONE);
        notSubscribedPlaceholder.setVisibility(View.VISIBLE);
        availableMinsText.setVisibility(View.GONE);
        unsubscribeText.setVisibility(View.GONE);


        packageList = (RecyclerView) rootView.findViewById(R.id.available_package_list);
       // handle package lists
        layoutManager = new LinearLayoutManager(getActivity());
        packageList.setLayoutManager(layoutManager);
        // The adapter starts with a null list and so shows no rows until onResult code 21 hands it
        // packages.
        adapter = new PackageAdapter();
        packageList.setAdapter(adapter);
        accountId = UserSession.getAccountId();
        accountToken = UserSession.getAccountToken();

        // The two subscribers share the account credentials and this callback but write to
        // different static lists, so each request's data stays apart.
        subscribedPackageManager = new PackageSubscriber(getActivity(), handler, accountId,
                accountToken, subscribedPackages,this);
        availablePackageManager  = new PackageSubscriber(getActivity(), handler, accountId,
                accountToken, availablePackages,this);

        // Both requests are issued on every view creation, so returning to this screen reloads the
        // current bundle and the catalogue.
        subscribedPackageManager.startRequestSubscribedPackages();
        availablePackageManager.startRequestPackagesJson();

        unsubscribeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               toggleAutoRenew();
            }
        });



        return rootView;
    }

    /**
     *  called when the auto-renew is toggled
     *  if currently enabled then deactivate it on the server
     *  otherwise enable it
     */
    private void toggleAutoRenew() {
        // Unsubscribe
        int value;
        // Swaps the stored state: 2 sends 1 and 1 sends 2 to startUpdateAutoRenew; any other value only
        // shows a toast.
        if(activePackageId == 2) {
            value = 1;
        } else if(activePackageId == 1) {
            value = 2;
        } else {
            // Covers 0, which refreshCurrentPackage stores when no package is active or the
            // auto-renew value is not a number.
            Toast.makeText(getActivity(),R.string.package_does_not_support_changing_auto_renew_status,Toast.LENGTH_LONG).show();
            return;
        }

        // activePackageId is not changed here; it only takes the new value when
        // refreshCurrentPackage reparses the subscribed package.
        subscribedPackageManager.startUpdateAutoRenew(value);
    }

    /**
     * Adapter that renders the available packages and sets their click listeners
     */
    public final class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Refers to whatever list setPackages received, which onResult makes the static
         * availablePackages, not a copy.
         */
        private ArrayList<ServicePackage> packages = null;

        // view type 10: empty list, 30: information footer, otherwise a package item
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            AppLogger.debug("ViewType: " + viewType);
            // Type 10 comes from getItemViewType for a null or empty list; since getItemCount
            // returns 0 for null, it is only inflated for an empty list.
            if(viewType == 10) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_empty_description, parent, false);
                return new EmptyViewHolder(view);
            }
            if(viewType == 30) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_package_information, parent, false);
                return new PackageInfoViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_package, parent, false);
            return new PackageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // Binding errors are logged and leave the row partly filled rather than stopping the
            // list.
            try {

                // The information footer needs no binding, so only the package and empty holders
                // are filled.
                if(viewHolder instanceof PackageViewHolder) {
                    ((PackageViewHolder) viewHolder).bind(position);
                } else if(viewHolder instanceof EmptyViewHolder) {
                    ((EmptyViewHolder) viewHolder).descriptionText.setText(R.string.no_package_data_available);
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }

        @Override
        public int getItemCount() {
            // Null yields no rows, an empty list one empty-state row, and n packages n + 1 rows,
            // the last being the information footer; for example, 3 packages give 4 rows.
            if(packages == null) {
                return 0;
            }
            if(packages.size() == 0) {
                return 1;
            }
            return packages.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {

            if(packages == null || packages.size() == 0)
                return 10;

            // With 3 packages, positions 0 to 2 are type 60 and position 3, one past the last
            // index, is the footer type 30.
            if(position == packages.size())
                return 30;

            return 60;
        }

        public void setPackages(ArrayList<ServicePackage> packages) {
            try {
                this.packages = packages;
                // Rebinds every row, since the new list may differ in size and in where the footer
                // falls.
                notifyDataSetChanged();
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
        /**
         * Class used set and access the package adapter elements
         */

        public final class PackageViewHolder extends RecyclerView.ViewHolder {
            private TextView detailsText;
            private TextView priceText;
            private TextView ratesText;
            private TextView minutesText;
            private RadioButton radioButton;
            private LinearLayout background;

            /**
             * Looks up the row views once per holder; bind reuses them on every rebind.
             */
            public PackageViewHolder(View itemView) {
                super(itemView);
                detailsText = itemView.findViewById(R.id.package_details);
                minutesText = itemView.findViewById(R.id.package_minutes);
                ratesText = itemView.findViewById(R.id.package_rates);
                priceText = itemView.findViewById(R.id.package_price);
                radioButton = itemView.findViewById(R.id.package_radio_button);
                background = itemView.findViewById(R.id.bundle_background);
            }

            public void bind(int position) {
                try {
                    final ServicePackage servicePackage = packages.get(position);
                    // Cycles the row colour every ten positions; for example, position 13 gives
                    // index 3 and the cyan background. The index is also passed to the details
                    // screen as randomColor.
                    final int colorIndex = position % 10;
                    if (colorIndex == 0)
                        background.setBackgroundColor(getResources().getColor(R.color.background_default));
                    else if (colorIndex == 1)
                        background.setBackgroundColor(getResources().getColor(R.color.background_spring_green));
                    else if (colorIndex == 2)
                        background.setBackgroundColor(getResources().getColor(R.color.background_bright_pink));
                    else if (colorIndex == 3)
                        background.setBackgroundColor(getResources().getColor(R.color.background_cyan));
                    else if (colorIndex == 4)
                        background.setBackgroundColor(getResources().getColor(R.color.background_magenta));
                    else if (colorIndex == 5)
                        background.setBackgroundColor(getResources().getColor(R.color.background_orange));
                    else if (colorIndex == 6)
                        background.setBackgroundColor(getResources().getColor(R.color.background_red));
                    else if (colorIndex == 7)
                        background.setBackgroundColor(getResources().getColor(R.color.background_blue));
                    else if (colorIndex == 8)
                        background.setBackgroundColor(getResources().getColor(R.color.background_violet));
                    else if (colorIndex == 9)
                        background.setBackgroundColor(getResources().getColor(R.color.background_yellow));
                    else
                        background.setBackgroundColor(getResources().getColor(R.color.background_azure));

                    // The package name packs up to three colon-separated fields: "Gold:100
                    // mins:0.05" fills the details, minutes and rates views, and missing fields
                    // leave those views untouched.
                    final String[] details = servicePackage.getPackageName().split(":");
                    detailsText.setText(details[0]);
                    if (details.length > 1)
                        minutesText.setText(details[1]);
                    if (details.length > 2)
                        ratesText.setText(details[2]);
                    priceText.setText("$" + servicePackage.getTotalPackageValue());
                    // Package rows are never shown as selected; only the current-bundle card is
                    // checked.
                    radioButton.setChecked(false);

                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Unchecked at once so the tap acts as a button and the row never
                                // stays selected while dialogs are shown.
                                radioButton.setChecked(false);

                                double balance = 0;
                                double packageValue = 0;
                                // A parse failure is logged and leaves the values not yet parsed
                                // at 0 before the comparison.
                                try {
                                    balance = Double.parseDouble(SIPProvider.balance);
                                    packageValue = Double.parseDouble(servicePackage.getTotalPackageValue());
                                } catch (Exception e) {
                                    AppLogger.logException(e);
                                }

                                // An equal balance and price is enough to buy; for example,
                                // balance 5.00 and price 5.00 continue to activation.
                                if(balance >= packageValue) {
                                    if (!hasActiveBundle) {
                                        // Package ids are held as strings, so a non-numeric id
                                        // throws here and is logged by the outer catch.
                                        showActivationDialog(Integer.parseInt(servicePackage.getPackageId()), details[0]);
                                    } else {
                                        confirmOverride(Integer.parseInt(servicePackage.getPackageId()),details[0]);
                                    }
                                } else {
                                    showLowBalanceDialog();
                                }
                            } catch (Exception e) {
                                AppLogger.logException(e);
                            }
                        }
                    });

                    // Tapping the row body, unlike the radio button, opens the details screen
                    // without any balance check.
                    background.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                // The same request code 200 is used by the current-bundle card, so
                                // onActivityResult handles choices from both screens alike.
                                final Intent intent = new Intent(getActivity(), BundlePackageDetailsDialogue.class);
                                intent.putExtra("packageName", details[0]);
                                if (details.length > 1)
                                    intent.putExtra("minutesAvailable", details[1]);
                                intent.putExtra("packagePrice", servicePackage.getTotalPackageValue());
                                if (details.length > 2)
                                    intent.putExtra("ratePerMinute", details[2]);
                                intent.putExtra("expiryDate", servicePackage.getDeActivationDate());
                                // A non-numeric package id throws here, and the tap only logs it.
                                intent.putExtra("packageID", Integer.parseInt(servicePackage.getPackageId()));
                                intent.putExtra("randomColor", colorIndex);
                                // 0 marks an available package; the current-bundle card sends 1
                                // together with its auto-renew status.
                                intent.putExtra("isSubscribed", 0);
                                startActivityForResult(intent, 200);
                            } catch (Exception e) {
                                AppLogger.logException(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        }

        public final class PackageInfoViewHolder extends RecyclerView.ViewHolder {
            public PackageInfoViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Used for the single row shown when the package list is empty.
         */
        public final class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView descriptionText;
            public EmptyViewHolder(View itemView) {
                super(itemView);
                descriptionText = itemView.findViewById(R.id.empty_description);
            }
        }
    }

    /**
     * Shows the current subscribed package.
     */
    private void refreshCurrentPackage() {
        // Posted to the main-looper handler because it changes views; onResult code 41 already
        // posts, so this runs one handler turn later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first subscribed package is shown. currentPackage is only assigned
                    // here, so an empty list leaves any previously shown package in place.
                    if (subscribedPackages != null && subscribedPackages.size() > 0)
                        currentPackage = subscribedPackages.get(0);

                    if (currentPackage != null) {
                        hasActiveBundle = true;

                        try {
                            // A non-numeric or missing auto-renew value falls back to 0, which
                            // toggleAutoRenew rejects with a toast.
                            activePackageId = Integer.parseInt(currentPackage.getAutoRenew());
                        } catch (Exception e) {
                            activePackageId = 0;
                        }

                        // Uses the same colon-separated layout as the list rows; details is
                        // captured by the card's click listener.
                        final String[] details = currentPackage.getPackageName().split(":");
                        notSubscribedPlaceholder.setVisibility(View.GONE);
                        bundleBackground.setVisibility(View.VISIBLE);
                        if (currentPackage.getPackageName() != null) {
                            radioButton.setChecked(true);
                            detailsText.setText(details[0]);
                            if (details.length > 1)
                                minutesText.setText(details[1]);
                            if (details.length > 2)
                                ratesText.setText(details[2]);
                        }
                        if (currentPackage.getTotalPackageValue() != null)
                            priceText.setText("$" + currentPackage.getTotalPackageValue());
                        // The unsubscribe text stays hidden in both branches, so auto-renew
                        // changes reach toggleAutoRenew only through the details screen's result.
                        availableMinsText.setVisibility(View.GONE);
                        unsubscribeText.setVisibility(View.GONE);


                        // Replaced on each refresh; it reads currentPackage and activePackageId
                        // when clicked, so it sees their latest values.
                        bundleBackground.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent intent = new Intent(getActivity(), BundlePackageDetailsDialogue.class);
                                intent.putExtra("packageName", details[0]);
                                if (details.length > 1)
                                    intent.putExtra("minutesAvailable", details[1]);
                                intent.putExtra("packagePrice", currentPackage.getTotalPackageValue());
                                if (details.length > 2)
                                    intent.putExtra("ratePerMinute", details[2]);
                                intent.putExtra("expiryDate", currentPackage.getDeActivationDate());
                                intent.putExtra("get_avaiable_mins", currentPackage.getPackageMins());
                                if (currentPackage.getPackageId() != null)
                                    intent.putExtra("packageID", Integer.parseInt(currentPackage.getPackageId()));
                                intent.putExtra("isSubscribed", 1);
                                // The details screen offers to start or stop auto-renew from this.
                                intent.putExtra("auto_renew_status", activePackageId);
                                startActivityForResult(intent, 200);
                            }
                        });
                    } else {
                        // Reached only while no package has ever been shown, as currentPackage is
                        // not cleared.
                        notSubscribedPlaceholder.setVisibility(View.VISIBLE);
                        bundleBackground.setVisibility(View.GONE);
                        availableMinsText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        });
    }

    /**
     * Callback method to render the Subscriber Information
     */
    @Override
    public final void onResult(int resultCode) {
        // Each UI branch posts to the handler so views and toasts are touched on the main thread,
        // whatever thread calls back.
        if (resultCode == 21) { //Available Packages Listing
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // An empty listing leaves the adapter as it was, so before any data it keeps
                    // showing no rows rather than the empty-state row.
                    if (availablePackages.size() > 0)
                        adapter.setPackages(availablePackages);

                }
            });
        } else if (resultCode == 31) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The view's context stays valid after the user leaves the screen, when
                    // getActivity() is null.
                    Toast.makeText(rootView.getContext(), R.string.package_subscription_successful, Toast.LENGTH_LONG).show();
                    // Refreshes the shown balance and reloads the subscribed packages so the card
                    // picks up the new bundle.
                    IntentUtil.sendUpdateBalance(rootView.getContext());
                    subscribedPackageManager.startRequestSubscribedPackages();
                }
            });
        } else if (resultCode == 41) { //get subscribed packages
            // Subscribed-package data is now in the static list, so the card is redrawn from its
            // first entry.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    refreshCurrentPackage();
                }
            });
        } else if (resultCode == 51) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(rootView.getContext(), R.string.auto_renew_status_changed_successfully, Toast.LENGTH_LONG).show();
                    // Reloads the subscribed packages so activePackageId is reparsed with the new
                    // auto-renew value.
                    subscribedPackageManager.startRequestSubscribedPackages();
                }
            });
        } else if (resultCode == 3) //Validation failure
            AppLogger.error("Validation Failure");
        else if (resultCode == 4) //Timeout
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Timeouts are the only failure code here that the user sees; codes 3, 33 and
                    // 6 are only logged.
                    showAlert(rootView.getContext().getString(R.string.package_timeout));
                }
            });

        } else if (resultCode == 33)
            AppLogger.error("Subscription Failure");
        else if (resultCode == 6)
            AppLogger.error("Second Parse Receive Failure");
    }

    @Override
    public void onError(int i, final String message) {
        // Only code 32 is shown to the user, with the server message appended; other error codes
        // are ignored.
        if (i == 32) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    showAlert(rootView.getContext().getString(R.string.package_subscription_failed) + " " + message);
                }
            });

        }

    }

    private void showAlert(String message) {
        try {
            // Skipped when the fragment is detached, so late callbacks show nothing instead of
            // throwing.
            if (getActivity() != null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(message);
                alertBuilder.setNeutralButton(android.R.string.ok, null);

                AppLogger.debug("Showing alert dialog: " + message);
                AlertDialog dialog = alertBuilder.create();
                dialog.show();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Shows confirmation dialog before overriding existing bundle
     */
    private void confirmOverride(final int packageId, final String packageName) {
        try {
            if (getActivity() != null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage("You are already subscribed to a bundle. Purchasing this one will override the existing one. Do you want to continue?");
                alertBuilder.setNegativeButton(android.R.string.cancel, null);
                // Continue leads into the same activation dialog used when no bundle is active, so
                // overriding still needs a second confirmation.
                alertBuilder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showActivationDialog(packageId, packageName);
                    }
                });

                AlertDialog dialog = alertBuilder.create();
                dialog.show();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Shows the dialog that asks to confirm activating the given package
     */
    private void showActivationDialog(final int packageId, String packageName) {
        // Unlike showAlert, this does not check getActivity(), so it must be called while the
        // fragment is attached.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.activity_bundle_selection_dialog, null);
        alertBuilder.setView(view);

        TextView title = view.findViewById(R.id.dialog_title);
        title.setText(R.string.activate_bundle_confirmation);
        TextView content = view.findViewById(R.id.dialog_content);
        content.setText(packageName);

        final AlertDialog dialog = alertBuilder.create();
        // Touches outside the dialog don't close it, which leaves the OK and Cancel buttons as the
        // explicit choices.
        dialog.setCanceledOnTouchOutside(false);

        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Only the OK button sends the subscription request for the given package id.
                subscribedPackageManager.startSubscribePackage(packageId);
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Assumes the host activity is a DashboardActivity; any other host throws ClassCastException.
     */
    private void openDashboard() {
        ((DashboardActivity)getActivity()).showTopUp();
    }

    /**
     * Creates a new dialog on each call and keeps only the latest one in confirmationDialog.
     */
    public final void showLowBalanceDialog() {
        confirmationDialog = new Dialog(getActivity());
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setContentView(R.layout.layout_confirmation_dialog);
        // show() comes before findViewById; the content view set just above already holds the
        // message and buttons being looked up.
        confirmationDialog.show();
        confirmationDialog.setCancelable(true);

        TextView message = confirmationDialog.findViewById(R.id.confirmation_message);
        message.setText(R.string.low_balance_bundle_purchase);
        // The OK button is relabelled to offer top-up instead of a plain confirmation.
        Button buttonYes = confirmationDialog.findViewById(R.id.buttonOK);
        buttonYes.setText(R.string.menu_topup);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the dashboard to top-up before dismissing this dialog.
                openDashboard();
                confirmationDialog.dismiss();
            }
        });

        Button buttonNo = confirmationDialog.findViewById(R.id.buttonCancel);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmationDialog.dismiss();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both the list rows and the current-bundle card launch the details screen with code 200;
        // cancelled results are ignored.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // Purchase requests repeat the radio-button flow: a balance check, then activation or
            // override confirmation.
            if (intent != null && intent.getExtras() != null && intent.hasExtra("package_id_to_activate")) {
                double balance = 0;
                double packageValue = 0;
                try {
                    balance = Double.parseDouble(SIPProvider.balance);
                    packageValue = Double.parseDouble(intent.getStringExtra("package_value_to_activate"));
                } catch (Exception e) {
                    AppLogger.logException(e);
                }

                if(balance >= packageValue) {
                    if (!hasActiveBundle) {
                        // A missing id extra falls back to -1, which is sent unchanged to the
                        // subscription request if confirmed.
                        showActivationDialog(intent.getIntExtra("package_id_to_activate", -1), intent.getStringExtra("package_name_to_activate"));
                    } else {
                        confirmOverride(intent.getIntExtra("package_id_to_activate", -1), intent.getStringExtra("package_name_to_activate"));
                    }
                } else {
                    showLowBalanceDialog();
                }
            } else if (intent != null && intent.getExtras() != null && intent.hasExtra("package_id_to_unsubscribe")) {
                // The extra's value is not read; toggleAutoRenew swaps whatever auto-renew value
                // was last parsed for the current package.
                toggleAutoRenew();
            }
        }
    }
}
