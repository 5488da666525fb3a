/*
 * Checks the country rate list. setUp opens it with USD as the currency and clicks "B" in the
 * alphabet index, so that B countries are among the laid-out rows. Tests then expand a country's
 * row or filter the list through search. row finds a laid-out row by its country_name.
 * assertRatesShown polls until the row's mobile panel shows, because the rates load over HTTP
 * after the tap.
 */
package com.elvalio.itelmobiledialer.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RateListActivityKtTest {
    private RateListActivityKt activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        StubServers.http();
        // SIPProvider.currency is static and the expected rate texts end in " USD", so it is set
        // before the activity is built.
        SIPProvider.currency = "USD";
        activity = Robolectric.buildActivity(RateListActivityKt.class).setup().get();
        list = activity.findViewById(R.id.rvList);
        ViewGroup index = activity.findViewById(R.id.alphabetIndex);
        // Only the index entry whose text is "B" is clicked; idling afterwards lets the list lay
        // out the rows that the tests look up.
        for (int i = 0; i < index.getChildCount(); i++) {
            if (((TextView) index.getChildAt(i)).getText().toString().equals("B")) {
                index.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(String country) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.country_name)).getText().toString().equals(country)) {
                return row;
            }
        }
        return null;
    }

    private void assertRatesShown(String country, String landline, String mobile, String sms) throws InterruptedException {
        // Waits up to 200 × 50 ms for the mobile panel to become visible, looking the row up again
        // on each pass.
        for (int i = 0; i < 200 && row(country).findViewById(R.id.mobile_panel).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View row = row(country);
        // endsWith checks only the value and its currency, such as " 0.015 USD", and ignores any
        // label before it.
        assertTrue(((TextView) row.findViewById(R.id.land_phone_rate)).getText().toString().endsWith(landline));
        assertTrue(((TextView) row.findViewById(R.id.mobile_rate)).getText().toString().endsWith(mobile));
        assertTrue(((TextView) row.findViewById(R.id.sms_rate)).getText().toString().endsWith(sms));
        assertTrue(row.findViewById(R.id.sms_panel).getVisibility() == View.VISIBLE);
    }

    @Test
    public void tappedCountryShowsItsLowestRatesOrNone() throws Exception {
        assertNotNull(row("Bangladesh"));
        row("Bangladesh").findViewById(R.id.item_layout).performClick();
        assertRatesShown("Bangladesh", " 0.015 USD", " 0.02 USD", " 0.03 USD");

        row("Barbados").findViewById(R.id.item_layout).performClick();
        // A country without rates still shows its panels, each of them ending in " n/a".
        assertRatesShown("Barbados", " n/a", " n/a", " n/a");
    }

    @Test
    public void searchKeepsOnlyTheCountriesThatContainTheText() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        // Passing false means the query is not submitted, only typed. After idling, "kingdom"
        // leaves one adapter item, so the match ignores case.
        search.setQuery("kingdom", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(row("United Kingdom"));
    }
}
