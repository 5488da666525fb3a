/*
 * Creates ContactManagerService over FakeContactsProvider and checks that it copies the contacts
 * that have a phone number into DialerDatabase. It must also take in a contact added after a
 * change notice, and leave exactly one alarm scheduled once it is destroyed. mirrored counts the
 * stored rows whose name matches, and an empty name matches all of them.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.home.FakeContactsProvider;
import com.elvalio.itelmobiledialer.home.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerServiceTest {

    /**
     * A null cursor counts as zero, so polling carries on instead of failing while nothing is
     * stored yet.
     */
    private static int mirrored(String name) {
        Cursor rows = DialerDatabase.getInstance(RuntimeEnvironment.getApplication()).searchContactsByName(name);
        if (rows == null) {
            return 0;
        }
        int count = rows.getCount();
        rows.close();
        return count;
    }

    @Test
    public void mirrorsContactsWithNumbersAndFollowsChanges() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        contacts.add(1, "Alice", 1, "+447700900001");
        // This contact has no number, so mirrored("") reaching 1 shows that it was left out.
        contacts.add(2, "Nobody", 0);

        ServiceController<ContactManagerService> service = Robolectric.buildService(ContactManagerService.class).create();
        HostActivity.waitFor(() -> mirrored("") == 1);
        assertEquals(1, mirrored("Alice"));
        // Only the first contact was added with 1 as its third argument, and exactly one favourite
        // is stored.
        assertEquals(1, DialerDatabase.getInstance(RuntimeEnvironment.getApplication()).searchFavouriteContacts("").getCount());

        contacts.add(3, "Bob", 0, "+447700900002");
        // changed notifies the provider's observers; the new contact must appear in the mirror
        // after it.
        contacts.changed();
        HostActivity.waitFor(() -> mirrored("Bob") == 1);

        service.destroy();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // After destroy exactly one alarm stays scheduled.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
