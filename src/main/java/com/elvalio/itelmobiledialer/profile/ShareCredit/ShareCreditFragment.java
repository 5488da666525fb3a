/*
 * Drives a form that shares calling credit or a service package with another number, paid from the
 * user's balance. onCreateView wires up the number field and three pickers (country, contact and
 * plan). Each picker is opened with startActivityForResult and answered in onActivityResult, which
 * fills the number field or packagePlan. The send button belongs to the host MyProfileActivity; it
 * checks the input, then starts either a CreditTransferClient transfer or a PackageSubscriber
 * request, and the latter reports back through onResult and onError. updateViewsForBalance shows
 * or hides the whole form from SIPProvider.balanceText, and the dialog field holds the last dialog
 * built so its OK listener can dismiss it.
 */
package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.customview.CustomProgressbarAirtel;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.LoadingOverlay;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.profile.subscription.ApiEndpoints;
import com.elvalio.itelmobiledialer.profile.subscription.CreditTransferClient;
import com.elvalio.itelmobiledialer.profile.subscription.PackageSubscriber;
import com.elvalio.itelmobiledialer.profile.subscription.ResponseCallback;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryCodeMap;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.EventParam;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import app.logging.AppLogger;

/**
 * Registers itself as the ResponseCallback of the PackageSubscriber it creates, so package-share
 * outcomes arrive in onResult and onError.
 */
public class ShareCreditFragment extends Fragment implements ResponseCallback {

