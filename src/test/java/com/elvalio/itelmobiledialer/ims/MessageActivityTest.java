package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.databaseentry.SubscriberInfo;
import com.elvalio.itelmobiledialer.fileutility.FileChooserActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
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

    private static MessageActivity open(Intent intent) {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void type(MessageActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.messageInput)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rows(MessageActivity activity) {
        return ((ListView) activity.findViewById(R.id.chatList)).getAdapter().getCount();
    }

    @Test
    public void oneToOneChatShowsTheConversationAndSendsThroughTheService() {
        SubscriberInfo received = new SubscriberInfo();
        received.name = "8801700000002";
        received.lastOnlineTime = 1000;
        received.lookupKey = "hello";
        received.presenceState = 1;
        received.presenceNote = "in-1";
        DialerDatabase.getInstance(app).saveReceivedMessage(received);

        ServiceController<DialerService> dialer = Robolectric.buildService(DialerService.class).create();
        IntentUtil.sendIms(app, "8801700000002");
        shadowOf(Looper.getMainLooper()).idle();
        MessageActivity activity = open(shadowOf(app).getNextStartedActivity());
        assertTrue(ImsSettings.enabled);
        assertEquals("8801700000002", ImsSettings.number);
        assertEquals(1, rows(activity));

        type(activity, "hi there");
        assertArrayEquals(new String[]{"8801700000002", "hi there"}, Arrays.copyOf(sent.get(sent.size() - 1).getStringArrayExtra("outgoingmessage"), 2));
        assertEquals(2, rows(activity));

        // a file picked in the chooser goes to the number as a file
        activity.findViewById(R.id.attachButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/photo.jpg")));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"8801700000002", "/sdcard/photo.jpg"}, sent.get(sent.size() - 1).getStringArrayExtra("outgoingfile"));
        dialer.destroy();
    }

    @Test
    public void aDriveImportWithoutAFileEndsWithANotice() {
        MessageActivity activity = open(new Intent(app, MessageActivity.class)
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", "8801700000002"));
        activity.onActivityResult(10223, Activity.RESULT_OK, new Intent().putExtra("response_drive_id", "DriveId:abc"));
        assertEquals("This file cannot be sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupChatSendsToTheGroup() {
        DialerDatabase.getInstance(app).createGroup("g1", "Family", "8801700000002;8801700000003", "8801700000001", 1, "");
        MessageActivity activity = open(new Intent(app, MessageActivity.class).putExtra("group_id", "g1"));
        assertTrue(CsSettings.enabled);
        assertEquals("g1", CsSettings.number);

        type(activity, "dinner at 8");
        assertArrayEquals(new String[]{"g1", "dinner at 8"}, Arrays.copyOf(sent.get(0).getStringArrayExtra("outgoinggroupmessage"), 2));
        assertEquals(1, rows(activity));
    }

    @Test
    public void newChatOpensTheChatWithTheTypedNumber() {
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
        direct.lookupKey = "hello";
        direct.presenceNote = "in-1";
        DialerDatabase.getInstance(app).saveReceivedMessage(direct);
        SubscriberInfo group = new SubscriberInfo();
        group.name = "8801700000003";
        group.number = "g1";
        group.lastOnlineTime = 2000;
        group.lookupKey = "dinner at 8";
        group.presenceNote = "in-2";
        DialerDatabase.getInstance(app).saveGroupMessage(group);

        FragmentActivity dashboard = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImFragment conversations = new ImFragment();
        dashboard.getSupportFragmentManager().beginTransaction().add(android.R.id.content, conversations).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = conversations.getListView();
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        assertEquals("g1", shadowOf(dashboard).getNextStartedActivity().getStringExtra("group_id"));
        list.performItemClick(null, 1, 1);
        assertEquals("8801700000002", shadowOf(dashboard).getNextStartedActivity()
                .getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber"));
    }
}
