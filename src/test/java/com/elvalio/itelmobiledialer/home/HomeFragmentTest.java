/*
 * Drives the home page with one contact and one stored call log entry. It checks the three tabs,
 * and that a search query swaps the tabbed contents for search results and back. It also checks
 * that tapping the last-missed-call banner broadcasts a call to the stored number.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.MissedCallCounter;
import com.elvalio.itelmobiledialer.databaseentry.DataRecord;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void tabsSearchAndTheMissedCallBannerCallingBack() throws Exception {
        FakeContactsProvider.install().add(1, "Alice", 0, "+44 7700 900001");
        DataRecord missed = new DataRecord();
        missed.name = "447700900002";
        missed.flags = 2;
        missed.timestamp = 2000L;
        // The stored entry plus the incremented counter give the banner a call to show. Its name
        // field holds the number that the tap must call back.
        DialerDatabase.getInstance(RuntimeEnvironment.getApplication()).insertCallLog(missed);
        MissedCallCounter.incrementMissedCallCount();
        // SIPProvider.balance is static, so the test clears it at the end to keep it from carrying
        // into other tests.
        SIPProvider.balance = "1.00";

        HostActivity host = HostActivity.show(HomeFragment.newInstance());
        ViewPager pager = host.findViewById(R.id.homeViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(host.getString(R.string.title_tab_recents), pager.getAdapter().getPageTitle(1));

        ((SearchView) host.findViewById(R.id.searchContacts)).setQuery("Ali", false);
        // A non-empty query shows the search results and hides the tabbed contents; clearing the
        // query brings the contents back.
        assertEquals(View.VISIBLE, host.findViewById(R.id.search_result).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.contents).getVisibility());
        ((SearchView) host.findViewById(R.id.searchContacts)).setQuery("", false);
        assertEquals(View.VISIBLE, host.findViewById(R.id.contents).getVisibility());

        final List<String> calls = new ArrayList<>();
        // The dialer's GUI actions go out as local broadcasts on this action, so this receiver
        // collects each startcall extra.
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("startcall")) {
                    calls.add(intent.getStringExtra("startcall"));
                }
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        host.findViewById(R.id.lastMissedCall).performClick();
        // LocalBroadcastManager delivers through the main looper, so the test idles until the call
        // arrives.
        HostActivity.waitFor(() -> calls.size() == 1);
        assertEquals("447700900002", calls.get(0));
        SIPProvider.balance = "";
    }
}
