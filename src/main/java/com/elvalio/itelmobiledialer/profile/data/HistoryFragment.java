/*
 * Shows the user's history of one of four types (payments, credit shares, outgoing calls, outgoing
 * SMS) for a date range that defaults to the last month. The spinner picks the type and sets the
 * adapter's category. Search, or the public select methods, clears the matching list and starts a
 * PackageSubscriber request for the range. Results come back through onResult and onError as a
 * code, sometimes with a text payload that is split on "<br/>" and appended to lists shared with
 * HistoryAdapter. Payments and shares each take two chained requests, the second started only
 * after the first result is parsed, and are then sorted newest first.
 */
package com.elvalio.itelmobiledialer.profile.data;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.AppLogger;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.customview.CustomProgressbarAirtel;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.LoadingOverlay;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.profile.subscription.PackageSubscriber;
import com.elvalio.itelmobiledialer.profile.subscription.ResponseCallback;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Each PackageSubscriber built here gets this instance as its ResponseCallback, so all fetch
 * results return to it. The same instance handles clicks on the two date boxes, the Search button
 * and the spinner container.
 */
public class HistoryFragment extends Fragment implements View.OnClickListener, ResponseCallback {
    /**
     * Inclusive end of the range, kept at 23:59:59.000 of its day. Its epoch ms are sent as the
     * end bound of every fetch except outgoing calls, which send a formatted day string instead.
     */
    public Calendar endDate;

    /**
     * Start of the range, kept at midnight. Both bounds are public, and these same Calendar
     * objects are handed to DateRangeDialog when a date box is tapped.
     */
    public Calendar startDate;
    RelativeLayout startDateLayout;
    RelativeLayout endDateLayout;
    View rootView;
    DateRangeDialog datePicker;
    Button searchButton;

    private TextView startDayText;

    private TextView startMonthText;

    private TextView startYearText;

    private TextView endDayText;

    private TextView endMonthText;

    private TextView endYearText;

    private LinearLayout spinnerContainer;

    private Spinner typeSpinner;

    private TextView selectedItemText;

    private HistoryAdapter historyAdapter;

    LoadingOverlay loadingOverlay;

    CustomProgressbarAirtel progressBar;
    ArrayList<String> spinnerItems = new ArrayList<>();
    /**
     * Payment rows: package purchases (type 1) are appended first, then recharges (type 2), and
     * the whole list is sorted newest first when the recharge result is parsed.
     */
    ArrayList<PaymentEntry> paymentEntries;
    /**
     * Share rows from two requests: credit shares (status 2) and package shares (status 1), sorted
     * together newest first once the package share result is parsed.
     */
    ArrayList<PackageData> shareEntries;
    /**
     * Declared as Object, but parseSmsHistory fills it with PackageData rows.
     */
    ArrayList<Object> smsEntries;
    ArrayList<CallRecord> outgoingCalls;
    ArrayList<Object> pendingItems;
    private RecyclerView recyclerView;
    /**
     * Taken from the host MyProfileActivity's userName and userPassword, and passed to every
     * PackageSubscriber together with sessionToken.
     */
    private String sessionKey;
    private String sessionToken;
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        // The host must be MyProfileActivity; any other activity makes these casts throw
        // ClassCastException.
        sessionKey = ((MyProfileActivity) getActivity()).userName;
        sessionToken = ((MyProfileActivity) getActivity()).userPassword;

        typeSpinner = rootView.findViewById(R.id.spinner);
        setupTypeSpinner();

        progressBar = rootView.findViewById(R.id.progressBar);

