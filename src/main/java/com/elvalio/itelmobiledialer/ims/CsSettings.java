/*
 * Reuses the ImsSettings chat screen for a group by overriding its hooks: the group id is the
 * target, group_messages columns feed the adapter, and the title is the group's name. It also
 * overrides the read marking, the query, the send path, file sharing and the contact-share intent.
 * super.onCreate reads the target from the "number" argument; when that is null, a new group is
 * created and its id is written back into the arguments. The static enabled and number fields
 * shadow the parent's, so only group chats set these.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.api.FileMessageApi;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.databaseentry.SubscriberInfo;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Group chat: the group's conversation from group_messages, with text sent to the group through
 * the dialer service. A file is uploaded to the file server and announced as "file:{{name,stored
 * name}}". Opened with a name and numbers, it first stores the new group.
 */
public class CsSettings extends ImsSettings {
    /** Set while a group chat is on screen, with the group's id. */
    public static boolean enabled = false;
    public static String number = "";

    /**
     * The group id travels under the same "number" key that ImsSettings.onCreate reads into
     * target.
     */
    public static CsSettings newInstance(String groupId) {
        CsSettings fragment = new CsSettings();
        Bundle args = new Bundle();
        args.putString("number", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    public static CsSettings newInstance(String groupName, ArrayList<String> numbers) {
        // Passing null as the id makes onCreate create and store a new group.
        CsSettings fragment = newInstance(null);
        fragment.getArguments().putString("groupname", groupName);
        fragment.getArguments().putStringArrayList("numbers", numbers);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These must be set here, before onCreateView, because the parent builds its adapter from
        // contentColumn and reads typeColumn in its binder and download.
        contentColumn = "messagecontent";
        typeColumn = "messagetype";
        if (target == null) {
            // The new group id is the user name followed by the current time in milliseconds.
            // Writing it back into the arguments lets a recreated fragment reuse this group
            // instead of creating another.
            target = UserSession.getUserName() + System.currentTimeMillis();
            DialerDatabase.getInstance(getActivity()).createGroup(target, getArguments().getString("groupname"),
                    TextUtils.join(";", getArguments().getStringArrayList("numbers")), UserSession.getUserName(), 1, "");
            getArguments().putString("number", target);
        }
    }

    @Override
    protected String title() {
        return DialerDatabase.getInstance(getActivity()).getGroupName(target);
    }

    @Override
    protected void setShown(boolean shown) {
        // Overrides the parent's hook so that CsSettings.enabled and CsSettings.number are set,
        // not the one-to-one fields in ImsSettings.
        enabled = shown;
        number = shown ? target : "";
    }

    @Override
    protected void markRead(DialerDatabase db) {
        db.markGroupMessagesRead(target);
    }

    @Override
    protected Cursor query(DialerDatabase db) {
        return db.getGroupMessages(target, 50);
    }

    @Override
    protected void send(String text) {
        // The sender's name is the user name rather than the target. The number is then set to the
        // group id so saveGroupMessage files it under this group.
        SubscriberInfo message = sentMessage(target, UserSession.getUserName(), text);
        message.number = target;
        DialerDatabase.getInstance(getActivity()).saveGroupMessage(message);
        // presenceNote, built by sentMessage, goes along as the message's id.
        IntentUtil.IntentSender.sendPair(IntentUtil.IntentType.OUTGOING_GROUP_MESSAGE, target, text, message.presenceNote);
    }

    @Override
    protected void sendFile(String path) {
        // The message id for the upload is the group id plus the current time. On success the
        // callback sends the announcement as a normal group message through send.
        FileMessageApi.uploadFile(null, target, path, new File(path).getName(), target + System.currentTimeMillis(),
                (toUser, toGroup, fileName, filePath, caption, msgId, uploaded) -> {
                    // isAdded is checked because the upload can finish after the fragment is
                    // detached, when send would have no activity for the database call.
                    if (uploaded && isAdded()) {
                        send("file:{{" + caption + "," + fileName + "}}");
                    }
                }, (msgId, progress) -> { });
    }

    @Override
    protected Intent shareContactIntent() {
        // Same share screen as one-to-one chat, but keyed by KEY_GROUP_ID instead of
        // KEY_PHONE_NUMBER.
        return new Intent(getActivity(), ShareMultipleContactInChatActivity.class).putExtra("KEY_GROUP_ID", target);
    }
}
