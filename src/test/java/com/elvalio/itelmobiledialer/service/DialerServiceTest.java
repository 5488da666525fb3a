/*
 * Runs DialerService against SwitchStub on a local port, with USER and PEER registered in
 * StubAccounts, and drives it through the same local broadcasts and IntentUtil calls the screens
 * use. setUp points the switch_port preference at the stub and records every DASHBOARD_INTENT
 * broadcast. Each test calls startRegistered, then sends commands and polls with waitFor, which
 * idles the main looper so the service's posted work runs. Results are read from StubAccounts
 * balances, SIPProvider's static fields, DialerDatabase rows and the activities the service
 * starts. PeerClient registers PEER directly over masked UDP, so a test can exchange messages with
 * USER through the switch.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.dialer.DialpadActivity;
import com.elvalio.itelmobiledialer.dialogues.SMSResendDialog;
import com.elvalio.itelmobiledialer.home.AppContactsFragment;
import com.elvalio.itelmobiledialer.home.ContactDetailsActivity;
import com.elvalio.itelmobiledialer.home.FakeContactsProvider;
import com.elvalio.itelmobiledialer.home.HostActivity;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.permissions.VideoPermissionRequestActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.builder.SecureChannel;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubAccounts;
import stubs.server.SwitchStub;

/** The dialer service against the switch replacement, through the screens' own commands. */
@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest {
    private static final String USER = "8801711000001";
    private static final String PEER = "8801711000002";

    private SwitchStub stub;
    private ServiceController<DialerService> service;
    /**
     * Every DASHBOARD_INTENT broadcast in order of arrival, for tests that check what the screens
     * were told.
     */
    private final List<Intent> dashboard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = new SwitchStub();
        stub.start();
        // The stub's port is known only once it has started, and the service reaches the switch
        // through this preference.
        AppPreferences.putString("switch_port", String.valueOf(stub.port()));
        UserSession.setUsername(USER);
        UserSession.setPassword("1234");
        StubAccounts.register(USER, "1234");
        StubAccounts.register(PEER, "5678");
        DialerDatabase.getInstance(context()).close();
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dashboard.add(intent);
            }
        }, new IntentFilter(DialerService.DASHBOARD_INTENT));
    }

    @After
    public void tearDown() {
        // service stays null when startRegistered was never reached.
        if (service != null) {
            service.destroy();
        }
        stub.stop();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Only create is called, with no start command; the method returns once SIPProvider reports
     * that registration succeeded.
     */
    private void startRegistered() {
        service = Robolectric.buildService(DialerService.class).create();
        waitFor(() -> SIPProvider.registered);
    }

    /**
     * LocalBroadcastManager delivers through a handler on the main looper, so idling it makes the
     * receivers run before send returns.
     */
    private static void send(Intent command) {
        LocalBroadcastManager.getInstance(context()).sendBroadcast(command);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for at most 8 seconds in steps of 20 ms, then idles once more before asserting, so
     * work that finishes during that last idle still counts. An interrupt becomes an
     * AssertionError because the method declares no checked exceptions.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Waits until an activity start is recorded and then takes it off the queue, so successive
     * calls return successive starts.
     */
    private Intent startedNotice() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void registrationReachesTheScreens() {
        startRegistered();
        // A newly registered account with no credit must report "0.00" to the screens, and the
        // stun info must have IM set.
        waitFor(() -> dashboard.stream().anyMatch(i -> i.getBooleanExtra("com.elvalio.itelmobiledialer.message.update_registration_image", false)));
        assertTrue(dashboard.stream().anyMatch(i -> "0.00".equals(i.getStringExtra("com.elvalio.itelmobiledialer.message.update_balance"))));
        assertTrue(SIPProvider.getStunInfo().IM);

        IntentUtil.sendLogOut(context());
        waitFor(() -> !SIPProvider.registered);
        // An intent that lacks the extra reads as true and so does not match; only an explicit
        // false counts as the logout update.
        assertTrue(dashboard.stream().anyMatch(i -> i.hasExtra("com.elvalio.itelmobiledialer.message.update_registration_image")
                && !i.getBooleanExtra("com.elvalio.itelmobiledialer.message.update_registration_image", true)));
    }

    @Test
    public void registersOverEachStreamTransport() {
        // One service serves all three transports. The first pass starts it and later passes
        // restart the SIP provider under the new transport preference. Each pass adds 1 of credit
        // and asks for the balance, so seeing 1.00, 2.00 and then 3.00 shows that each request
        // went over that transport.
        for (String transport : new String[]{"tcp", "tls", "rtmp"}) {
            AppPreferences.putString("transport", transport);
            if (service == null) {
                startRegistered();
            } else {
                send(new Intent(DialerService.GUI_INTENT).putExtra("restart_sip_provider", ""));
                waitFor(() -> SIPProvider.registered);
            }
            StubAccounts.addCredit(USER, 1);
            send(new Intent(DialerService.GUI_INTENT).putExtra("UPDATE_BALANCE_PACKAGE", ""));
            String expected = transport.equals("tcp") ? "1.00" : transport.equals("tls") ? "2.00" : "3.00";
            waitFor(() -> expected.equals(SIPProvider.balance));
        }
        // Puts the transport preference back to udp once the loop is done.
        AppPreferences.putString("transport", "udp");
    }

    @Test
    public void callIsChargedPerMinute() {
        StubAccounts.addCredit(USER, 1);
        // With callSeconds at 1, the switch ends the call after one second.
        stub.callSeconds = 1;
        startRegistered();
        IntentUtil.sendPaidCall(context(), "+880 1711 999999");
        Intent notice = startedNotice();
        assertEquals("com.elvalio.itelmobiledialer.dialogues.CallFinishedDialog", notice.getComponent().getClassName());
        assertEquals("0:01", notice.getStringExtra("show_duration"));
        // The one-second call is charged as a full minute at 0.02, so the credit of 1 becomes
        // 0.98.
        assertEquals("Balance: 0.98 USD", notice.getStringExtra("message"));
        assertEquals(0.98, StubAccounts.get(USER).balance(), 1e-9);
        assertEquals("0.98", SIPProvider.balance);
        // The call log stores the dialled number as digits only: "+880 1711 999999" is logged as
        // "8801711999999", with 1 second of duration and a rate of 0.02.
        try (Cursor log = DialerDatabase.getInstance(context()).searchCallLogs("8801711999999")) {
            assertTrue(log.moveToFirst());
            assertEquals(1, log.getInt(log.getColumnIndex("duration")));
            assertEquals(0.02, log.getDouble(log.getColumnIndex("call_rate")), 1e-9);
        }
    }

    @Test
    public void videoCallIsPlacedOnceTheCameraIsAllowed() {
        StubAccounts.addCredit(USER, 1);
        stub.callSeconds = 1;
        startRegistered();
        IntentUtil.sendVideoCall(context(), "8801711999999");
        Intent ask = startedNotice();
        assertEquals(VideoPermissionRequestActivity.class.getName(), ask.getComponent().getClassName());
        // A video call first starts VideoPermissionRequestActivity. The test grants the
        // permissions, and the grant button then starts the service with an intent that
        // Robolectric does not deliver, so it is passed in through withIntent and startCommand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.getUngrantedCallVideoPermissions(context()));
        Robolectric.buildActivity(VideoPermissionRequestActivity.class, ask).setup().get().findViewById(R.id.grant_button).performClick();
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertEquals("com.elvalio.itelmobiledialer.dialogues.CallFinishedDialog", startedNotice().getComponent().getClassName());
    }

    @Test
    public void callWithoutCreditIsRefused() {
        startRegistered();
        send(new Intent(DialerService.GUI_INTENT).putExtra("startcall", "8801711999999"));
        Intent notice = startedNotice();
        assertEquals("com.elvalio.itelmobiledialer.dialogues.CallFinishedDialogLowBalance", notice.getComponent().getClassName());
        // With no credit the call is refused, and the notice's message is formatted with the
        // balance "0.00 USD".
        assertEquals(context().getString(com.airtel.airteltalk.R.string.call_refused_no_credit, "0.00 USD"), notice.getStringExtra("message"));
    }

    @Test
    public void smsInviteIsTakenAndCharged() {
        StubAccounts.addCredit(USER, 1);
        startRegistered();
        // to1 carries an array of recipients. The stub records each SMS it takes as an array with
        // the recipient at index 1 and the text at index 2, and 0.05 is taken from the credit of
        // 1.
        send(new Intent(DialerService.GUI_INTENT).putExtra("sendsms", "").putExtra("to1", new String[]{"447700900123"})
                .putExtra("compose", "Join me"));
        waitFor(() -> stub.smsTaken.size() == 1);
        assertEquals("447700900123", stub.smsTaken.get(0)[1]);
        assertEquals("Join me", stub.smsTaken.get(0)[2]);
        assertEquals(0.95, StubAccounts.get(USER).balance(), 1e-9);
    }

    @Test
    public void presenceChangeReachesSubscribers() throws Exception {
        startRegistered();
        try (PeerClient peer = new PeerClient()) {
            peer.request("SUBSCRIBE", USER, "\r\n");
            // The peer's SUBSCRIBE to USER gets a NOTIFY with Status 1. After the presence_status
            // preference is set to offline and changestatus is sent, the next NOTIFY carries
            // Status 4.
            assertEquals("1", SIPProvider.header(peer.receive("NOTIFY"), "Status"));
            AppPreferences.putString("presence_status", "offline");
            send(new Intent(DialerService.GUI_INTENT).putExtra("changestatus", ""));
            assertEquals("4", SIPProvider.header(peer.receive("NOTIFY"), "Status"));
            assertTrue(dashboard.stream().anyMatch(i -> i.hasExtra("changestatus")));

            send(new Intent(DialerService.GUI_INTENT).putExtra("KEY_SEND_SUBSCRIBE_FOR_NUMBER", PEER));
            // USER subscribes to PEER, which PeerClient has registered, so the stored status for
            // PEER becomes 1.
            waitFor(() -> Integer.valueOf(1).equals(SIPProvider.subscriberStatus.get(PEER)));
        }
    }

    @Test
    public void imsPassBetweenUsers() throws Exception {
        startRegistered();
        try (PeerClient peer = new PeerClient()) {
            IntentUtil.IntentSender.sendPair(IntentUtil.IntentType.OUTGOING_MESSAGE, PEER, "Hello Bob");
            shadowOf(Looper.getMainLooper()).idle();
            // The outgoing message reaches the peer with USER in From, and its text comes after
            // the blank line that ends the headers.
            String message = peer.receive("MESSAGE");
            assertEquals(USER, SIPProvider.header(message, "From"));
            assertTrue(message.endsWith("\r\n\r\nHello Bob"));

            // A headers part that starts with "\r\n" ends the headers at once, so the body is just
            // the text. The unseen count is read back as the string "1".
            peer.request("MESSAGE", USER, "\r\nHi Alice");
            waitFor(() -> "1".equals(DialerDatabase.getInstance(context()).getUnseenMessageCount()));
            try (Cursor row = context().openOrCreateDatabase("mobiledialer.db", 0, null)
                    .rawQuery("select messagecontent from messages where number = ? and messagetype = 1", new String[]{PEER})) {
                assertTrue(row.moveToFirst());
                assertEquals("Hi Alice", row.getString(0));
            }

            // A group message carries Group, Group-Name and Members headers, with the members
            // separated by ';'. The service must create group g1 named "Team" and store the
            // message under it.
            peer.request("MESSAGE", USER, "Group: g1\r\nGroup-Name: Team\r\nMembers: " + USER + ";" + PEER + "\r\n\r\nHi team");
            waitFor(() -> DialerDatabase.getInstance(context()).hasGroup("g1"));
            waitFor(() -> DialerDatabase.getInstance(context()).getGroupMessages("g1", 50).getCount() == 1);
            assertEquals("Team", DialerDatabase.getInstance(context()).getGroupName("g1"));
        }
    }

    @Test
    public void appUsersAreLearnedAtRegistrationAndWhenTheMirrorTakesThemIn() {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        contacts.add(1, "Alice", 0, "+447700900123");
        contacts.add(2, "Bob", 0, "+" + PEER);
        // Both contacts are loaded into the database, but only PEER has an account on the switch.
        // So after registration the app-contacts list holds a single row, with PEER in column 1.
        DialerDatabase.getInstance(context()).reloadContacts(contacts.phones());
        AppContactsFragment appContacts = new AppContactsFragment();
        HostActivity.show(appContacts);
        startRegistered();
        ListView list = (ListView) appContacts.getView();
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(PEER, ((Cursor) list.getAdapter().getItem(0)).getString(1));

        // a contact that the phone book gives after registration
        StubAccounts.register("8801711000003", "9012");
        contacts.add(3, "Carol", 0, "+8801711000003");
        // Creating ContactManagerService takes the new phone-book contact in, and the list grows
        // to 2 once that account is known.
        Robolectric.buildService(ContactManagerService.class).create();
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void anOpenContactFollowsItsPresence() throws Exception {
        FakeContactsProvider contacts = FakeContactsProvider.install();
        FakeContactsProvider.Contact bob = contacts.add(2, "Bob", 0, "+" + PEER);
        DialerDatabase.getInstance(context()).reloadContacts(contacts.phones());
        try (PeerClient peer = new PeerClient()) {
            startRegistered();
            // PEER is registered before USER, so the subscription finds it with status 1 and the
            // contact details show onlineStatus. A PUBLISH with Status 4 from the peer must then
            // hide it.
            waitFor(() -> Integer.valueOf(1).equals(SIPProvider.subscriberStatus.get(PEER)));
            ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class,
                    new Intent(context(), ContactDetailsActivity.class).putExtra("KEY_LOOKUP_KEY", bob.lookupKey)).setup().get();
            waitFor(() -> details.findViewById(R.id.onlineStatus).getVisibility() == View.VISIBLE);
            peer.request("PUBLISH", "switch", "Status: 4\r\n\r\n");
            waitFor(() -> details.findViewById(R.id.onlineStatus).getVisibility() == View.GONE);
        }
    }

    /** The deliverystatus of the sent message or group message with text. */
    private static int status(String text) {
        // union all reads both tables, and the first row wins; 0 stands for no message with that
        // text.
        try (Cursor row = DialerDatabase.getInstance(context()).getDbHelper().getReadableDatabase()
                .rawQuery("select deliverystatus from messages where messagecontent = ? union all"
                        + " select deliverystatus from group_messages where messagecontent = ?", new String[]{text, text})) {
            return row.moveToFirst() ? row.getInt(0) : 0;
        }
    }

    /** Types text in the chat that the service opened, sends it and leaves the chat. */
    private static ActivityController<MessageActivity> type(String text) {
        // The chat is built from the next recorded activity start, so this must follow the command
        // that opens the chat, with no other start in between. Pausing leaves the chat as a user
        // would.
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ((EditText) chat.get().findViewById(R.id.messageInput)).setText(text);
        chat.get().findViewById(R.id.sendButton).performClick();
        return chat.pause();
    }

    /** The second line of the chat's row at position: who sent it and, for a sent one, its state. */
    private static String sender(ActivityController<MessageActivity> chat, int position) {
        // The row is built straight from the adapter, so it can be read whether or not the list
        // has laid it out.
        ListView rows = chat.get().findViewById(R.id.chatList);
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void sentImsAndSmsGetTheSwitchsAnswerInTheirRows() throws Exception {
        startRegistered();
        IntentUtil.sendSms(context(), "447700900123");
        shadowOf(Looper.getMainLooper()).idle();
        type("See you");
        Intent resend = startedNotice();
        assertEquals(SMSResendDialog.class.getName(), resend.getComponent().getClassName());
        // The resend notice's request_id finds the stored message, whose packageName field holds
        // the sent text, and the row's status is 402.
        assertEquals("See you", DialerDatabase.getInstance(context()).getMessageByCallerId(resend.getStringExtra("request_id")).packageName);
        assertEquals(402, status("See you"));

        IntentUtil.sendIms(context(), PEER);
        shadowOf(Looper.getMainLooper()).idle();
        type("Are you there?");
        // While no peer is registered, the message to PEER gets status 480. Once PeerClient has
        // registered, the same kind of message gets 200 and no notice is started.
        waitFor(() -> status("Are you there?") == 480);
        try (PeerClient peer = new PeerClient()) {
            IntentUtil.sendIms(context(), PEER);
            shadowOf(Looper.getMainLooper()).idle();
            ActivityController<MessageActivity> chat = type("Hello Bob");
            waitFor(() -> status("Hello Bob") == 200);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            chat.resume();
            // Row 0 is the earlier message, which was not delivered, and row 1 is the one the peer
            // received.
            assertEquals("Me · not delivered", sender(chat, 0));
            assertEquals("Me · delivered", sender(chat, 1));
            chat.pause();

            // a group's message goes to each member under its row's Call-ID, and the row gets the answer
            DialerDatabase.getInstance(context()).createGroup("g2", "Pair", USER + ";" + PEER, USER, 1, "");
            send(new Intent(DialerService.GUI_INTENT).putExtra("startgroupims", "g2"));
            chat = type("Hi pair");
            waitFor(() -> status("Hi pair") == 200);
            assertEquals("Me · delivered", sender(chat.resume(), 0));
            chat.pause();
        }
    }

    @Test
    public void dialpadNumberWithTheInternationalPrefixIsConnected() {
        StubAccounts.addCredit(USER, 1);
        stub.callSeconds = 1;
        startRegistered();
        DialpadActivity dialpad = Robolectric.buildActivity(DialpadActivity.class).setup().get();
        ((TextView) dialpad.findViewById(R.id.dialedNumber)).setText("00447700900123");
        dialpad.findViewById(R.id.imageButtonCall).performClick();
        assertEquals("0:01", startedNotice().getStringExtra("show_duration"));
        assertEquals(0.97, StubAccounts.get(USER).balance(), 1e-9);
    }

    /** A second user, speaking the switch's UDP signalling directly. */
    private final class PeerClient implements AutoCloseable {
        private final DatagramSocket socket = new DatagramSocket();
        /**
         * The switch address on the loopback interface, at the port the stub was given.
         */
        private final InetSocketAddress switchAddress = new InetSocketAddress("127.0.0.1", stub.port());
        /**
         * Counts the requests sent; it numbers both the CSeq header and the Call-ID.
         */
        private int cseq;

        /**
         * Registers PEER in two steps. The first REGISTER has no credentials and receives a 401
         * carrying a Nonce. The second carries encodePassword of that nonce with PEER's password
         * and must receive a 200. Each receive blocks for at most 8 seconds.
         */
        PeerClient() throws Exception {
            socket.setSoTimeout(8000);
            request("REGISTER", "switch", "\r\n");
            String nonce = SIPProvider.header(receive("SIP/2.0 401"), "Nonce");
            request("REGISTER", "switch", "Authorization: " + NumberFormatter.encodePassword(nonce, PEER, "5678") + "\r\n\r\n");
            receive("SIP/2.0 200");
        }

        /**
         * Builds the request line and the From, To, Call-ID and CSeq headers, then appends the
         * caller's text, which must supply any further headers and the blank line. The whole
         * datagram is masked in place before it is sent.
         */
        void request(String method, String to, String headersAndBody) throws Exception {
            byte[] data = (method + " sip:" + to + " SIP/2.0\r\nFrom: " + PEER + "\r\nTo: " + to + "\r\nCall-ID: p" + (++cseq)
                    + "\r\nCSeq: " + cseq + " " + method + "\r\n" + headersAndBody).getBytes(StandardCharsets.UTF_8);
            SecureChannel.mask(data, 0, data.length);
            socket.send(new DatagramPacket(data, data.length, switchAddress));
        }

        /** The next message that starts with start; the ones before it are skipped. */
        String receive(String start) throws Exception {
            // Skips messages until one starts with the given text; a socket timeout after 8
            // seconds ends the wait. Each datagram goes into a 4096-byte buffer and is unmasked in
            // place with the same mask before it is decoded.
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                socket.receive(packet);
                SecureChannel.mask(packet.getData(), 0, packet.getLength());
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (message.startsWith(start)) {
                    return message;
                }
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