    /**
     * Caller's own number from the host activity; it is sent with every share request and compared
     * against the recipient to block sharing to oneself.
     */
    String ownNumber;
    /**
     * Read from the host activity's userPassword field and passed with ownNumber to both share
     * clients.
     */
    String ownName;
    /**
     * Plan picked in ShareCreditPackageSelectionActivity; it starts empty, is filled field by
     * field in onActivityResult and is replaced by a fresh instance in resetForm.
     */
    ServicePackage packagePlan;
    /**
     * Shared by all four dialog methods, so each new dialog overwrites it and every OK listener
     * dismisses whichever dialog was built last.
     */
    Dialog dialog;
    private Handler handler; // Handed to the package subscriber
    /**
     * Set from the plan picker's result; chooses between startGlobalCallingShare and
     * startPackageShare when send is pressed.
     */
    private boolean isGlobalCalling;
    CustomProgressbarAirtel progressBar;
    PackageSubscriber shareRequest;
    private TextView titleView;
    View rootView;
    /**
     * The three request codes are distinct so that onActivityResult can tell which picker
     * returned.
     */
    private int countryRequestCode = 110;
    private int contactRequestCode = 115;
    private int packageRequestCode = 167;
    private TextView browsePlanText;
    private ImageView countryFlagView;
    private EditText dialedNumberField;
    private LinearLayout selectedCountryLayout;
    private RelativeLayout selectedPlanLayout;
    private ImageView addContactButton;
    private Button sendButton, buyButton;
    private TextView countryNameView;
    /**
     * Captured as typed (not normalized) when a share starts, and used only in the result dialog
     * text.
     */
    String recipientNumber = "";
    String shareSummary = ""; // Either the plan name or the global credit amount being shared
    LoadingOverlay loadingOverlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_share_credit, container, false);

        // The casts assume the host is MyProfileActivity; any other host throws ClassCastException
        // here.
        ownNumber = ((MyProfileActivity) getActivity()).userName;
        ownName = ((MyProfileActivity) getActivity()).userPassword;

        packagePlan = new ServicePackage();

        progressBar = rootView.findViewById(R.id.progressBar);
        loadingOverlay = new LoadingOverlay(rootView);

        selectedCountryLayout = (LinearLayout) rootView.findViewById(R.id.ll_selected_country);
        selectedCountryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCountrySelection();
            }
        });

        selectedPlanLayout = rootView.findViewById(R.id.relative_layout_selected_plan);
        // Picking a plan requires a number first, because the plan picker is given the normalized
        // number as its "number" extra.
        selectedPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking whether number field is set or not
                if (dialedNumberField.length() == 0) {
                    Toast.makeText(getActivity(), R.string.set_the_number_to_share_credit_first, Toast.LENGTH_SHORT).show();
                } else if (NumberFormatter.normalizeNumber(dialedNumberField.getText().toString()).equals(ownNumber)) {
                    Toast.makeText(getActivity(), "You shall not be able to share credit to yourself.", Toast.LENGTH_LONG).show();
                }else {
                    openPackageSelection();
                }
            }
        });

        dialedNumberField = rootView.findViewById(R.id.dialedNumber);
        countryFlagView = rootView.findViewById(R.id.country_flag_imageview);
        countryNameView = rootView.findViewById(R.id.country_name_textview);

        // Tracks typing to show a country flag, treating the whole text (after one leading '+') as
        // a country-code key. For example, "+44" looks up "44"; if the map has that key, the flag
        // and name are shown. Once more digits are typed the lookup misses, and the last match
        // stays on screen.
        dialedNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String countryCode = s.toString();
                if (countryCode.startsWith("+")) {
                    countryCode = countryCode.substring(1);
                }
                if (countryCode.length() > 0) {
                    Country country = CountryCodeMap.countryByCode.get(countryCode);
                    if (country != null) {
                        countryFlagView.setVisibility(View.VISIBLE);
                        countryFlagView.setImageResource(country.flagResId);
                        countryNameView.setText(country.name);
                    }
                }else {
                    countryFlagView.setVisibility(View.GONE);
                    countryNameView.setText(getString(R.string.pick_a_country));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged repeats the empty-text reset, so clearing the field always
                // restores the "pick a country" prompt.
                if (s.length() == 0) {
                    countryFlagView.setVisibility(View.GONE);
                    countryNameView.setText(getString(R.string.pick_a_country));
                }
            }
        });

        browsePlanText = (TextView) rootView.findViewById(R.id.text_view_browse_plan);

        addContactButton = (ImageView) rootView.findViewById(R.id.imageview_add_contact_share_credit);
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactSelection();
            }
        });

        // The send button lives in the activity's layout rather than rootView, so this fragment
        // shares it with other tabs and must set its visibility for the current tab.
        sendButton = getActivity().findViewById(R.id.buttonPurchaseSend);
        ActivityTracker.trackView();

        // At creation it is hidden only when MyProfileActivity.selectedTab is 1;
        // updateViewsForBalance later shows it only when tab position 2 is selected.
        if (MyProfileActivity.selectedTab != 1) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The normalized number is stripped of every non-digit before comparing with
                // ownNumber, so "+" and separators do not defeat the self-share check.
                String strReceiver = NumberFormatter.normalizeNumber(dialedNumberField.getText().toString()).replaceAll("\\D", "");

                // Checks run in order (self-share, connectivity, then missing plan or number), and
                // only the first failing check is reported.
                if (strReceiver.equals(ownNumber)) {
                    Toast.makeText(getActivity(), "You shall not be able to share credit to yourself.", Toast.LENGTH_LONG).show();
                } else if(!NumberFormatter.isNetworkAvailable(getActivity())){ // Checking for internet connectivity
                    showErrorDialog(getString(R.string.limited_connectivity_title), getString(R.string.error_title_no_internet));
                }else if (packagePlan.getPackageName() == null || packagePlan.getPackageName().length() == 0 || dialedNumberField.length() == 0) {
                    Toast.makeText(getActivity(), R.string.please_fill_up_all, Toast.LENGTH_SHORT).show();
                } else {
                    // isGlobalCalling comes from the last plan-picker result; a plan is required
                    // before this point, so the flag always matches the chosen plan.
                    if (isGlobalCalling) {
                        startGlobalCallingShare();
                    } else {
                        startPackageShare();
                    }
                }
            }
        });

        buyButton = rootView.findViewById(R.id.buttonBuy);
        // Sends the user to the purchase tab (index 1) after reloading it; this is the button
        // shown when the balance is too low.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyProfileActivity) getActivity()).reloadPurchaseTab();
                ActivityTracker.trackView();
                ((MyProfileActivity) getActivity()).tabLayout.getTabAt(1).select();
            }
        });
        titleView = rootView.findViewById(R.id.textview_title);
        // Runs once after every view field is found, because it touches all of them.
        updateViewsForBalance();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViewsForBalance();
    }

    /**
     * Parses SIPProvider.balanceText as a float and shows the share form only when it is at least
     * 4.5. For example, "3.99" hides the form and shows the buy button, while "5" shows the form.
     * A null or empty text also hides it. A non-numeric text throws NumberFormatException, which
     * is caught and logged, leaving the views as they were.
     */
    public final void updateViewsForBalance() {
        try {
            AppLogger.logDebug("balancetext: " + SIPProvider.balanceText);
            if (SIPProvider.balanceText != null && SIPProvider.balanceText.length() != 0) {
                String balanceValueStr = SIPProvider.balanceText;
                float balanceValue = Float.parseFloat(balanceValueStr);
                // The low-balance branch returns early so the visible-form settings below are
                // skipped.
                if (balanceValue < 4.5) {
                    dialedNumberField.setVisibility(View.GONE);
                    browsePlanText.setVisibility(View.GONE);
                    addContactButton.setVisibility(View.GONE);
                    countryFlagView.setVisibility(View.GONE);
                    countryNameView.setVisibility(View.GONE);
                    sendButton.setVisibility(View.GONE);
                    titleView.setText(R.string.you_dont_seem_to_have_much_balance_recharge_now);
                    buyButton.setVisibility(View.VISIBLE);

                    // Line separators and country/plan i.e drop down would also be hidden
                    rootView.findViewById(R.id.view_line_one).setVisibility(View.GONE);
                    rootView.findViewById(R.id.view_line_Two).setVisibility(View.GONE);
                    selectedCountryLayout.setVisibility(View.GONE);
                    selectedPlanLayout.setVisibility(View.GONE);
                    return;
                }
                dialedNumberField.setVisibility(View.VISIBLE);
                browsePlanText.setVisibility(View.VISIBLE);
                addContactButton.setVisibility(View.VISIBLE);
                countryFlagView.setVisibility(View.VISIBLE);
                countryNameView.setVisibility(View.VISIBLE);
                // The send button is shown only when the activity's selected tab position is 2, so
                // a balance refresh on another tab keeps it hidden.
                sendButton.setVisibility(((MyProfileActivity) getActivity()).tabLayout.getSelectedTabPosition() == 2 ? View.VISIBLE : View.GONE);
                titleView.setText(R.string.now_gift_your_airteltalk_friend_s_calling_credits_or_special_calling_plans_using_your_pay_as_you_go_balance);
                buyButton.setVisibility(View.GONE);

                // Line separators and country/plan i.e drop down are shown again
                rootView.findViewById(R.id.view_line_one).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.view_line_Two).setVisibility(View.VISIBLE);
                selectedCountryLayout.setVisibility(View.VISIBLE);
                selectedPlanLayout.setVisibility(View.VISIBLE);
            } else {
                dialedNumberField.setVisibility(View.GONE);
                browsePlanText.setVisibility(View.GONE);
                addContactButton.setVisibility(View.GONE);
                countryFlagView.setVisibility(View.GONE);
                countryNameView.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                titleView.setText(R.string.you_dont_seem_to_have_much_balance_recharge_now);
                buyButton.setVisibility(View.VISIBLE);

                // Line separators and country/plan i.e drop down would also be hidden
                rootView.findViewById(R.id.view_line_one).setVisibility(View.GONE);
                rootView.findViewById(R.id.view_line_Two).setVisibility(View.GONE);
                selectedCountryLayout.setVisibility(View.GONE);
                selectedPlanLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppLogger.logError(e);
        }
    }

    /**
     * Sends the package id and normalized number through PackageSubscriber; the outcome arrives
     * later in onResult or onError, which hide the overlay shown here.
     */
    private void startPackageShare() { // Starting share credit task
        AppLogger.logDebug("Starting package Share for packageID: " + packagePlan.getPackageId() + " PackageName: " + packagePlan.getPackageName());
        loadingOverlay.show();
        shareRequest = new PackageSubscriber(getActivity(), handler, ownNumber, ownName, null, this, null);
        shareRequest.startRequestSharePackage(packagePlan.getPackageId(), NumberFormatter.normalizeNumber(dialedNumberField.getText().toString()));
        // recipientNumber and shareSummary are set after the request is started, but before any
        // callback can post its dialog, since those callbacks are delayed onto the main thread.
        recipientNumber = dialedNumberField.getText().toString();
        // A package type of "4" prefixes the group name, matching the label set in
        // onActivityResult, so the dialog names the plan as the user saw it.
        if (!packagePlan.getPackageType().trim().equalsIgnoreCase("4")) {
            shareSummary = packagePlan.getPackageName();
        } else {
            shareSummary = packagePlan.getGroupName() + "- " + packagePlan.getPackageName();
        }
    }

    /**
     * No loading overlay is shown and no callback is registered here; CreditTransferClient handles
     * the outcome itself.
     */
    private void startGlobalCallingShare() { // Starting add fund task
        // The regex keeps only digits, '.', '?' and '!', so a value such as "$10.50" is sent as
        // "10.50".
        AppLogger.logDebug("Staring Global Calling credit share for amount: " + packagePlan.getTotalPackageValue().replaceAll("[^0-9?!\\.]", ""));
        new CreditTransferClient(getActivity()).shareCredit(ApiEndpoints.addFundUrl, ownNumber, ownName, NumberFormatter.normalizeNumber(dialedNumberField.getText().toString()), packagePlan.getTotalPackageValue().replaceAll("[^0-9?!\\.]", ""));
        recipientNumber = dialedNumberField.getText().toString();
        // The summary uses the unstripped value, so the user sees it with its original symbols.
        shareSummary = "Global Calling Credit of " + packagePlan.getTotalPackageValue();
    }

    private void openPackageSelection() {
        Intent intent = new Intent(getActivity(), ShareCreditPackageSelectionActivity.class);
        // The picker receives the normalized recipient number, which is why the plan row refuses
        // to open while the field is empty.
        intent.putExtra("number", NumberFormatter.normalizeNumber(dialedNumberField.getText().toString()));
        startActivityForResult(intent, packageRequestCode);
    }

    private void openContactSelection() {
        Intent intent = new Intent(getActivity(), ShareCreditMemberSelectionActivity.class);
        startActivityForResult(intent, contactRequestCode);
    }

    private void openCountrySelection() {
        Intent countrySelection = new Intent(getActivity(), CountrySelectionActivity.class);
        startActivityForResult(countrySelection, countryRequestCode);
    }

    private void showCountry(Country country) {
        countryFlagView.setImageResource(country.flagResId);
        countryFlagView.setVisibility(View.VISIBLE);
        countryNameView.setText(country.name);
        // Replaces anything typed with "+" and the dial code, then moves the cursor to the end so
        // the user can type the local number straight after it.
        dialedNumberField.setText("+" + country.dialCode);
        dialedNumberField.setSelection(dialedNumberField.getText().length());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logDebug(requestCode + " " + resultCode);
        // Results are handled only for RESULT_OK; a resultCode of 9 from any picker shows the
        // not-a-user dialog instead.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == countryRequestCode) {
                Country country = data.getParcelableExtra("KEY_COUNTRY");
                if (country != null) {
                    showCountry(country);
                }
            } else if (requestCode == contactRequestCode) {
                String phoneNumber = data.getStringExtra("phonenumber");
                String name = data.getStringExtra("name");
                // The contact's number is normalized, stripped to digits and prefixed with "+".
                // Setting the text also fires the TextWatcher's code lookup, and
                // showCountryFromNumber then sets the flag from a full parse.
                dialedNumberField.setText("+" + NumberFormatter.normalizeNumber(phoneNumber).replaceAll("\\D", ""));
                showCountryFromNumber(phoneNumber);
            } else if (requestCode == packageRequestCode) {
                // The flag defaults to false when the extra is absent, which routes the share to
                // the package path.
                isGlobalCalling = data.getBooleanExtra("isGlobalCallingCredit", false);

                packagePlan.setPackageName(data.getStringExtra("packageName"));
                packagePlan.setPackageId(data.getStringExtra("packageID"));
                packagePlan.setTotalPackageValue(data.getStringExtra("packageValue"));
                packagePlan.setPackageType(data.getStringExtra("packageType"));
                packagePlan.setGroupName(data.getStringExtra("groupName"));

                if (packagePlan.getPackageType().trim().equalsIgnoreCase("4")) {
                    browsePlanText.setText(packagePlan.getGroupName() + "- " + packagePlan.getPackageName());
                } else {
                    browsePlanText.setText(packagePlan.getPackageName());
                }

                // Re-applies the balance-based visibility after the result, because returning from
                // the picker may have changed which views should show.
                updateViewsForBalance();
            }
        } else if (resultCode == 9) {
            showErrorDialogSafely(getString(R.string.not_an_airtel_talk_user), getString(R.string.is_not_airtel_talk_user));
        }

        // Hides the soft keyboard 50 ms after any result, handled or not; the delay lets the
        // returning screen take focus first. The handler is created on the main thread that
        // delivers results.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        },50);

    }

    /**
     * Adds a leading '+' and parses with an empty region, so libphonenumber reads the country code
     * from the number itself. A parse failure is only logged, and the flag is left unchanged.
     */
    private void showCountryFromNumber(String phoneNumber) {
        String countryCode;
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        try {
            if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(phoneNumber, "");
            countryCode = "" + number.getCountryCode();
            Country country = CountryCodeMap.countryByCode.get(countryCode);
            if (country != null) {
                countryFlagView.setVisibility(View.VISIBLE);
                countryFlagView.setImageResource(country.flagResId);
                countryNameView.setText(country.name);
            }
        } catch (NumberParseException e) {
            AppLogger.logError(e);
        }
    }

    @Override // Result of the credit sharing request
    public void onResult(int serviceCode) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingOverlay.hide();
            }
        }, 50);
        // Only codes 71 and 81 are handled; any other code only hides the overlay and shows no
        // dialog.
        switch (serviceCode) {
            case 71:
                if(!UserSession.isAnalyticsDisabled()){
                    // The analytics event is skipped when the user session has analytics disabled.
                    NumberFormatter.trackEvent(getActivity(), getString(R.string.apsalar_event_share_credit_success), new EventParam("Pack", packagePlan.getPackageName()));
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // getActivity() is null once the screen is closed, so a late result shows
                        // nothing.
                        if (getActivity() == null) {
                            return;
                        }
                        // Show the result on the main thread
                        showShareResultDialog(true);
                        ((MyProfileActivity) getActivity()).reloadPurchasedAndShare();
                        IntentUtil.sendUpdateBalance(getActivity());
                    }
                }, 50);
                break;
            case 81:// Failed
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the success case, this runnable has no null-activity check, but
                        // showShareResultDialog returns early without an activity.
                        showShareResultDialog(false);
                    }
                }, 50);
                break;
        }
    }

    @Override
    public void onError(int serviceCode, final String errorMessage) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingOverlay.hide();
            }
        }, 50);
        // On error, code 71 shows the failure dialog, and code 81 shows the server's own error
        // message.
        switch (serviceCode) {
            case 71:
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Show the result on the main thread
                        showShareResultDialog(false);
                    }
                }, 50);
                break;
            case 81:// Failed
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showShareFailedDialog(errorMessage);
                    }
                }, 50);
                break;
        }
    }

    /**
     * Builds a success or failure dialog from shareSummary and recipientNumber, which were set
     * when the share started. It does nothing once the fragment has no activity.
     */
    private void showShareResultDialog(boolean isSuccess) {
        if (getActivity() == null) {
            return;
        }
        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder(getActivity());
        if (isSuccess) {
            dialogBuilder.setTitle("Credit sharing successful");
            dialogBuilder.setMessage(String.format("Your attempt to share %s with %s has been successful. Your account has been debited for the same.", shareSummary, recipientNumber));
            dialogBuilder.setType(DialogProvider.DialogType.GREEN);
            // The form reset is posted rather than run inline so the dialog is built and shown
            // before the fields are cleared.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetForm();
                }
            }, 50);
        } else {
            dialogBuilder.setTitle("Credit sharing failed");
            dialogBuilder.setMessage(String.format("Your attempt to share %s with %s has failed. Please try again later.", shareSummary, recipientNumber));
            dialogBuilder.setType(DialogProvider.DialogType.ERROR);
        }
        dialogBuilder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The builder may return null, so showing the dialog is guarded.
        dialog = dialogBuilder.build();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Shows the server-supplied message as is, used for onError code 81.
     */
    private void showShareFailedDialog(String errorMessage) {
        if (getActivity() == null) {
            return;
        }
        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder(getActivity());
        dialogBuilder.setTitle("Credit Sharing Failed");
        dialogBuilder.setMessage(errorMessage);
        dialogBuilder.setType(DialogProvider.DialogType.ERROR);
        dialogBuilder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog = dialogBuilder.build();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Clears the plan label, the number and packagePlan. Clearing the text also fires the
     * TextWatcher, which hides the flag. isGlobalCalling is left as it was until the next plan is
     * picked.
     */
    public void resetForm() // Clears the share credit form for another share
    {
        browsePlanText.setText(getString(R.string.browse_plan));
        dialedNumberField.setText("");
        packagePlan = new ServicePackage();
    }

    /**
     * Non-cancelable, so the user must tap OK; this is the connectivity error dialog from the send
     * button.
     */
    private void showErrorDialog(String title, String message) {
        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder(getActivity());
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setType(DialogProvider.DialogType.ERROR);
        dialogBuilder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog = dialogBuilder.build();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Same as showErrorDialog, but it stays cancelable and returns early when the fragment is
     * detached. It is used from onActivityResult, which can run while the activity is being
     * recreated.
     */
    private void showErrorDialogSafely(String title, String message) {
        if (getActivity() == null)
            return;
        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder(getActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setType(DialogProvider.DialogType.ERROR);
        dialogBuilder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog = dialogBuilder.build();
        if (dialog != null) {
            dialog.show();
        }
    }

}
