/*
 * Shows the messages for one target from the dialer database and refreshes them through a content
 * observer while resumed. New text is saved locally, then handed to the dialer service. The
 * protected hooks title, setShown, markRead, query, send, sendFile and shareContactIntent, plus
 * the contentColumn and typeColumn names, let CsSettings reuse the screen for groups. Attached
 * files come back through onActivityResult or from the activity via forwardResult, and shared
 * contacts through forwardContacts. Tapping a received file message downloads its file.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.api.FileMessageApi;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.databaseentry.SubscriberInfo;
import com.elvalio.itelmobiledialer.fileutility.FileChooserActivity;
import com.elvalio.itelmobiledialer.fileutility.FileFilters;
import com.elvalio.itelmobiledialer.profile.ProfilePictureManager;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.MessageContentUtil;
import com.google.android.gms.drive.DrivePickerActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * One-to-one chat: the conversation with one number from the messages table, and a field whose
 * text goes out through the dialer service (as an SMS when opened for SMS). A picked file goes to
 * the number peer to peer, a shared contact as a "contact:{{name,number}}" message.
 */
public class ImsSettings extends Fragment implements View.OnClickListener {
    /** Set while a one-to-one chat is on screen, with the number it is with. */
    public static boolean enabled = false;
    public static String number = "";

    /**
     * Request code for the file chooser started from this fragment, so its result comes back to
     * this fragment's onActivityResult.
     */
    protected static final int PICK_FILE = 1;

