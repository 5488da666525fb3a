/*
 * Checks that the settings screen writes its controls into the "MobileDialer" preferences that the
 * rest of the app reads.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.airtel.airteltalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void settingsWriteThePreferencesTheAppReads() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        ((CheckBox) activity.findViewById(R.id.cbAutoStart)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cbIntegrateWithDialer)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cbIntegrateWithSms)).setChecked(true);
        ((EditText) activity.findViewById(R.id.etUserCountryCode)).setText("+971");
        ((Spinner) activity.findViewById(R.id.spLanguage)).setSelection(1);
        // The test relies on pausing the activity to get the values written; the preferences are
        // read only afterwards.
        controller.pause();

        SharedPreferences preferences = activity.getSharedPreferences("MobileDialer", 0);
        assertTrue(preferences.getBoolean("autostart", false));
        assertTrue(preferences.getBoolean("integratewithdialer", false));
        assertTrue(preferences.getBoolean("integratewithsms", false));
        // The typed "+971" is stored without its plus, and spinner position 1 is stored as the int
        // 1.
        assertEquals("971", preferences.getString("user_country_code", ""));
        assertEquals(1, preferences.getInt("language_iso", 0));
    }
}
