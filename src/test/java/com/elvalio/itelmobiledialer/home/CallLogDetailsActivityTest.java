/*
 * Follows a call from the recent calls list into CallLogDetailsActivity and back out through
 * deletion. A missed call is logged for a number that is in the fake contacts provider and marked
 * as a subscriber, then the recents row's contact image is clicked. The intent it starts is
 * replayed into the details activity, which must offer video, label the call and format its
 * duration. Deleting from the menu must then empty the call log. HostActivity provides the
 * hosting, layout and polling helpers used throughout.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.codec.CodecProbe;
import com.elvalio.itelmobiledialer.databaseentry.DataRecord;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallLogDetailsActivityTest {

    @Test
    public void opensFromAnUnsavedRecentCallListsItsCallsOffersVideoToASubscriberAndDeletesThem() throws Exception {
        // A subscriber in the phone's contacts whom the app's mirror of them does not hold yet.
        FakeContactsProvider.install().add(1, "Alex", 0, "447700900002");
        DialerDatabase database = DialerDatabase.getInstance(RuntimeEnvironment.getApplication());
        DataRecord call = new DataRecord();
        // The log row names the caller only by number, which is the unsaved case the test name
        // refers to.
        call.name = "447700900002";
        // flags 2 is the value the details list is expected to label as a missed call.
        call.flags = 2;
        call.timestamp = 5000L;
        // startTime 65 is expected to show as "1:05": minutes, then seconds padded to two digits.
        call.startTime = 65;
        database.insertCallLog(call);
        database.addSubscriber("447700900002");

        HostActivity host = HostActivity.show(new RecentCallsFragment());
        final RecyclerView recents = host.findViewById(R.id.recent_list);
        // The list loads asynchronously, so the test waits until the adapter holds the single row.
        HostActivity.waitFor(() -> recents.getAdapter().getItemCount() == 1);
        // Lays the list out 2000 px tall so its view holders exist for
        // findViewHolderForAdapterPosition.
        HostActivity.layout(recents, 2000);
        recents.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivPhoneContactImage).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(CallLogDetailsActivity.class.getName(), opened.getComponent().getClassName());

        // The app probes the video codecs at its start; a subscriber is offered video once that has run.
        HostActivity.waitFor(() -> CodecProbe.probed);
        // Building from the captured intent gives the details screen exactly the extras the
        // recents row sent.
        CallLogDetailsActivity details = Robolectric.buildActivity(CallLogDetailsActivity.class, opened).setup().get();
        assertEquals(View.VISIBLE, details.findViewById(R.id.video_call_to_contact).getVisibility());
        RecyclerView calls = HostActivity.layout((RecyclerView) details.findViewById(R.id.call_list), 2000);
        TextView type = calls.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.callType);
        TextView duration = calls.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.callDuration);
        assertEquals(details.getString(R.string.missed_call_calllog), type.getText().toString());
        assertEquals("1:05", duration.getText().toString());

        shadowOf(details).clickMenuItem(R.id.action_delete);
        // Confirming deletes the calls; the test waits for the activity to finish first, because
        // an empty search string matches every row, so a count of 0 means the log is empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostActivity.waitFor(details::isFinishing);
        assertEquals(0, database.searchCallLogs("").getCount());
    }
}