    /**
     * For one-to-one chat this is the peer's number; CsSettings replaces it with a group id.
     */
    protected String target;
    /**
     * Subclasses must change these in onCreate, before onCreateView builds the adapter and its
     * binder from them.
     */
    protected String contentColumn = "content";
    protected String typeColumn = "type";
    private boolean isSms;
    private EditText input;
    private SimpleCursorAdapter adapter;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }
    };

    public static ImsSettings newInstance(String number, boolean isSms) {
        ImsSettings fragment = new ImsSettings();
        Bundle args = new Bundle();
        args.putString("number", number);
        args.putBoolean("sms", isSms);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "sms" argument reads as false, which is how CsSettings ends up on the non-SMS
        // path.
        target = getArguments().getString("number");
        isSms = getArguments().getBoolean("sms");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        input = view.findViewById(R.id.messageInput);
        view.findViewById(R.id.sendButton).setOnClickListener(this);
        view.findViewById(R.id.attachButton).setOnClickListener(this);
        view.findViewById(R.id.shareContactButton).setOnClickListener(this);
        // The adapter starts empty; refresh supplies the cursor once the fragment resumes.
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{contentColumn, "number"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        // The second line names the sender: the number for a received message, "Me" and whether the
        // switch took it (still waiting below 200, delivered at 200, refused above) for a sent one.
        // A file message shows by its file name.
        adapter.setViewBinder((rowView, cursor, column) -> {
            // The first line shows the message content, except that a file message shows only its
            // file name.
            if (rowView.getId() != android.R.id.text2) {
                if (!MessageContentUtil.isFileMessage(cursor.getString(column))) {
                    return false;
                }
                ((TextView) rowView).setText(MessageContentUtil.parseFileMessage(cursor.getString(column)));
                return true;
            }
            // Type 1 marks a received row. The sent status picks the label: for example, 199 reads
            // as waiting, 200 as delivered, and 201 as refused.
            boolean received = cursor.getInt(cursor.getColumnIndex(typeColumn)) == 1;
            int status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
            ((TextView) rowView).setText(received ? cursor.getString(column) : getString(R.string.chat_me,
                    getString(status < 200 ? R.string.chat_waiting : status == 200 ? R.string.chat_delivered : R.string.chat_refused)));
            return true;
        });
        ListView chatList = view.findViewById(R.id.chatList);
        chatList.setAdapter(adapter);
        // Every row is clickable, but download ignores rows that are not received file messages.
        chatList.setOnItemClickListener((list, row, position, id) -> download((Cursor) adapter.getItem(position)));
        // title is a hook: the number here, the group name in CsSettings.
        getActivity().setTitle(title());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The order is: flag this chat as on screen, mark its messages read, start observing, then
        // load the list.
        setShown(true);
        markRead(DialerDatabase.getInstance(getActivity()));
        getActivity().getContentResolver().registerContentObserver(DialerDatabase.messageLogUri, true, observer);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        setShown(false);
        // The unregister pairs with the register in onResume, so no refresh runs while paused.
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Releases the cursor; the adapter is null if the view was never built.
            adapter.changeCursor(null);
        }
    }

    protected String title() {
        return target;
    }

    /** A received file message's file is fetched from the file server into the received files' folder. */
    private void download(Cursor row) {
        // Only received rows (type 1) whose content is a file message are downloaded.
        String content = row.getString(row.getColumnIndex(contentColumn));
        if (row.getInt(row.getColumnIndex(typeColumn)) != 1 || !MessageContentUtil.isFileMessage(content)) {
            return;
        }
        File file = new File(ProfilePictureManager.getReceivedDirectory(), MessageContentUtil.parseFileMessage(content));
        // The server's name for the file lies between the last comma and the closing "}}". For
        // example, "file:{{cat.jpg,abc123}}" yields "abc123", while the local file is named from
        // parseFileMessage.
        FileMessageApi.downloadFile(content.substring(content.lastIndexOf(',') + 1, content.length() - 2), file, content, false,
                (msgId, downloaded, thumbnail) -> {
                    // The toast is only shown while the fragment is still attached, since the
                    // download can finish after it has left.
                    if (downloaded && isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.chat_file_saved, file.getPath()), Toast.LENGTH_SHORT).show();
                    }
                }, (msgId, progress) -> { });
    }

    protected void setShown(boolean shown) {
        enabled = shown;
        number = shown ? target : "";
    }

    protected void markRead(DialerDatabase db) {
        db.markMessagesRead(target);
    }

    protected Cursor query(DialerDatabase db) {
        return db.getMessagesByNumber(target);
    }

    /**
     * Final, so both the observer and onResume go through one path, and subclasses change only
     * what query returns. changeCursor closes the previous cursor.
     */
    final void refresh() {
        if (adapter != null && getActivity() != null) {
            adapter.changeCursor(query(DialerDatabase.getInstance(getActivity())));
        }
    }

    /** The message is kept as sent by this user (type 0, not yet delivered), then handed to the service with its row's id. */
    protected void send(String text) {
        // For one-to-one chat, the target is also stored as the message's name.
        SubscriberInfo message = sentMessage(target, target, text);
        DialerDatabase.getInstance(getActivity()).saveMessage(message);
        // isSms, fixed from the arguments, decides between an SMS and a message through the dialer
        // service.
        if (isSms) {
            IntentUtil.IntentSender.sendSmsWithType(target, text, message.presenceNote);
        } else {
            IntentUtil.IntentSender.sendPair(IntentUtil.IntentType.OUTGOING_MESSAGE, target, text, message.presenceNote);
        }
    }

    /** A message of text from this user under name to target, kept as sent (type 0, not yet delivered). */
    public static SubscriberInfo sentMessage(String target, String name, String text) {
        SubscriberInfo message = new SubscriberInfo();
        message.name = name;
        message.lastOnlineTime = System.currentTimeMillis();
        message.subscriberType = 0;
        message.lookupKey = text;
        message.presenceState = 0;
        // The id is the target, the send time and the text's hash joined as text. For example,
        // target "555", time 1000 and hash 7 give "55510007".
        message.presenceNote = target + message.lastOnlineTime + text.hashCode();
        message.maxPresence = -1;
        return message;
    }

    protected void sendFile(String path) {
        // The path goes to the service to be sent to the number directly; CsSettings overrides
        // this to upload the file instead.
        IntentUtil.IntentSender.sendPair(IntentUtil.IntentType.OUTGOING_FILE, target, path);
    }

    protected Intent shareContactIntent() {
        return new Intent(getActivity(), ShareMultipleContactInChatActivity.class).putExtra("KEY_PHONE_NUMBER", target);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sendButton) {
            // The text is trimmed, so all-blank input sends nothing, and the field is cleared only
            // after a send.
            String text = input.getText().toString().trim();
            if (text.length() > 0) {
                send(text);
                input.setText("");
            }
        } else if (view.getId() == R.id.attachButton) {
            // A file from the phone, or one picked from Google Drive, whose result MessageActivity takes.
            new AlertDialog.Builder(getActivity()).setItems(R.array.chat_attach_choices, (dialog, which) -> {
                if (which == 0) {
                    startActivityForResult(new Intent(getActivity(), FileChooserActivity.class), PICK_FILE);
                } else {
                    // The Drive picker is started by the activity with request code 10223, so its
                    // result does not reach this fragment's onActivityResult.
                    getActivity().startActivityForResult(new Intent(getActivity(), DrivePickerActivity.class), 10223);
                }
            }).show();
        } else {
            // Any other clicked view is the share-contact button; the share screen is chosen by
            // the shareContactIntent hook.
            startActivity(shareContactIntent());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without data are ignored. A path that cannot be resolved
        // arrives as null and is dropped by forwardResult.
        if (requestCode == PICK_FILE && resultCode == Activity.RESULT_OK && data != null) {
            forwardResult(8, FileFilters.getPath(getActivity(), data.getData()));
        }
    }

    /** Type 8 is a file to send. */
    public void forwardResult(int type, String value) {
        // Any type other than 8 is ignored.
        if (type == 8 && value != null) {
            sendFile(value);
        }
    }

    public void forwardContacts(ArrayList<String> contactNumbers) {
        for (String contactNumber : contactNumbers) {
            // Each number is used as both the card's name and its number, and goes as a separate
            // message; an empty list sends nothing.
            send("contact:{{" + contactNumber + "," + contactNumber + "}}");
        }
    }

    /** Back always leaves the chat. */
    public boolean handleBack() {
        return true;
    }
}
