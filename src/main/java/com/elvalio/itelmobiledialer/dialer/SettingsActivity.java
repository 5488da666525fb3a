/*
 * Shows the settings screen full-window by placing a new SettingsFragment in the activity's
 * content view.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts SettingsFragment, opened from the dashboard's settings item.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the earlier fragment itself, so adding one
        // only on first creation avoids two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.getInstance()).commit();
        }
    }
}