        startDateLayout = rootView.findViewById(R.id.relativeLayoutStartDate);
        endDateLayout = rootView.findViewById(R.id.relativeLayoutEndDate);

        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);

        // Get the text views from the layout files using their IDs
        startDayText = rootView.findViewById(R.id.textview_day_starting);
        startMonthText = rootView.findViewById(R.id.textview_month_starting);
        startYearText = rootView.findViewById(R.id.textview_year_starting);
        endDayText = rootView.findViewById(R.id.textview_day_ending);
        endMonthText = rootView.findViewById(R.id.textview_month_ending);
        endYearText = rootView.findViewById(R.id.textview_year_ending);
        selectedItemText = rootView.findViewById(R.id.textVIew_selected_spinner_Item);
        loadingOverlay = new LoadingOverlay(rootView);

        // Search button
        searchButton = rootView.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);

        // The range must exist before the labels are bound and before the first payment fetch
        // below reads it.
        initDateRange();
        bindDateLabels();

        paymentEntries = new ArrayList<>();
        shareEntries = new ArrayList<>();
        smsEntries = new ArrayList<>();
        outgoingCalls = new ArrayList<>();

        // RecyclerView setup
        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        pendingItems = new ArrayList<>();

        datePicker = new DateRangeDialog(getActivity(), this);

        outgoingCalls = new ArrayList<CallRecord>();

        // After this point the fragment only clears and refills these list objects in place and
        // never assigns new ones to the fields.
        historyAdapter = new HistoryAdapter(getActivity(), pendingItems, paymentEntries, shareEntries, outgoingCalls, smsEntries);

        recyclerView.setAdapter(historyAdapter);

        spinnerContainer = rootView.findViewById(R.id.spinner_container);
        spinnerContainer.setOnClickListener(this);
        // Payments for the default range are loaded at once, and Search stays hidden until the
        // user picks a type in the spinner.
        loadPaymentHistory();
        setButtonVisibility(View.GONE);
        // Hides a button that belongs to the host activity's layout, not to this fragment's view.
        getActivity().findViewById(R.id.buttonPurchaseSend).setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Search is shown after each spinner selection and hidden when a search starts, so a second
     * search needs a new selection first.
     */
    public final void setButtonVisibility(int visible) {
        searchButton.setVisibility(visible);
    }

    /**
     * Starts the payment chain: clears the list, requests package history and puts the adapter in
     * its loading state. When offline, only the error dialog appears and the list keeps its rows.
     */
    private void loadPaymentHistory() {

        if (!NumberFormatter.isNetworkAvailable(getActivity())) {
            showErrorDialog(getString(R.string.limited_connectivity_title), getString(R.string.error_title_no_internet));
            return;
        }

        paymentEntries.clear();
        fetchPackageHistory();

        // The result cases that end a request clear this flag again; codes 171 and 131 leave it
        // set while their follow-up request runs.
        historyAdapter.setLoading(true);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike the payment load, this has no network check of its own; searchHistory and
     * selectShareTab check before calling it.
     */
    private void loadShareHistory() {
        shareEntries.clear();
        // Credit shares are fetched first; their result (code 171) is what starts the package
        // share request.
        fetchCreditShareHistory();
        historyAdapter.setLoading(true);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Requests SMS history with both bounds as epoch-ms strings; the parsed result comes back as
     * code 211 in onError.
     */
    private void loadSmsHistory() {
        smsEntries.clear();
        loadingOverlay.show();
        historyAdapter.setLoading(true);
        historyAdapter.notifyDataSetChanged();
        // Handler() with no argument binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the UI thread.
        Handler mHandler = new Handler();
        PackageSubscriber packageSubscriber = new PackageSubscriber(getActivity(), mHandler, sessionKey, sessionToken, null, this);
        packageSubscriber.startFetchSmsHistory(String.valueOf(startDate.getTimeInMillis()), String.valueOf(endDate.getTimeInMillis()));
    }

    /**
     * Outgoing calls use day-level text bounds instead of epoch ms, from 00:00:00 of the start day
     * to 23:59:59 of the end day. DateRangeDialog's helpers build the month and day fields. The
     * result comes back as code 111 (parsed) or 121 (failure).
     */
    private void loadOutgoingCalls() {
        outgoingCalls.clear();
        loadingOverlay.show();
        historyAdapter.setLoading(true);
        historyAdapter.notifyDataSetChanged();
        Handler mHandler = new Handler();
        PackageSubscriber packageSubscriber = new PackageSubscriber(getActivity(), mHandler, sessionKey, sessionToken, null, this);
        packageSubscriber.startFetchOutgoingCalls(startDate.get(Calendar.YEAR) + "-" + DateRangeDialog.formatMonth(startDate.get(Calendar.MONTH)) + "-" + DateRangeDialog.padTwoDigits(startDate.get(Calendar.DATE)) + " 00:00:00",
                endDate.get(Calendar.YEAR) + "-" + DateRangeDialog.formatMonth(endDate.get(Calendar.MONTH)) + "-" + DateRangeDialog.padTwoDigits(endDate.get(Calendar.DATE)) + " 23:59:59");
    }

    /**
     * Sets endDate to today at 23:59:59.000 and startDate to midnight one month earlier.
     * Calendar.add clamps the day: starting from the 31st of a month whose previous month has 30
     * days, the start becomes that month's 30th.
     */
    private void initDateRange() {
        endDate = Calendar.getInstance();
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);
        endDate.set(Calendar.MILLISECOND, 0);
        startDate = Calendar.getInstance();
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.add(Calendar.MONTH, -1);
    }

    /**
     * Writes the day, month name and year of both bounds to the six labels. It reads the fields on
     * every call, so it redraws whatever the bounds hold at that moment. Calendar.MONTH is
     * 0-based, which is what monthName expects.
     */
    public final void bindDateLabels() {
        // End date
        endDayText.setText("" + endDate.get(Calendar.DATE));
        endMonthText.setText("" + monthName(endDate.get(Calendar.MONTH)));
        endYearText.setText("" + endDate.get(Calendar.YEAR));


        startDayText.setText("" + startDate.get(Calendar.DATE));
        startMonthText.setText("" + monthName(startDate.get(Calendar.MONTH)));
        startYearText.setText("" + startDate.get(Calendar.YEAR));
    }

    /**
     * Builds the four entries in a fixed order. searchHistory, selectPaymentTab and selectShareTab
     * all rely on positions 0 to 3 meaning payments, credit share, outgoing calls and SMS.
     */
    private void setupTypeSpinner() {
        spinnerItems = new ArrayList<>();

        spinnerItems.add(getString(R.string.payment));

        ActivityTracker.track();
        spinnerItems.add("Credit Share");
        spinnerItems.add("Outgoing Calls");
        spinnerItems.add("Outgoing SMS");

        ArrayAdapter<String> spinnerTabArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, spinnerItems);
        spinnerTabArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(spinnerTabArrayAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each position resets that type's searched flag and sets the adapter category: 0
            // gives 3, 1 gives 4, 2 gives 5, 3 gives 6. No request is made here; the list is
            // fetched only when Search is tapped.
            public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                switch (pos) {
                    case 0:
                        // First item processing
                        historyAdapter.paymentsSearched = false;
                        selectedItemText.setText(getString(R.string.payment));
                        historyAdapter.category = 3;
                        break;
                    case 1:
                        // Second item processing
                        ActivityTracker.track();
                        historyAdapter.shareSearched = false;
                        selectedItemText.setText("Credit Share");
                        historyAdapter.category = 4;
                        break;
                    case 2:
                        ActivityTracker.track();

                        // Third item processing
                        historyAdapter.outgoingSearched = false;
                        selectedItemText.setText("Outgoing Calls");
                        historyAdapter.category = 5;
                        break;
                    case 3:

                        // Fourth item processing
                        historyAdapter.smsSearched = false;
                        selectedItemText.setText("Outgoing SMS");
                        historyAdapter.category = 6;
                        break;
                }

                historyAdapter.notifyDataSetChanged();
                setButtonVisibility(View.VISIBLE);
            }

            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relativeLayoutStartDate:
                // Both date boxes pass the fragment's own Calendar object to the dialog, with 0
                // for the start and 1 for the end.
                datePicker.showDatePicker(startDate, 0);
                break;
            case R.id.relativeLayoutEndDate:
                datePicker.showDatePicker(endDate, 1);
                break;
            case R.id.btn_search:
                searchHistory();
                break;
            case R.id.spinner_container:
                // A tap anywhere on the container opens the spinner's dropdown.
                typeSpinner.performClick();
                break;
        }
    }

    /**
     * Checks connectivity once, hides Search, then clears and reloads the list for the selected
     * position. The four checks are separate ifs, but a position matches only one of them.
     */
    private void searchHistory() {
        if (!NumberFormatter.isNetworkAvailable(getActivity())) {
            showErrorDialog(getString(R.string.limited_connectivity_title), getString(R.string.error_title_no_internet));
            return;
        }

        setButtonVisibility(View.GONE);

        if (typeSpinner.getSelectedItemPosition() == 0) {
            historyAdapter.category = 3;
            paymentEntries.clear();
            historyAdapter.notifyDataSetChanged();
            loadPaymentHistory();
        }

        if (typeSpinner.getSelectedItemPosition() == 1) {
            ActivityTracker.track();
            historyAdapter.category = 4;
            shareEntries.clear();
            historyAdapter.notifyDataSetChanged();
            loadShareHistory();
        }

        if (typeSpinner.getSelectedItemPosition() == 2) {
            ActivityTracker.track();
            historyAdapter.category = 5;
            outgoingCalls.clear();
            historyAdapter.notifyDataSetChanged();
            loadOutgoingCalls();
        }
        if (typeSpinner.getSelectedItemPosition() == 3) {
            historyAdapter.category = 6;
            smsEntries.clear();
            historyAdapter.notifyDataSetChanged();
            loadSmsHistory();
        }
    }

    @Override
    public final void onResult(int responseCode) {
        // Results arrive on the request's thread; they are handled on the main thread, which the
        // lists shown by the adapter belong to, while the screen is still there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isAdded()) {
                    // The second call passes the thread check above and falls through to the
                    // handling below.
                    onResult(responseCode);
                }
            });
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                loadingOverlay.hide();
                historyAdapter.markAllSearched();
                historyAdapter.notifyDataSetChanged();
            }
        }, 50);
        // Codes not listed here only get the delayed runnable, so the adapter's loading flag stays
        // as it was.
        switch (responseCode) {
            case 141:
                // No package bought in the range: the recharges are still fetched.
                fetchRechargeHistory();
                break;
            // The outgoing call request failed: loading is cleared and a dialog names that
            // history.
            case 121: {
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                        showErrorDialog("History fetching failed", "Retrieving outgoing call history failed");
                    }
                });
                break;
            }
            // Codes 5, 4 and 55 all show the same connection message.
            case 5: {
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        showErrorDialog("History fetching failed", "Retrieving history failed. Please check your internet connection.");
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;
            }
            case 4: {
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        showErrorDialog("History fetching failed", "Retrieving history failed. Please check your internet connection.");
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;
            }
            case 55: {
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        showErrorDialog("History fetching failed", "Retrieving history failed. Please check your internet connection.");
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;
            }
        }
    }

    @Override
    public final void onError(int resultCode, String errorMsg) {
        // Results arrive on the request's thread; they are handled on the main thread, which the
        // lists shown by the adapter belong to, while the screen is still there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isAdded()) {
                    onError(resultCode, errorMsg);
                }
            });
            return;
        }

        // Queued before anything the switch posts, so it runs first. For the chained codes 171 and
        // 131, the next fetch therefore shows the overlay again after this hides it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public final void run() {
                loadingOverlay.hide();
                historyAdapter.markAllSearched();
                historyAdapter.notifyDataSetChanged();
            }
        });

        switch (resultCode) {
            // Package share result, the second step of the share chain: its rows are added after
            // the credit rows, and the whole list is sorted.
            case 151:
                AppLogger.log("PACKAGE_SHARE_HISTORY_SUCCESS: " + errorMsg);
                // Parsing runs right away on the main thread, so the lists are filled before the
                // queued adapter refresh runs.
                parseShareHistory(errorMsg);
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;

            // Codes 181, 141 and 3 show a support message with the returned text in parentheses.
            case 181:
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        showErrorDialog("History Fetching failed", "Please contact support(" + errorMsg + ")");
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;

            case 171:
                AppLogger.log("CREDIT_SHARE_HISTORY_SUCCESS: " + errorMsg);
                // After credit entries are parsed, another request (fetchPackageShareHistory) is started. Its
                // result comes back through this callback.
                parseCreditHistory(errorMsg);
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        fetchPackageShareHistory();
                    }
                });
                break;

            case 141:
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        showErrorDialog("History Fetching failed", "Please contact support(" + errorMsg + ")");
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;

            // Recharge result, the last step of the payment chain: its rows join the package rows,
            // and all of them are sorted newest first.
            case 191:
                AppLogger.log("RECHARGE_HISTORY_SUCCESS: " + errorMsg);
                parsePaymentHistory(errorMsg);
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;

            // Outgoing call result; parseOutgoingCalls rebuilds the list from the payload.
            case 111:
                AppLogger.log("OUTGOING_CALL_HISTORY_SUCCESS: " + errorMsg);
                parseOutgoingCalls(errorMsg);
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;

            case 131:
                AppLogger.log("PACKAGE_HISTORY_SUCCESS: " + errorMsg);
                // After package entries are parsed, a further request (fetchRechargeHistory) is started for the
                // same date range.
                parsePackageHistory(errorMsg);
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        fetchRechargeHistory();
                    }
                });
                break;

            // Codes 5 and 55 show the returned text itself as the message.
            case 5:
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        showErrorDialog("History fetching failed", errorMsg);
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;

            case 3:
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        showErrorDialog("History Fetching failed", "Please contact support(" + errorMsg + ")");
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;

            case 55:
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        showErrorDialog("History fetching failed", errorMsg);
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;

            // SMS result: the payload is logged twice and then parsed into smsEntries.
            case 211: {

                AppLogger.log("SMS History Success: " + errorMsg);
                logSmsHistory(errorMsg);
                parseSmsHistory(errorMsg);
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public final void run() {
                        historyAdapter.setLoading(false);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                break;
            }
            // Any other code clears the loading flag right away, since this code already runs on
            // the main thread.
            default: {
                historyAdapter.setLoading(false);
                historyAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private static void logSmsHistory(String jsonResponse) {
        AppLogger.log("SMS History: " + jsonResponse);
    }

    /**
     * The lines after the status are "number,text,time,cost", the time in epoch ms; the text may
     * hold commas. Each SMS is kept like a share: number, text, cost and time.
     */
    private void parseSmsHistory(String smsHistory) {
        // The list is cleared here as well as in loadSmsHistory, so a repeated result replaces the
        // rows instead of doubling them.
        smsEntries.clear();
        String[] lines = smsHistory.trim().split("<br/>");
        // Index 0 is the status line and is skipped; lines with fewer than four fields are dropped
        // below.
        for (int i = 1; i < lines.length; i++) {
            String[] details = lines[i].split(",");
            if (details.length >= 4) {
                PackageData sms = new PackageData();
                sms.setCode(details[0]);
                // Everything between the number and the last two fields is joined again with
                // commas. For "5,hi, there,42,7" the fields are 5, hi, " there", 42 and 7: fields
                // 1 to 2 give "hi, there", 42 is the time and 7 goes to type.
                sms.setDescription(String.join(",", Arrays.copyOfRange(details, 1, details.length - 2)));
                sms.setTimestamp(Long.parseLong(details[details.length - 2].trim()));
                sms.setType(details[details.length - 1]);
                smsEntries.add(sms);
            }
        }
    }

    /**
     * Parses package shares. Lines from index 2 on are "description,sharedBy,sharedTo,time,code",
     * and missing trailing fields leave the defaults. Rows are appended after the credit rows
     * already in shareEntries; the list is not cleared first.
     */
    private void parseShareHistory(String packageShareHistory) {
        String[] paragraphs = packageShareHistory.trim().split("<br/>");
        // With two lines or fewer nothing is added, but the list is still sorted below.
        if (paragraphs.length > 2) {
            for (int i = 2; i < paragraphs.length; i++) {
                PackageData package1 = new PackageData();
                String[] details = paragraphs[i].split(",");
                String sharedBy = "";
                String sharedTo = "";
                if (details.length > 0) {
                    package1.setDescription(details[0]);
                }
                if (details.length >= 2) {
                    sharedBy = details[1];
                }
                if (details.length >= 3) {
                    sharedTo = details[2];
                }

                // 3: shared to another user, 4: received from another user
                if (sharedBy != null && UserSession.getUserName().equalsIgnoreCase(sharedBy.trim())) {
                    package1.setCount(3);
                    // The regex keeps only digits, '?', '!' and '.', so "ab12.3" becomes "12.3".
                    package1.setType(sharedTo.replaceAll("[^0-9?!\\.]", ""));
                } else if (sharedTo != null && UserSession.getUserName().equalsIgnoreCase(sharedTo.trim())) {
                    package1.setCount(4);
                    package1.setType(sharedBy.replaceAll("[^0-9?!\\.]", ""));
                }

                if (details.length >= 4) {
                    package1.setTimestamp(Long.parseLong(details[3].trim()));
                }
                if (details.length >= 5) {
                    package1.setCode(details[4].trim());
                }
                // Status 1 marks a package share; parseCreditHistory uses 2 for credit shares.
                package1.setStatus(1);
                AppLogger.log("ShareHistory: " + package1.getDescription() + " " + package1.getCode() + " " + package1.getStatus() + " " + package1.getCount() + " " + package1.getTimestamp());
                shareEntries.add(package1);
            }
        }
        // This sort also covers the credit rows added earlier. The order is newest timestamp
        // first, so times 5, 9 and 7 end up as 9, 7, 5.
        Collections.sort(shareEntries, new ShareComparator());
        for (int i = 0; i < shareEntries.size(); i++) {
            AppLogger.log(shareEntries.get(i).getTimestamp() + "");
        }
    }

    /**
     * Lines after the first are "code,time,status". The payload is not trimmed, and rows are
     * appended unsorted because the package share result that follows sorts the combined list.
     */
    private void parseCreditHistory(String creditHistory) {
        String[] paragraphs = creditHistory.split("<br/>");
        if (paragraphs.length > 1) {
            for (int i = 1; i < paragraphs.length; i++) {
                String[] details = paragraphs[i].split(",");
                PackageData package1 = new PackageData();
                // A line needs at least a code and a time; shorter lines are skipped.
                if (details.length > 1) {
                    String status = "";
                    package1.setCode(details[0]);
                    long time = 0;
                    if (details.length > 1) {
                        time = Long.parseLong(details[1].trim());
                        package1.setTimestamp(time);
                    }
                    if (details.length > 2) {
                        status = details[2].trim();
                        // Status text containing "To" gives 3 and text containing "From" gives 4,
                        // matching parseShareHistory. "To" is tested first, so text with both gets
                        // 3.
                        if (status.contains("To")) {
                            package1.setCount(3);
                        } else if (status.contains("From")) {
                            package1.setCount(4);
                        }
                        // Keeps only the number-like characters of the status, so "To 12" gives
                        // "12".
                        package1.setType(status.replaceAll("[^0-9?!\\.]", ""));
                    }
                    package1.setStatus(2);
                    package1.setDescription("Global Calling Credits");
                    shareEntries.add(package1);
                    AppLogger.log("ShareHistory: " + package1.getDescription() + " " + package1.getCode() + " " + package1.getStatus() + " " + package1.getCount() + " " + package1.getTimestamp());
                }
            }
        }
    }

    /**
     * Parses recharges. Both "</br>" and "<br/>" separate lines, the first line is skipped, and
     * each other line is "date,time".
     */
    private void parsePaymentHistory(String paymentHistory) {
        String phistory = paymentHistory.replaceAll("</br>", "<br/>");
        String[] paragraphs = phistory.split("<br/>");
        if (paragraphs.length > 1) {
            for (int i = 1; i < paragraphs.length; i++) {
                String[] details = paragraphs[i].split(",");
                PaymentEntry payment = new PaymentEntry();
                // A line needs at least two fields. The title is fixed, and type 2 separates these
                // rows from the type 1 package rows.
                if (details.length > 1) {
                    payment.setDate(details[0]);
                    payment.setTitle("Global Calling Credits");
                    payment.setType(2);
                    payment.setTimestamp(Long.parseLong(details[1].trim()));
                    paymentEntries.add(payment);
                    AppLogger.log("PaymentHistory: " + payment.getTitle() + " " + payment.getDate() + " " + payment.getType() + " " + payment.getTimestamp());
                }
            }
        }
        // Sorts the recharges together with the package rows added on code 131, newest first.
        Collections.sort(paymentEntries, new PaymentComparator());
    }

    /**
     * Parses package purchases. Lines from index 2 on give the title in field 0, the date text in
     * field 3 and the time in field 6. Rows are appended unsorted; the recharge result that
     * follows sorts them.
     */
    private void parsePackageHistory(String packageHistory) {
        String[] paragraphs = packageHistory.trim().split("<br/>");
        if (paragraphs.length > 2) {
            for (int i = 2; i < paragraphs.length; i++) {
                PaymentEntry payment = new PaymentEntry();
                String[] details = paragraphs[i].split(",");
                String date = "";
                if (details.length > 0) {
                    payment.setTitle(details[0]);
                }
                if (details.length >= 4) {
                    date = details[3];
                    payment.setDate(date);
                }
                payment.setType(1);
                // Without a seventh field the timestamp stays 0, which puts the row last after the
                // descending sort.
                if (details.length >= 7)
                    payment.setTimestamp(Long.parseLong(details[6].trim()));
                AppLogger.log("PaymentHistory: " + payment.getTitle() + " " + payment.getDate() + " " + payment.getType() + " " + payment.getTimestamp());
                paymentEntries.add(payment);
            }
        }
    }

    private void parseOutgoingCalls(String outgoingCallHistory) {
        // The list is rebuilt on every result and stays empty unless the payload starts with "1;".
        outgoingCalls.clear();
        if (outgoingCallHistory.startsWith("1;")) {
            // Records come as groups of five ';'-separated values
            String[] parts = outgoingCallHistory.substring(2).split(";");
            // Only whole records count: integer division drops a trailing partial group, so 12
            // parts give two calls and the last two values are ignored.
            int numCalls = parts.length / 5;
            for (int i = 0; i < numCalls; i++) {
                String callDate = (i * 5 + 1) <= parts.length - 1 ? parts[i * 5 + 1] : null;
                // Serial numbers start at 1 and follow payload order; the five values go to the
                // constructor in the order they appear.
                CallRecord record = new CallRecord("" + (i + 1), i * 5 <= parts.length - 1 ? parts[(i * 5)] : null,
                        callDate, (i * 5 + 2) <= parts.length - 1 ? parts[i * 5 + 2] : null,
                        (i * 5 + 3) <= parts.length - 1 ? parts[i * 5 + 3] : null,
                        (i * 5 + 4) <= parts.length - 1 ? parts[i * 5 + 4] : null);
                outgoingCalls.add(record);
                AppLogger.log("Outgoing call: " + record.getSerial() + " " + record.getDestination() + " " + record.getCallDate() + " " + record.getDuration() + " " + record.getCharge() + " " + record.getRegion());
            }
        }
    }

    /**
     * Second step of the payment chain, also called directly on code 141 in onResult. It does
     * nothing when offline. The third argument is the current time in epoch ms, taken at the
     * moment of the call.
     */
    public final void fetchRechargeHistory() {
        if (NumberFormatter.isNetworkAvailable(getActivity())) {
            loadingOverlay.show();
            Handler mHandler = new Handler();
            PackageSubscriber packageSubscriber = new PackageSubscriber(getActivity(), mHandler, sessionKey, sessionToken, null, this);
            packageSubscriber.startFetchRechargeHistory(String.valueOf(startDate.getTimeInMillis()), String.valueOf(endDate.getTimeInMillis()),
                    String.valueOf(Calendar.getInstance().getTimeInMillis()));
        }
    }

    /**
     * Public entry that switches to payments and reloads them. When offline it does nothing at
     * all, not even show a dialog.
     */
    public final void selectPaymentTab() {
        if (NumberFormatter.isNetworkAvailable(getActivity())) {
            loadingOverlay.show();
            historyAdapter.setLoading(true);
            historyAdapter.notifyDataSetChanged();
            typeSpinner.setSelection(0);
            historyAdapter.category = 3;
            setButtonVisibility(View.GONE);
            loadPaymentHistory();
        }
    }

    /**
     * Same as selectPaymentTab, but for credit shares at spinner position 1 and category 4.
     */
    public final void selectShareTab() {
        if (NumberFormatter.isNetworkAvailable(getActivity())) {
            loadingOverlay.show();
            historyAdapter.setLoading(true);
            historyAdapter.notifyDataSetChanged();
            typeSpinner.setSelection(1);
            historyAdapter.category = 4;
            setButtonVisibility(View.GONE);
            loadShareHistory();
        }
    }

    /**
     * First step of the payment chain. Code 131 parses its result and starts the recharge request;
     * code 141 in onResult goes straight to recharges.
     */
    private void fetchPackageHistory() {
        loadingOverlay.show();
        Handler mHandler = new Handler();
        PackageSubscriber packageSubscriber = new PackageSubscriber(getActivity(), mHandler, sessionKey, sessionToken, null, this);
        packageSubscriber.startFetchPackageHistory(String.valueOf(startDate.getTimeInMillis()), String.valueOf(endDate.getTimeInMillis()),
                String.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Second step of the share chain, started on code 171; its result arrives as code 151.
     */
    public final void fetchPackageShareHistory() {
        loadingOverlay.show();
        Handler mHandler = new Handler();
        PackageSubscriber packageSubscriber = new PackageSubscriber(getActivity(), mHandler, sessionKey, sessionToken, null, this);
        packageSubscriber.startFetchPackageShareHistory(String.valueOf(startDate.getTimeInMillis()), String.valueOf(endDate.getTimeInMillis()),
                String.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    /**
     * First step of the share chain; it has no network check, so its callers do that.
     */
    private void fetchCreditShareHistory() {
        loadingOverlay.show();
        Handler mHandler = new Handler();
        PackageSubscriber packageSubscriber = new PackageSubscriber(getActivity(), mHandler, sessionKey, sessionToken, null, this);
        packageSubscriber.startFetchCreditShareHistory(String.valueOf(startDate.getTimeInMillis()), String.valueOf(endDate.getTimeInMillis()),
                String.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    /**
     * Holds the most recently built dialog; the button listener reads this field when it is
     * clicked.
     */
    Dialog errorDialog;

    private void showErrorDialog(String title, String message) {

        // With no host activity there is no context to build the dialog, so the call does nothing.
        if (getActivity() == null) {
            return;
        }
        DialogProvider.DialogBuilder builder = DialogProvider.createBuilder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setType(DialogProvider.DialogType.ERROR);
        builder.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                errorDialog.dismiss();
            }
        });
        errorDialog = builder.build();
        // A null result from build is skipped.
        if (errorDialog != null) {
            errorDialog.show();
        }
    }

    /**
     * Maps Calendar's 0-based month to an English name; 0 and any value outside 0 to 11 give
     * January.
     */
    private static String monthName(int month) {
        switch (month) {
            case 1:
                return "February";
            case 2:
                return "March";
            case 3:
                return "April";
            case 4:
                return "May";
            case 5:
                return "June";
            case 6:
                return "July";
            case 7:
                return "August";
            case 8:
                return "September";
            case 9:
                return "October";
            case 10:
                return "November";
            case 11:
                return "December";
            case 0:
            default:
                return"January";
        }
    }

    /**
     * Orders payment rows newest first. compare(a, b) returns Long.compare(b's time, a's time), so
     * for times 5 and 9 it returns 1 and the 9 row sorts ahead. Long.compare avoids the overflow a
     * subtraction could hit.
     */
    public final class PaymentComparator implements Comparator {

        public final int compare(Object previousDate, Object nextDate) {
            return this.compareByTimeDesc((PaymentEntry) previousDate, (PaymentEntry) nextDate);
        }

        private static int compareByTimeDesc(PaymentEntry previousDate, PaymentEntry nextDate) {
            return Long.compare(nextDate.getTimestamp(), previousDate.getTimestamp());
        }
    }

    /**
     * The same newest-first order by timestamp, applied to PackageData share rows.
     */
    public final class ShareComparator implements Comparator {

        public final int compare(Object previousDate, Object nextDate) {
            return this.compareByDateDesc((PackageData) previousDate, (PackageData) nextDate);
        }

        private static int compareByDateDesc(PackageData previousDate, PackageData nextDate) {
            return Long.compare(nextDate.getTimestamp(), previousDate.getTimestamp());
        }
    }
}
