/*
 * Opens the dashboard's rates page, which is navigation item 5, and types "desh" into its search
 * view. It then checks that rows of non-matching countries hide their rate area while a matching
 * one shows it. Last, tapping the matching row must start RateListActivityKt for that country's
 * code. Rows are built by calling the adapter's getView with positions found in countryEntries,
 * whose entries take the form "name,code".
 */
package com.elvalio.itelmobiledialer.rates;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RatesFragmentTest {

    @Test
    public void typedFilterHidesOtherCountriesAndARowOpensThatCountrysRates() throws Exception {
        StubServers.http();
        // The dashboard binds the dialer service; the service is not started here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DialerService.class),
                Robolectric.buildService(DialerService.class).get().onBind(null));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.selectNavigationItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        RatesFragment rates = (RatesFragment) RatesFragment.getInstance();
        ((SearchView) rates.getView().findViewById(R.id.search_rates)).setQuery("desh", false);

        ListView list = rates.getView().findViewById(R.id.rates_list_view);
        // Positions come from countryEntries, so rows are built whether or not the ListView has
        // laid them out.
        int bangladesh = Arrays.asList(rates.countryEntries).indexOf("Bangladesh,880");
        int belgium = Arrays.asList(rates.countryEntries).indexOf("Belgium,32");
        // "desh" does not occur in "Belgium", so its hide_rate view is GONE; it does occur in
        // "Bangladesh", whose row has it VISIBLE.
        assertEquals(View.GONE, rates.ratesAdapter.getView(belgium, null, list).findViewById(R.id.hide_rate).getVisibility());
        View row = rates.ratesAdapter.getView(bangladesh, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.hide_rate).getVisibility());

        row.performClick();
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        // Other activities can be recorded before the rate list, so recorded intents are skipped
        // until one targets RateListActivityKt.
        while (!RateListActivityKt.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(dashboard).getNextStartedActivity();
        }
        // The extra carries the entry's code with a plus sign: "Bangladesh,880" gives "+880".
        assertEquals("+880", opened.getStringExtra("country_code"));
        RateListActivityKt rateList = Robolectric.buildActivity(RateListActivityKt.class, opened).setup().get();
        // When opened with that code, the rate list holds a single country.
        assertEquals(1, ((RecyclerView) rateList.findViewById(R.id.rvList)).getAdapter().getItemCount());
    }
}
