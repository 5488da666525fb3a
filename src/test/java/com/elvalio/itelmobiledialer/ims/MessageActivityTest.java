/*
 * Robolectric tests of the messaging screens: one-to-one and group chats, new chats, the
 * conversation list, and attachments from the file chooser and Google Drive. Each test seeds
 * messages or groups through DialerDatabase, then opens MessageActivity directly or through what
 * the service starts. Each test checks what the chat sends by reading the local broadcasts
 * captured in sent. Work is driven by idling the main looper, and waitFor polls where a result
 * arrives later.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.databaseentry.SubscriberInfo;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.fileutility.FileChooserActivity;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DrivePickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubAccounts;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    /**
     * Every broadcast on the dialer GUI action, in arrival order. Tests read the last one to see
     * what the chat asked the service to send.
     */
    private final List<Intent> sent = new ArrayList<>();
    private Application app;

    @Before
    public void listenToTheService() {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    @After
    public void closeDatabase() {
        DialerDatabase.getInstance(app).close();
    }

    /**
     * setup runs the activity through create, start and resume. Idling then runs whatever it
     * posted, such as loading the conversation.
     */
    private static MessageActivity open(Intent intent) {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sends one message the way a user does, then idles so the send and the list update run.
     */
    private static void type(MessageActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.messageInput)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rows(MessageActivity activity) {
        return ((ListView) activity.findViewById(R.id.chatList)).getAdapter().getCount();
    }

    /** Taps the chat's attach button and the choice which (0 a file, 1 Google Drive); gives the screen it starts. */
    private static Intent attach(MessageActivity activity, int which) {
        activity.findViewById(R.id.attachButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Allows up to 800 tries of 10 ms, about 8 seconds. The condition is asserted once more at the
     * end, so a timeout fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The text of a list row's line (android.R.id.text1 or text2). */
    private static String rowText(ListView list, int position, int line) {
        // Builds a fresh row view with no convert view, so it works even if the list was never
        // laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(line)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void oneToOneChatShowsTheConversationAndSendsThroughTheService() {
        // A stored incoming message. In these tests name carries the sender and lookupKey the
        // body, as the last test shows by reusing a sent text as lookupKey.
        SubscriberInfo received = new SubscriberInfo();
        received.name = "8801700000002";
        received.lastOnlineTime = 1000;
        received.lookupKey = "hello";
        received.presenceState = 1;
        received.presenceNote = "in-1";
        DialerDatabase.getInstance(app).saveReceivedMessage(received);

        // The service is created before sendIms. The chat intent it leads to is read back from the
        // application after idling, and the service is destroyed at the end.
        ServiceController<DialerService> dialer = Robolectric.buildService(DialerService.class).create();
        IntentUtil.sendIms(app, "8801700000002");
        shadowOf(Looper.getMainLooper()).idle();
        MessageActivity activity = open(shadowOf(app).getNextStartedActivity());
        // Opening a one-to-one chat sets the static ImsSettings to that number.
        assertTrue(ImsSettings.enabled);
        assertEquals("8801700000002", ImsSettings.number);
        assertEquals(1, rows(activity));
        // the message field has the row's width on a 320 px screen
        assertEquals(320, activity.findViewById(R.id.messageInput).getWidth());

        type(activity, "hi there");
        // Only the first two entries of the outgoingmessage array, the number and the text, are
        // checked.
        assertArrayEquals(new String[]{"8801700000002", "hi there"}, Arrays.copyOf(sent.get(sent.size() - 1).getStringArrayExtra("outgoingmessage"), 2));
        assertEquals(2, rows(activity));
        ListView list = activity.findViewById(R.id.chatList);
        assertEquals("Me · sending", rowText(list, 1, android.R.id.text2));

        // a file picked in the chooser goes to the number as a file
        Intent chooser = attach(activity, 0);
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser returns a file URI, and the outgoingfile request carries its path,
        // /sdcard/photo.jpg.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/photo.jpg")));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"8801700000002", "/sdcard/photo.jpg"}, sent.get(sent.size() - 1).getStringArrayExtra("outgoingfile"));
        dialer.destroy();
    }

    @Test
    public void aFileFromGoogleDriveIsPickedInTheChatAndSent() throws Exception {
        // Marks external storage mounted, since the picked drive file is copied there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file is placed in the folder DriveId.folder() gives, and the picker then offers it
        // as its first item.
        File plan = new File(DriveId.folder(), "plan.txt");
        plan.getParentFile().mkdirs();
        Files.write(plan.toPath(), "the plan".getBytes());
        ServiceController<DialerService> dialer = Robolectric.buildService(DialerService.class).create();
        IntentUtil.sendIms(app, "8801700000002");
        shadowOf(Looper.getMainLooper()).idle();
        MessageActivity activity = open(shadowOf(app).getNextStartedActivity());

        Intent pick = attach(activity, 1);
        DrivePickerActivity picker = Robolectric.buildActivity(DrivePickerActivity.class, pick).setup().get();
        picker.getListView().performItemClick(null, 0, 0);
        // The picker's own result code and intent are handed back to the chat, as if the picker
        // had returned.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The picked file is copied into google_drive_files on external storage, and that copy's
        // path is what gets sent.
        File copy = new File(Environment.getExternalStorageDirectory(), "google_drive_files/plan.txt");
        assertArrayEquals(new String[]{"8801700000002", copy.getPath()}, sent.get(sent.size() - 1).getStringArrayExtra("outgoingfile"));
        assertEquals("the plan", new String(Files.readAllBytes(copy.toPath())));

        // a file that the drive no longer holds can't be sent
        plan.delete();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("This file cannot be sent.", ShadowToast.getTextOfLatestToast());
        dialer.destroy();
    }

    @Test
    public void groupChatSendsToTheGroup() {
        // Creates group g1 named Family, with its members separated by semicolons.
        DialerDatabase.getInstance(app).createGroup("g1", "Family", "8801700000002;8801700000003", "8801700000001", 1, "");
        MessageActivity activity = open(new Intent(app, MessageActivity.class).putExtra("group_id", "g1"));
        // A group chat sets the static CsSettings to the group id.
        assertTrue(CsSettings.enabled);
        assertEquals("g1", CsSettings.number);
        assertEquals("Family", activity.getTitle().toString());

        type(activity, "dinner at 8");
        // This test broadcasts nothing before the send, so the group message is the first
        // broadcast captured.
        assertArrayEquals(new String[]{"g1", "dinner at 8"}, Arrays.copyOf(sent.get(0).getStringArrayExtra("outgoinggroupmessage"), 2));
        assertEquals(1, rows(activity));
    }

    @Test
    public void newChatOpensTheChatWithTheTypedNumber() {
        // With no number or group extra, the activity shows the new-chat form.
        MessageActivity activity = open(new Intent(app, MessageActivity.class));
        ((EditText) activity.findViewById(R.id.newChatNumber)).setText("8801700000004");
        activity.findViewById(R.id.startChatButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("8801700000004", next.getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber"));
    }

    @Test
    public void conversationListOpensEachChat() {
        SubscriberInfo direct = new SubscriberInfo();
        direct.name = "8801700000002";
        direct.lastOnlineTime = 1000;
        direct.lookupKey = "file:{{photo.jpg,8801700000002-photo.jpg}}";
        direct.presenceNote = "in-1";
        DialerDatabase.getInstance(app).saveReceivedMessage(direct);
        SubscriberInfo group = new SubscriberInfo();
        group.name = "8801700000003";
        group.number = "g1";
        group.lastOnlineTime = 2000;
        group.lookupKey = "dinner at 8";
        group.presenceNote = "in-2";
        // The group message is newer (2000 against 1000), so it forms the first conversation row.
        DialerDatabase.getInstance(app).saveGroupMessage(group);

        FragmentActivity dashboard = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImFragment conversations = new ImFragment();
        dashboard.getSupportFragmentManager().beginTransaction().add(android.R.id.content, conversations).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = conversations.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // a file message shows by its file name
        assertEquals("photo.jpg", rowText(list, 1, android.R.id.text2));

        // Row 0 opens the group chat by its id, and row 1 opens the one-to-one chat by its number.
        list.performItemClick(null, 0, 0);
        assertEquals("g1", shadowOf(dashboard).getNextStartedActivity().getStringExtra("group_id"));
        list.performItemClick(null, 1, 1);
        assertEquals("8801700000002", shadowOf(dashboard).getNextStartedActivity()
                .getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber"));
    }

    @Test
    public void theMessagePageStartsANewChatAndAGroupNamedInTheList() {
        // Binding to DialerService returns a real service binder, so the dashboard can bind during
        // setup.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class),
                Robolectric.buildService(DialerService.class).get().onBind(null));
        UserSession.setUsername("8801700000001");
        // Turns on IM in the shared STUN info; the test turns it off again at the end.
        SIPProvider.getStunInfo().IM = true;
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        dashboard.findViewById(R.id.rlNavMessage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On the message page, the add action starts MessageActivity with the new-chat form.
        shadowOf(dashboard).clickMenuItem(R.id.action_add);
        Intent newChat = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), newChat.getComponent().getClassName());

        // A group name plus comma-separated numbers in the new-chat form starts a group chat.
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, newChat).setup();
        ((EditText) chat.get().findViewById(R.id.newChatGroupName)).setText("Team");
        ((EditText) chat.get().findViewById(R.id.newChatNumber)).setText("8801700000002, 8801700000003");
        chat.get().findViewById(R.id.startChatButton).performClick();
        // The chat started by the button is delivered to the same activity instance as a new
        // intent.
        chat.newIntent(shadowOf(chat.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CsSettings.enabled);
        assertEquals("Team", chat.get().getTitle().toString());
        // The group id is generated, so it is read from CsSettings. The members come back split on
        // the comma, without the space.
        assertArrayEquals(new String[]{"8801700000002", "8801700000003"}, DialerDatabase.getInstance(app).getGroupNumbers(CsSettings.number));

        type(chat.get(), "hello team");
        assertArrayEquals(new String[]{CsSettings.number, "hello team"}, Arrays.copyOf(sent.get(sent.size() - 1).getStringArrayExtra("outgoinggroupmessage"), 2));
        ImFragment conversations = (ImFragment) dashboard.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ImFragment).findFirst().get();
        // The dashboard's conversation list shows the new group by its name in the top row.
        assertEquals("Team", rowText(conversations.getListView(), 0, android.R.id.text1));
        SIPProvider.getStunInfo().IM = false;
    }

    @Test
    public void aGroupFileShowsByItsNameAndDownloadsWhenTapped() throws Exception {
        // Stub HTTP servers and an account registered with the same credentials as the session let
        // the file upload and download run.
        StubServers.http();
        StubAccounts.register("8801700000001", "secret");
        UserSession.setUsername("8801700000001");
        UserSession.setPassword("secret");
        DialerDatabase.getInstance(app).createGroup("g1", "Family", "8801700000002;8801700000003", "8801700000001", 1, "");
        ServiceController<DialerService> dialer = Robolectric.buildService(DialerService.class).create();
        // The startgroupims broadcast makes the service start the group chat, which is read back
        // below.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startgroupims", "g1"));
        shadowOf(Looper.getMainLooper()).idle();
        MessageActivity activity = open(shadowOf(app).getNextStartedActivity());

        File note = new File(Files.createTempDirectory("files").toFile(), "note.txt");
        Files.write(note.toPath(), "a short note".getBytes());
        Intent chooser = attach(activity, 0);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
        // The file row may not exist after one idle, so the test polls for it.
        waitFor(() -> rows(activity) == 1);
        ListView list = activity.findViewById(R.id.chatList);
        assertEquals("note.txt", rowText(list, 0, android.R.id.text1));

        // the same file from another member is fetched into the received files when its row is tapped
        SubscriberInfo received = new SubscriberInfo();
        received.name = "8801700000002";
        received.number = "g1";
        received.lastOnlineTime = System.currentTimeMillis();
        // The other member's message reuses the body just sent, so it refers to the same uploaded
        // file.
        received.lookupKey = sent.get(sent.size() - 1).getStringArrayExtra("outgoinggroupmessage")[1];
        received.presenceState = 1;
        received.presenceNote = "in-3";
        DialerDatabase.getInstance(app).saveGroupMessage(received);
        waitFor(() -> rows(activity) == 2);
        list.performItemClick(null, 1, 1);
        File saved = new File(ProfilePictureManager.getReceivedDirectory(), "note.txt");
        // Tapping the row downloads into the received directory, and a toast ending in the saved
        // path marks completion.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith(saved.getPath()));
        assertEquals("a short note", new String(Files.readAllBytes(saved.toPath())));
        dialer.destroy();
    }
}
