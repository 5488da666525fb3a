/*
 * Tests how ReveFirebaseMessagingService handles pushes by type: "1" pushes start DialerService,
 * or open the splash screen when startup permissions are missing, "3" pushes notify only for a
 * number saved as a contact, and "4" pushes post a notification and save the text in
 * DialerDatabase. Each push is a messaging-event intent delivered to the service through
 * startCommand, the same route the Firebase library uses, and the results are read back from
 * Robolectric's shadows of the application and the NotificationManager.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.home.FakeContactsProvider;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReveFirebaseMessagingServiceTest {
    /**
     * Robolectric gives each test its own application, so started services, started activities and
     * notifications recorded in one test do not reach the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String type, String number, String message, String callId) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "sender")
                .putExtra("type", type).putExtra("number", number).putExtra("message", message).putExtra("CallID", callId);
        // Every call builds and creates a new service instance, so repeated pushes share no
        // service state.
        Robolectric.buildService(ReveFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void callPushWakesTheDialerService() {
        // Granting every startup permission first means the call push goes on to DialerService
        // instead of the splash screen.
        shadowOf(app).grantPermissions(PermissionHelper.getUngrantedStartupPermissions(app));
        push("1", "8801711000004", "", "call-1");

        // getNextStartedService removes the intent from Robolectric's queue as it reads it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DialerService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("got_push"));
    }

    @Test
    public void callPushWithoutPermissionsOpensTheSplashOnceThenWakesTheService() throws Exception {
        // One controller serves both pushes so that they reach the same service instance.
        ServiceController<ReveFirebaseMessagingService> service = Robolectric.buildService(ReveFirebaseMessagingService.class).create();
        Intent call = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "sender").putExtra("type", "1");
        service.withIntent(call).startCommand(0, 1);
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // This waits on the real clock, so the test takes more than a second to run.
        Thread.sleep(1100);
        service.withIntent(call).startCommand(0, 2);
        assertEquals(DialerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void signupPushIsNotifiedOnlyForAContact() {
        // Only the second number is saved as a contact, so the first push must produce no
        // notification.
        FakeContactsProvider.install().add(1, "Alice", 0, "8801711000006");
        push("3", "8801711000007", "8801711000007 joined", "");
        push("3", "8801711000006", "8801711000006 joined", "");

        assertEquals(1, notifications().size());
        // The notification title is the pushed number, not the contact's name.
        assertEquals("8801711000006", shadowOf(notifications().getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void messagePushIsNotifiedAndStored() {
        push("4", "8801711000005", "See you at six", "message-1");

        assertEquals(1, notifications().size());
        // The text is stored in the packageName field and looked up by the push's CallID.
        assertEquals("See you at six", DialerDatabase.getInstance(app).getMessageByCallerId("message-1").packageName);
    }
}
