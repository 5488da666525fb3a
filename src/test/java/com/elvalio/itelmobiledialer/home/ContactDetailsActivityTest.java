package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsActivityTest {

    private static ContactDetailsActivity open(String lookupKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class).putExtra("KEY_LOOKUP_KEY", lookupKey);
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    @Test
    public void showsTheNumbersCallsTheAppNumberAndStars() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        FakeContactsProvider.Contact alice = contacts.add(1, "Alice", 0, "+44 7700 900001", "+44 7700 900009");
        DialerDatabase database = DialerDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.reloadContacts(contacts.phones());
        database.addSubscriber("447700900001");

        ContactDetailsActivity details = open(alice.lookupKey);
        assertEquals("Alice", ((TextView) details.findViewById(R.id.tvContactDetailsContactName)).getText().toString());
        assertEquals(2, ((ListView) details.findViewById(R.id.lvContactDetailsPhoneNumbers)).getAdapter().getCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tvCall).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.tvInviteToApp).getVisibility());

        final List<String> started = new ArrayList<>();
        LocalBroadcastManager.getInstance(details).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.add(intent.getStringExtra("startcall"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        details.findViewById(R.id.tvCall).performClick();
        HostActivity.waitFor(() -> started.size() == 1);
        assertEquals("447700900001", started.get(0));

        shadowOf(details).clickMenuItem(R.id.menuFavorite);
        assertEquals(1, alice.starred);
        assertEquals(1, database.searchFavouriteContacts("").getCount());
    }

    @Test
    public void contactWithoutNumbersShowsNoNumberActions() {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        FakeContactsProvider.Contact bob = contacts.add(2, "Bob", 0);

        ContactDetailsActivity details = open(bob.lookupKey);
        assertEquals("Bob", ((TextView) details.findViewById(R.id.tvContactDetailsContactName)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.tvCellularCall).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.tvInviteToApp).getVisibility());
    }
}
