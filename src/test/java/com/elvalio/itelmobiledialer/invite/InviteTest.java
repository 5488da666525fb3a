/*
 * Checks two invitation flows, each ending in SMS send commands that the app broadcasts to the
 * dialer service. The texted helper listens on the local broadcast action and records
 * "number:text" for each intent that carries a given key. The first test starts at the drawer's
 * invite page, opens the SMS invite screen, checks its layout and search, and expects each picked
 * number to be normalised with the stored country code. The second picks one contact through the
 * contact-selection fragment of the invite-friends screen and expects one message and an emptied
 * selection.
 */
package com.elvalio.itelmobiledialer.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.home.FakeContactsProvider;
import com.elvalio.itelmobiledialer.home.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** Each "number:text" that context sends to the dialer service under the SMS command key. */
    private static List<String> texted(Context context, String key) {
        // The list fills as broadcasts arrive, so the caller must register before triggering the
        // send and read the list after idling the looper.
        final List<String> texted = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the presence of the key matters; the number is the first element of "to1"
                // and the text is "compose".
                if (intent.hasExtra(key)) {
                    texted.add(intent.getStringArrayExtra("to1")[0] + ":" + intent.getStringExtra("compose"));
                }
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        return texted;
    }

    @Test
    public void theDrawersInvitePageOpensSmsInviteWhichTextsEachPickedNumber() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        contacts.add(1, "Alice", 0, "+44 7700 900001");
        contacts.add(2, "Bob", 0, "07700 900002");
        // The stored code "44" lets the domestic "07700 900002" be expected as "447700900002",
        // with its leading 0 dropped.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("user_country_code", "44").commit();

        HostActivity host = HostActivity.show(InviteFragment.getInstance());
        host.findViewById(R.id.invite_sms).performClick();
        // Robolectric only records the started intent, so the invite screen is built from it by
        // hand on the next line.
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(InviteSmsActivity.class.getName(), open.getComponent().getClassName());

        final InviteSmsActivity invite = Robolectric.buildActivity(InviteSmsActivity.class, open).setup().get();
        final RecyclerView list = invite.findViewById(R.id.contact_list);
        // Polls until both fake contacts are rows in the adapter.
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // As the window lays it out, the search field stands above the first row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View search = invite.findViewById(R.id.searchContacts);
        int[] field = new int[2];
        int[] row = new int[2];
        search.getLocationInWindow(field);
        list.getChildAt(0).getLocationInWindow(row);
        // Compares the field's bottom edge with the first row's top edge, both in window
        // coordinates.
        assertTrue(field[1] + search.getHeight() <= row[1]);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        // Listens for the "sendsms" command key, registered before the menu click that sends.
        final List<String> texted = texted(invite, "sendsms");
        shadowOf(invite).clickMenuItem(R.id.action_invite_by_sms);
        // The menu item opens a confirmation dialog, and nothing is texted until its OK button is
        // pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String body = invite.getString(R.string.sms_body);
        // Both picked numbers are sent, in either order, because only containment is checked.
        assertEquals(2, texted.size());
        assertTrue(texted.contains("447700900001:" + body));
        assertTrue(texted.contains("447700900002:" + body));
        // The search narrows the list, and erased text lists everyone again.
        ((SearchView) search).setQuery("al", false);
        // "al" matches Alice alone, leaving one row.
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 1);
        ((SearchView) search).setQuery("", false);
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void inviteFriendsTextsTheInvitationToEachPickedContact() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        contacts.add(1, "Alice", 0, "+44 7700 900001");
        // Copies the fake provider's phones into the app database that the invite-friends screen
        // reads.
        DialerDatabase.getInstance(RuntimeEnvironment.getApplication()).reloadContacts(contacts.phones());
        InviteFriendsActivity friends = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        final List<String> texted = texted(friends, "sendsmsWithType");

        View send = friends.findViewById(R.id.bSendRequestAndShareNow);
        // The first press brings up the contact picker fragment, which is then looked up by its
        // tag.
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListFragment picker = (ListFragment) friends.getSupportFragmentManager().findFragmentByTag(ContactSelectionFragment.getFragmentTag());
        // Picks row 0 (Alice) through the list callback, as a tap on the row would.
        picker.onListItemClick(picker.getListView(), null, 0, 0);
        // With a contact picked, the send button must be shown before the second press.
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one message, with the "+44" number reduced to digits.
        assertEquals(Collections.singletonList("447700900001:" + friends.getString(R.string.invitationText)), texted);
        // Sending clears the selection.
        assertTrue(friends.getSelectedContacts().isEmpty());
    }
}
