/*
 * Checks that the favourites page lists only the starred contacts mirrored from the fake provider.
 * It then checks that deleting one in delete mode unstars it in the provider and removes it from
 * the app database.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.interfaces.Controllable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FavoriteContactsFragmentTest {

    @Test
    public void listsStarredContactsAndUnstarsTheRemovedOne() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        FakeContactsProvider.Contact alice = contacts.add(1, "Alice", 1, "+447700900001");
        contacts.add(2, "Bob", 0, "+447700900002");
        DialerDatabase database = DialerDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The page reads the app's mirror, not the provider, so the phone rows are loaded into it
        // first. Only the first contact is starred.
        database.reloadContacts(contacts.phones());

        FavoriteContactsFragment page = new FavoriteContactsFragment();
        HostActivity host = HostActivity.show(page);
        final RecyclerView list = host.findViewById(R.id.rv);
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // View holders exist only after layout, so the list is laid out before its rows are read.
        HostActivity.layout(list, 2000);
        assertEquals("Alice", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvName)).getText().toString());

        // A long click selects the row. DELETE_CONTENT then asks for confirmation, which the
        // positive button accepts.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        page.onControlRequest(Controllable.ControlRequestType.DELETE_CONTENT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 0);
        // The unstar reaches the provider through its update method.
        assertEquals(0, alice.starred);
        assertEquals(0, database.searchFavouriteContacts("").getCount());
    }
}
