/*
 * Sends ordered NEW_OUTGOING_CALL broadcasts, as the system dialer does, for a signed-in user
 * whose country code is 880 and who has dialer integration on. The tests check how the app's
 * receiver treats each number. dial captures the broadcast's final result data, so null means the
 * number was taken from the system dialer and an unchanged number means the call went through. An
 * international number also starts DialerService and InternationalCallInterceptDialog, and that
 * dialog's positive button sends the digits on the local dialer GUI intent.
 */
package com.elvalio.itelmobiledialer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialogues.InternationalCallInterceptDialog;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InternationalCallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Result data that the final receiver of the last dial saw, after every other receiver had
     * run.
     */
    private String resultData;

    @Before
    public void signedInWithDialerIntegration() {
        UserSession.setUsername("8801711000001");
        UserSession.setPassword("secret");
        app.getSharedPreferences("MobileDialer", 0).edit()
                .putBoolean("integratewithdialer", true).putString("user_country_code", "880").commit();
        DialerService.outgoingCallAllowed = true;
    }

    private void dial(String number) {
        // The number goes in as the initial result data with RESULT_OK. The anonymous receiver
        // runs last, so getResultData there shows what the app's receiver left behind.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        resultData = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void internationalCallIsTakenFromTheDialerAndPlacedThroughTheApp() {
        dial("+971 50 123 4567");

        // Null result data means the app's receiver cleared the number, so the system dialer does
        // not place the call.
        assertNull(resultData);
        assertEquals(DialerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(InternationalCallInterceptDialog.class.getName(), offer.getComponent().getClassName());

        final String[] placed = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                placed[0] = intent.getStringExtra("startcall");
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        Robolectric.buildActivity(InternationalCallInterceptDialog.class, offer).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The number arrives as digits only: "+971 50 123 4567" loses its plus sign and spaces and
        // becomes "971501234567".
        assertEquals("971501234567", placed[0]);
    }

    @Test
    public void localCallGoesThroughUntouched() {
        dial("01711000002");

        // With country code 880, a local number that starts with 0 comes back unchanged and no
        // activity is started.
        assertEquals("01711000002", resultData);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
