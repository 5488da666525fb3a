/*
 * Checks ContactDetailsActivity and ShareSingleContactWithMultiplePersonActivity against a
 * FakeContactsProvider. The provider's phones are copied into DialerDatabase with reloadContacts,
 * and one number is marked as a subscriber. The first test walks the details screen through the
 * numbers it shows, the app-call action and its broadcast, starring, sharing and deletion. The
 * second shares a contact card with a picked app user and checks the outgoing message broadcast.
 * The third covers a contact with no numbers. Broadcasts are captured on the dialer GUI action by
 * receivers registered before the click.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsActivityTest {

    /**
     * Opens the details screen for a lookup key from the fake provider; idling lets work posted
     * during setup finish before the views are read.
     */
    private static ContactDetailsActivity open(String lookupKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class).putExtra("KEY_LOOKUP_KEY", lookupKey);
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    @Test
    public void showsTheNumbersCallsTheAppNumberAndStars() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        // Alice has two numbers, and only the first is registered as a subscriber. The
        // registration is in digits only while the contact stores "+44 7700 900001", and the
        // assertions below expect the two to match.
        FakeContactsProvider.Contact alice = contacts.add(1, "Alice", 0, "+44 7700 900001", "+44 7700 900009");
        DialerDatabase database = DialerDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Copies the fake provider's phones into the database so the contact rows exist before the
        // subscriber is added.
        database.reloadContacts(contacts.phones());
        database.addSubscriber("447700900001");

        ContactDetailsActivity details = open(alice.lookupKey);
        assertEquals("Alice", ((TextView) details.findViewById(R.id.tvContactDetailsContactName)).getText().toString());
        assertEquals(2, ((ListView) details.findViewById(R.id.lvContactDetailsPhoneNumbers)).getAdapter().getCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tvCall).getVisibility());
        // With a subscriber number present, the app-call action is shown and the invite action is
        // hidden.
        assertEquals(View.GONE, details.findViewById(R.id.tvInviteToApp).getVisibility());

        final List<String> started = new ArrayList<>();
        LocalBroadcastManager.getInstance(details).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.add(intent.getStringExtra("startcall"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        details.findViewById(R.id.tvCall).performClick();
        // The call goes out as a local broadcast carrying the number under startcall, in
        // digit-only form. waitFor covers delivery that happens later on the looper.
        HostActivity.waitFor(() -> started.size() == 1);
        assertEquals("447700900001", started.get(0));

        shadowOf(details).clickMenuItem(R.id.menuFavorite);
        // Starring must update both the fake provider's contact and the favourites search, where
        // an empty filter matches every favourite.
        assertEquals(1, alice.starred);
        assertEquals(1, database.searchFavouriteContacts("").getCount());

        shadowOf(details).clickMenuItem(R.id.menuShareContact);
        Intent share = shadowOf(details).getNextStartedActivity();
        // Sharing joins the stored numbers with ";" and keeps their original formatting.
        assertEquals("+44 7700 900001;+44 7700 900009", share.getStringExtra("CONTACT_NUMBER"));

        shadowOf(details).clickMenuItem(R.id.menuDeleteContact);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostActivity.waitFor(details::isFinishing);
        // Confirming the delete removes the contact from the fake provider by its lookup key.
        assertFalse(contacts.contacts.containsKey(alice.lookupKey));
    }

    @Test
    public void sharesTheContactCardWithThePickedAppUsers() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        contacts.add(1, "Alice", 0, "+447700900001");
        DialerDatabase database = DialerDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.reloadContacts(contacts.phones());
        database.addSubscriber("447700900001");

        final List<String[]> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringArrayExtra("outgoingmessage"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        // The card being shared, Bob, exists only in the extras; the list offers the app users it
        // can be sent to, here only Alice.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareSingleContactWithMultiplePersonActivity.class)
                .putExtra("CONTACT_NAME", "Bob").putExtra("CONTACT_NUMBER", "+447700900002");
        ShareSingleContactWithMultiplePersonActivity share = Robolectric.buildActivity(ShareSingleContactWithMultiplePersonActivity.class, intent).setup().get();
        ListView people = share.findViewById(R.id.lvPeople);
        assertEquals(1, people.getAdapter().getCount());
        people.setItemChecked(0, true);
        share.findViewById(R.id.bShareContact).performClick();
        HostActivity.waitFor(() -> sent.size() == 1);
        // The outgoing message array holds the recipient first and the body second.
        assertEquals("447700900001", sent.get(0)[0]);
        // The card body has the form contact:{{name,number}}.
        assertEquals("contact:{{Bob,+447700900002}}", sent.get(0)[1]);
    }

    @Test
    public void contactWithoutNumbersShowsNoNumberActions() {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        // Bob is added without any numbers.
        FakeContactsProvider.Contact bob = contacts.add(2, "Bob", 0);

        ContactDetailsActivity details = open(bob.lookupKey);
        assertEquals("Bob", ((TextView) details.findViewById(R.id.tvContactDetailsContactName)).getText().toString());
        // With no numbers, both the cellular-call and invite actions are hidden.
        assertEquals(View.GONE, details.findViewById(R.id.tvCellularCall).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.tvInviteToApp).getVisibility());
    }
}
