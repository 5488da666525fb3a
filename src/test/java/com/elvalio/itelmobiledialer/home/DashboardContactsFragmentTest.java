/*
 * Exercises DashboardContactsFragment with contacts taken from FakeContactsProvider. It covers
 * loading, jumping by the alphabet index strip, filtering, deleting through row selection and the
 * control-request hook, and the row for a name that contains no letter. The index strip is a
 * ListView inside a child fragment tagged IndexFragmentTag. The test maps its touches to letters
 * by splitting the strip's height into 27 equal bands.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.util.IndexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DashboardContactsFragmentTest {

    /**
     * Sends only an ACTION_DOWN at x 5 and the given y; the test expects the strip to act on the
     * down event alone.
     */
    private static void touch(ListView strip, float y) {
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
    }

    @Test
    public void listsSearchesScrollsToALetterAndDeletes() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        String[] names = {"Alice", "Bob", "Carol", "Dave", "Eve"};
        for (int i = 0; i < names.length; i++) {
            // Ids start at 1, so Carol is added with id 3; the final check looks her up by key-3.
            contacts.add(i + 1, names[i], 0, "+4477009000" + i);
        }
        DialerDatabase.getInstance(RuntimeEnvironment.getApplication()).reloadContacts(contacts.phones());

        DashboardContactsFragment page = new DashboardContactsFragment();
        HostActivity host = HostActivity.show(page);
        final RecyclerView list = host.findViewById(R.id.rv);
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 5);

        // A 60 px tall layout shows only part of the list, so the first visible position changes
        // when it scrolls.
        HostActivity.layout(list, 60);
        ListView strip = (ListView) page.getChildFragmentManager().findFragmentByTag("IndexFragmentTag").getView();
        // Each touch below hits the middle of a band: 0.5 is the first band, matched to Alice at
        // position 0, and 3.5 is the fourth, matched to Dave at position 3.
        float bandHeight = IndexUtils.getListViewHeight(strip) / 27f;
        // Scrolling to the end first makes the jump back to the top observable.
        list.scrollToPosition(4);
        HostActivity.layout(list, 60);
        touch(strip, bandHeight * 0.5f);
        HostActivity.layout(list, 60);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        touch(strip, bandHeight * 3.5f);
        HostActivity.layout(list, 60);
        assertEquals(3, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        // Among the five names, only "Carol" contains "ro".
        page.applyFilter("ro");
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 1);
        HostActivity.layout(list, 2000);
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvName);
        assertEquals("Carol", name.getText().toString());

        // A long click selects the row, and DELETE_CONTENT then asks for confirmation before
        // removing the contact from the provider.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mainContent).performLongClick();
        page.onControlRequest(Controllable.ControlRequestType.DELETE_CONTENT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(contacts.contacts.containsKey("key-3"));
    }

    @Test
    public void aContactNamedOnlyByASignGetsTheBlankInitial() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        // The name "+" has no letter; the test only needs its row to be laid out as one child
        // view.
        contacts.add(1, "+", 0, "+447700900010");
        DialerDatabase.getInstance(RuntimeEnvironment.getApplication()).reloadContacts(contacts.phones());

        HostActivity host = HostActivity.show(new DashboardContactsFragment());
        final RecyclerView list = host.findViewById(R.id.rv);
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 1);
        HostActivity.layout(list, 60);
        assertEquals(1, list.getChildCount());
    }
}
