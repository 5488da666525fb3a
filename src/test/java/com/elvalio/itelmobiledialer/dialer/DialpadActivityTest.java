/*
 * Drives the dialpad activity. A helper presses keys in the button table, and a receiver
 * registered in setUp collects the commands the activity broadcasts on the service's GUI action.
 * The tests check the country and rate shown while typing, the call command, recall of the last
 * number from the call log, and the error for a malformed number.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataRecord;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServers;

/** The dialpad: country, rate from the HTTP server, a call through the service, a bad number. */
@RunWith(RobolectricTestRunner.class)
public class DialpadActivityTest {

    private final List<Intent> commands = new ArrayList<>();
    private DialpadActivity dialpad;

    @Before
    public void setUp() throws Exception {
        // Starts the HTTP stub that the rate lookup queries, before the activity exists.
        StubServers.http();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter(DialerService.GUI_INTENT));
        dialpad = Robolectric.buildActivity(DialpadActivity.class).setup().get();
    }

    /** Presses the keys: digits, '*', '#', and '+' as a long press on 0. */
    private void type(String keys) {
        // Maps each key to a position in a 3×4 grid: '1'–'9' are 0–8, '*' is 9, '0' and '+' are
        // 10, and '#' is 11. For example, '5' is 4, row 1 column 1, and '+' is row 3 column 1,
        // pressed long.
        TableLayout table = dialpad.findViewById(R.id.tableLayout);
        for (char key : keys.toCharArray()) {
            int index = key == '*' ? 9 : key == '0' || key == '+' ? 10 : key == '#' ? 11 : key - '1';
            View button = ((TableRow) table.getChildAt(index / 3)).getChildAt(index % 3);
            if (key == '+') {
                button.performLongClick();
            } else {
                button.performClick();
            }
        }
    }

    @Test
    public void callShowsCountryAndRateAndGoesThroughTheService() throws Exception {
        type("+880");
        assertEquals("Bangladesh", ((TextView) dialpad.findViewById(R.id.country_name_textview)).getText().toString());
        type("1711999999");
        TextView rate = DialpadActivity.rateWindow.getContentView().findViewById(R.id.rate);
        long end = System.currentTimeMillis() + 8000;
        // The rate comes from the stub server off the main thread, so this polls for up to eight
        // seconds.
        while (!"2.00".equals(rate.getText().toString()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("2.00", rate.getText().toString());

        dialpad.findViewById(R.id.imageButtonCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The leading plus is dropped from the number the service receives.
        assertEquals("8801711999999", commands.get(0).getStringExtra("startpaidcall"));
    }

    @Test
    public void emptyFieldRecallsTheLastNumberDialled() {
        DialerDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        DataRecord log = new DataRecord();
        log.name = "+447700900123";
        log.timestamp = System.currentTimeMillis();
        DialerDatabase.getInstance(RuntimeEnvironment.getApplication()).insertCallLog(log);
        // With nothing typed, the call button fills in the logged number without its plus and
        // sends no command.
        dialpad.findViewById(R.id.imageButtonCall).performClick();
        assertEquals("447700900123", ((TextView) dialpad.findViewById(R.id.dialedNumber)).getText().toString());
        assertTrue(commands.isEmpty());
    }

    @Test
    public void invalidNumberGetsTheErrorMessage() {
        type("1#2");
        dialpad.findViewById(R.id.imageButtonCall).performClick();
        // "1#2" is rejected before any command is sent; only the error dialog appears.
        assertTrue(commands.isEmpty());
        ShadowAlertDialog error = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(dialpad.getString(R.string.makeSureNumberIsCorrect), error.getMessage().toString());
    }
}
