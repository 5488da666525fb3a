/*
 * Binds the settings screen's widgets to one private preferences file. Each widget is first filled
 * from its stored value, with false, an empty string or position 0 when nothing is stored yet.
 * Checkboxes and the language spinner write through as soon as they change. The country-code field
 * is saved only when the fragment pauses, stripped to digits.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;

/**
 * Sets the "MobileDialer" preferences read elsewhere: autostart (AutoStart), integratewithdialer
 * (InternationalCallReceiver), integratewithsms (DialerDatabase), user_country_code (dialling
 * normalisation) and language_iso (OnboardingActivity).
 */
public class SettingsFragment extends Fragment {
    private SharedPreferences preferences;
    private EditText userCountryCode;

    public static Fragment getInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Fetched before the bind calls below, which read and write through this field.
        preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        bindCheckBox(view, R.id.cbAutoStart, "autostart");
        bindCheckBox(view, R.id.cbIntegrateWithDialer, "integratewithdialer");
        bindCheckBox(view, R.id.cbIntegrateWithSms, "integratewithsms");
        userCountryCode = view.findViewById(R.id.etUserCountryCode);
        userCountryCode.setText(preferences.getString("user_country_code", ""));
        Spinner language = view.findViewById(R.id.spLanguage);
        // The stored value is the spinner position itself, so reordering the spinner's entries
        // changes which language a saved value selects.
        language.setSelection(preferences.getInt("language_iso", 0));
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putInt("language_iso", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        // Saving on pause stores the field whenever the user leaves the screen, not on each
        // keystroke; for example "+91 " is stored as "91".
        super.onPause();
        // Digits only, as the dialling code is prepended to numbers that start with a trunk 0.
        preferences.edit().putString("user_country_code", userCountryCode.getText().toString().replaceAll("\\D", "")).apply();
    }

    /**
     * Fills the box from the stored boolean, false when absent, and writes each later toggle back
     * at once with apply. The key is therefore only created after the first change.
     */
    private void bindCheckBox(View view, int id, final String key) {
        CheckBox checkBox = view.findViewById(id);
        checkBox.setChecked(preferences.getBoolean(key, false));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> preferences.edit().putBoolean(key, isChecked).apply());
    }
}
