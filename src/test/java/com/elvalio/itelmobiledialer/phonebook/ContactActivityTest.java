/*
 * Opens the contact screen for a fake contact with two numbers, passing its lookup key and id as
 * extras, and checks the name, the one-letter portrait and a two-row number list.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.home.FakeContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    @Test
    public void showsTheContactAndItsNumbers() {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        // Contact 3 carries two numbers, so the numbers list must have two rows.
        FakeContactsProvider.Contact carol = contacts.add(3, "Carol", 0, "+447700900003", "+447700900033");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class)
                .putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.LookupKey", carol.lookupKey)
                .putExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", carol.id);
        ContactActivity screen = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        assertEquals("Carol", ((TextView) screen.findViewById(R.id.contactNameTxt)).getText().toString());
        // The portrait shows the first letter of the name, "C" for "Carol".
        assertEquals("C", ((TextView) screen.findViewById(R.id.portraitTxt)).getText().toString());
        assertEquals(2, ((ListView) screen.findViewById(R.id.lvNumbers)).getAdapter().getCount());
    }
}
