/*
 * Shows the country list in a plain ListView. A tap returns that Country as a Parcelable extra
 * with RESULT_OK; backing out leaves the result as RESULT_CANCELED.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the countries; the one tapped goes back to the caller as the extra KEY_COUNTRY.
 */
public class CountrySelectionActivity extends Activity {
    public static final String KEY_COUNTRY = "KEY_COUNTRY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // The adapter shows each Country's toString, which reads "Name (+code)".
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, CountryCodeMap.countries));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the same list the adapter shows, so it maps straight to the tapped
            // country.
            setResult(RESULT_OK, new Intent().putExtra(KEY_COUNTRY, CountryCodeMap.countries.get(position)));
            finish();
        });
        setContentView(list);
    }
}
