/*
 * Seeds three contacts straight into the dialer database, then drives the multi-contact share
 * screen for one chat recipient and checks what it broadcasts to the dialer service. A local
 * broadcast receiver collects the string-array extra of each outgoing-message intent, so every
 * shared contact can be checked as its own [recipient, payload] pair. The dialer service is
 * created before the activity and destroyed at the end, and the database singleton is closed after
 * each test.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareMultipleContactInChatActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        // The database is obtained per application, and the test writes to it directly, so it is
        // closed once the test ends.
        DialerDatabase.getInstance(app).close();
    }

    /**
     * Inserts one row into the "contacts" table, using the number as the processed number and the
     * contact id and deriving the lookup key from it, so "8801700000005" gets the key
     * "key-8801700000005".
     */
    private void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        values.put("processed_number", number);
        values.put("lookup_key", "key-" + number);
        values.put("contact_id", number);
        DialerDatabase.getInstance(app).getDbHelper().getWritableDatabase().insert("contacts", null, values);
    }

    @Test
    public void eachPickedContactGoesToTheChatAsItsOwnMessage() {
        addContact("Alex", "8801700000005");
        addContact("Bina", "8801700000006");
        addContact("Chen", "8801700000007");
        List<String[]> sent = new ArrayList<>();
        // Registered before the activity starts so that no send is missed; each broadcast adds its
        // "outgoingmessage" array in arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringArrayExtra("outgoingmessage"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        ServiceController<DialerService> dialer = Robolectric.buildService(DialerService.class).create();
        // The "KEY_PHONE_NUMBER" extra names the chat the contacts are shared into, and it
        // reappears as the first element of every sent array.
        ShareMultipleContactInChatActivity activity = Robolectric.buildActivity(ShareMultipleContactInChatActivity.class,
                new Intent(app, ShareMultipleContactInChatActivity.class).putExtra("KEY_PHONE_NUMBER", "8801700000002")).setup().get();
        // Drains the main looper so the contact list is filled before rows are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView contacts = (ListView) activity.findViewById(android.R.id.list);
        // Clicks toggle selection: 0 on, 2 on, 0 off, 1 on, which leaves rows 2 and 1 picked, so
        // the size is 2.
        contacts.performItemClick(null, 0, 0);
        contacts.performItemClick(null, 2, 2);
        contacts.performItemClick(null, 0, 0);
        contacts.performItemClick(null, 1, 1);
        assertEquals(2, activity.getSelectedContacts().size());
        activity.findViewById(R.id.bShareContact).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // The expected payload is "contact:{{name,number}}", and the messages follow click order:
        // Chen (row 2) before Bina (row 1).
        assertArrayEquals(new String[]{"8801700000002", "contact:{{Chen,8801700000007}}"}, sent.get(0));
        assertArrayEquals(new String[]{"8801700000002", "contact:{{Bina,8801700000006}}"}, sent.get(1));
        // Exactly two broadcasts, one per picked contact, with none for the deselected Alex.
        assertEquals(2, sent.size());
        // Both are in the sender's own conversation, once.
        assertEquals(2, DialerDatabase.getInstance(app).getMessagesByNumber("8801700000002").getCount());
        dialer.destroy();
    }
}
