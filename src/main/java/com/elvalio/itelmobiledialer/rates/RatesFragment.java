/*
 * Shows a country list from a string-array resource and lets the user filter it by typing or by
 * speech, then opens RateListActivityKt for the tapped country. Each entry is split on commas into
 * a name and a dialing code. Typed text or a recognized phrase sets filterText and refreshes the
 * adapter, and getView then hides the rate part of rows that do not match. Voice input comes back
 * through onActivityResult and is submitted as a query, so it takes the same path as typed text. A
 * static field holds one shared instance, which onDestroy clears.
 */
package com.elvalio.itelmobiledialer.rates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

import java.lang.reflect.Field;

import app.logging.AppLogger;

public class RatesFragment extends Fragment {
    /**
     * Request code that onActivityResult checks to pick out the speech-recognizer reply.
     */
    private static final int REQUEST_CODE_VOICE_SEARCH = 123;

    /**
     * Shared instance handed out by getInstance.
     */
    private static Fragment instance;

    /**
     * Raw resource entries in the form name,code; filtering never removes any of them from the
     * adapter.
     */
    public String[] countryEntries;
    /**
     * Case-insensitive substring matched against whole entries; the empty default matches every
     * entry.
     */
    public String filterText = "";
    public ListView ratesListView;
    public ArrayAdapter<String> ratesAdapter;
    private SearchView searchView;
    private String selectedCountryName = "";
    private String username = null;

    public RatesFragment() {
        // Required empty public constructor
    }

    /**
     * Returns one shared fragment, created on the first call and reused on later calls until it is destroyed.
     */
    public static Fragment getInstance() {
        if (instance == null) {
            instance = new RatesFragment();
            return instance;
        } else {
            return instance;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_rates, container, false);

        // The cast assumes DashboardActivity hosts this fragment; any other host throws
        // ClassCastException here.
        final DashboardActivity activity = (DashboardActivity) getActivity();

        username = UserSession.getUsername();

        countryEntries = getResources().getStringArray(R.array.CountryNameAndCode);

        ratesAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, countryEntries) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // Recycled rows are reused as they are, so the root of list_item_rate must be a
                // FrameLayout for this cast to work.
                FrameLayout view = (FrameLayout) convertView;

                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) RatesFragment.this.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = (FrameLayout) inflater.inflate(R.layout.list_item_rate, null);
                }

                // Matching uses the whole entry, so a query such as "44" matches by dialing code
                // as well as by name. Rows that do not match stay in the list, and only their
                // hide_rate child is set GONE.
                if (countryEntries[position].toLowerCase().contains(filterText.toLowerCase()))
                    view.findViewById(R.id.hide_rate).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.hide_rate).setVisibility(View.GONE);


                // Every entry must contain a comma, because parts[1] is read without a length
                // check. Example: "United Kingdom,44" shows "United Kingdom" and "(+44)".
                String[] parts = countryEntries[position].split(",");
                TextView text1 = (TextView) view.findViewById(R.id.text1);
                TextView text2 = (TextView) view.findViewById(R.id.text2);
                text1.setText(parts[0]);
                text2.setText("(+" + parts[1] + ")");


                // The listener is replaced on each bind, so a recycled row reports its current
                // position.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] parts = getItem(position).split(",");
                        selectedCountryName = (parts.length > 0) ? parts[0] : "";
                        // Unlike getView, this takes the last comma part as the code. With no
                        // comma the code is empty, and the extra becomes just "+".
                        String selectedCountryCode = (parts.length > 1) ? parts[parts.length - 1] : "";

                        AppLogger.logDebug("CountryCode : " + selectedCountryCode);
                        AppLogger.logDebug("CountryName : " + selectedCountryName);

                        // Sends the name and the "+"-prefixed code, for example "+44", to the rate
                        // list screen.
                        Intent rateIntent = new Intent(getActivity(), RateListActivityKt.class);
                        rateIntent.putExtra("country_code", "+" + selectedCountryCode);
                        rateIntent.putExtra("country_name", selectedCountryName);
                        startActivity(rateIntent);
                    }
                });

                return view;
            }

        };

        ratesListView = (ListView) rootView.findViewById(R.id.rates_list_view);
        ratesListView.setAdapter(ratesAdapter);

        searchView = (SearchView) rootView.findViewById(R.id.search_rates);

        // Disable and blank out an internal image view of the search view via reflection
        try {

            // Reads SearchView's private mCloseButton field. If the field is missing or cannot be
            // accessed, the error is only logged and setup continues with the button unchanged.
            Field searchField = SearchView.class.getDeclaredField("mCloseButton");
            searchField.setAccessible(true);
            ImageView closeImage = (ImageView) searchField.get(searchView);
            if (closeImage != null) {
                closeImage.setEnabled(false);
                closeImage.setImageDrawable(getResources().getDrawable(android.R.drawable.screen_background_light_transparent));
            }
        } catch (NoSuchFieldException e) {
            AppLogger.logError(e, e.getMessage());
        } catch (IllegalAccessException e) {
            AppLogger.logError(e, e.getMessage());
        }

        // setIconified(false) shows the field expanded, and clearFocus afterwards drops any focus
        // it took.
        searchView.setIconified(false);
        searchView.setQueryHint(activity.getString(R.string.filter_rate_hint));
        searchView.clearFocus();

        // Both callbacks update filterText and call notifyDataSetChanged, which reruns getView to
        // recompute row visibility. Returning false leaves SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterText = query;
                ratesAdapter.notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filterText = query;
                ratesAdapter.notifyDataSetChanged();
                return false;
            }
        });

        ImageView searchByVoiceImageView = (ImageView) rootView.findViewById(R.id.searchByVoice);
        searchByVoiceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceSearch();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The identity check stops an older fragment from clearing a newer shared instance when it
        // is destroyed.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // region Voice search methods

    private void startVoiceSearch() {
        // Any failure to start recognition, such as no activity handling the intent, shows an
        // alert instead of propagating.
        try {
            Intent searchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            searchIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            startActivityForResult(searchIntent, REQUEST_CODE_VOICE_SEARCH);
        } catch (Exception ex) {
            showAlert(getString(R.string.speech_recognizer_is_not_available));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //If Voice recognition is successful then it returns RESULT_OK
        if (requestCode == REQUEST_CODE_VOICE_SEARCH) {

            if (resultCode == Activity.RESULT_OK) {

                // A RESULT_OK reply is assumed to carry data with at least one result, and only
                // the first is used. Submitting with true fires onQueryTextSubmit, so the spoken
                // text filters the list just as typed text does.
                String voiceText = (data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)).get(0);
                searchView.setQuery(voiceText, true);

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showAlert(String message) {
        // Skipped when the fragment is not attached, because the builder needs an activity.
        if (getActivity() != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(message);
            dialog.setNeutralButton(android.R.string.ok, null);
            AppLogger.logDebug("Showing alert dialog: " + message);
            dialog.create().show();
        }
    }

    // endregion

}
