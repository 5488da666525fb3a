/*
 * Exercises the recent-calls page over two logged calls, one of them to a known contact. It checks
 * that rows are newest first and show the contact's name or the formatted number, and that tapping
 * a row starts a call. It also covers single deletes, delete-mode deletes, live updates when a
 * call is logged, and name filtering.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataRecord;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.interfaces.Controllable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecentCallsFragmentTest {
    private DialerDatabase database;

    @Before
    public void setUp() {
        // Each test installs a fresh provider and database, and mirrors the contact into the app
        // database before any calls are logged.
        FakeContactsProvider contacts = FakeContactsProvider.install();
        contacts.add(1, "Alice", 0, "+44 7700 900001");
        database = DialerDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.reloadContacts(contacts.phones());
        log("447700900001", 0, 1000L);
        log("447700900002", 2, 2000L);
    }

    /**
     * Inserts one call log record: the number goes in name and the type in flags, and every call
     * gets the same startTime.
     */
    private void log(String number, int type, long date) {
        DataRecord call = new DataRecord();
        call.name = number;
        call.flags = (short) type;
        call.timestamp = date;
        call.startTime = 65;
        database.insertCallLog(call);
    }

    /**
     * Reads a row's name label. The view holder is null until the list has been laid out.
     */
    private static String name(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tvName)).getText().toString();
    }

    @Test
    public void listsCallsNewestFirstCallsDeletesAndFilters() throws Exception {
        final RecentCallsFragment page = new RecentCallsFragment();
        HostActivity host = HostActivity.show(page);
        final RecyclerView list = host.findViewById(R.id.recent_list);
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 2);
        HostActivity.layout(list, 2000);
        // The call at 2000 comes before the one at 1000. An unknown number shows formatted with
        // spaces, while a known one shows its contact name.
        assertEquals("+44 7700 900002", name(list, 0));
        assertEquals("Alice", name(list, 1));

        final List<String> started = new ArrayList<>();
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.add(intent.getStringExtra("startcall"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        // Tapping the row body broadcasts the stored digits, not the displayed name.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main_content).performClick();
        HostActivity.waitFor(() -> started.size() == 1);
        assertEquals("447700900001", started.get(0));

        ((RecentCallsFragment.RecentCallsAdapter) list.getAdapter()).onDeleteItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 1);

        // The new call shows up without reloading the page, so the list follows database changes.
        // At 3000 it becomes the top row.
        log("447700900003", 1, 3000L);
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 2);
        HostActivity.layout(list, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_content).performLongClick();
        // The first request the host recorded is the switch into delete mode.
        assertEquals(Controllable.ControlRequestType.CHANGE_GUI_TO_DELETE_MODE, host.requests.get(0));
        // The selected newer call is deleted, so the known contact's call is the one left.
        page.onControlRequest(Controllable.ControlRequestType.DELETE_CONTENT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 1);
        HostActivity.layout(list, 2000);
        assertEquals("Alice", name(list, 0));

        // No remaining row matches this filter, so the list empties.
        page.applyFilter("Bob");
        HostActivity.waitFor(() -> list.getAdapter().getItemCount() == 0);
    }
}
