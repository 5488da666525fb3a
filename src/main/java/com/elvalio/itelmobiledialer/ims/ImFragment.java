/*
 * Shows the combined message logs from the dialer database in a list. A view binder replaces a
 * group row's number with the group's name and a file message's text with its file name. A content
 * observer on the message log URI reloads the list while the fragment is resumed, and onResume
 * reloads once to catch changes missed while paused. A tap opens MessageActivity for either the
 * group or the number, and refresh opens a fresh MessageActivity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.interfaces.Refreshable;
import com.elvalio.itelmobiledialer.util.MessageContentUtil;

/**
 * The dashboard's list of conversations, one-to-one and group, newest first, each with its last
 * message; a tap opens the chat.
 */
public class ImFragment extends ListFragment implements Controllable, Refreshable {
    private SimpleCursorAdapter adapter;
    /**
     * The handler is on the main looper, so reload runs on the UI thread and can swap the
     * adapter's cursor.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{"number", "messagecontent"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        // A group's row is named by the group's name; a file message shows by its file name.
        adapter.setViewBinder((view, cursor, column) -> {
            // Only the text2 line is checked for file messages; its value goes through
            // parseFileMessage.
            if (view.getId() == android.R.id.text2 && MessageContentUtil.isFileMessage(cursor.getString(column))) {
                ((TextView) view).setText(MessageContentUtil.parseFileMessage(cursor.getString(column)));
                return true;
            }
            String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
            // Returning false leaves the adapter's default binding, so one-to-one rows keep their
            // number and non-file text shows as stored.
            if (view.getId() != android.R.id.text1 || groupId == null) {
                return false;
            }
            ((TextView) view).setText(DialerDatabase.getInstance(getActivity()).getGroupName(groupId));
            return true;
        });
        setEmptyText(getString(R.string.no_conversations));
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The true flag also delivers changes on URIs below messageLogUri. The observer is
        // unregistered in onPause, so changes only reload the list while this page is resumed.
        getActivity().getContentResolver().registerContentObserver(DialerDatabase.messageLogUri, true, observer);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Closes the last cursor; adapter is null if onActivityCreated never ran.
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    private void reload() {
        // Guards a call arriving before the adapter exists or after the fragment has left its
        // activity.
        if (adapter != null && getActivity() != null) {
            adapter.changeCursor(DialerDatabase.getInstance(getActivity()).getCombinedMessageLogs());
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
        Intent intent = new Intent(getActivity(), MessageActivity.class);
        // A non-null groupid marks a group conversation, which MessageActivity receives as
        // group_id; otherwise it gets the row's number.
        if (groupId != null) {
            intent.putExtra("group_id", groupId);
        } else {
            intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", cursor.getString(cursor.getColumnIndex("number")));
        }
        startActivity(intent);
    }

    /** The dashboard's add action on this page starts a new chat. */
    @Override
    public void refresh() {
        startActivity(new Intent(getActivity(), MessageActivity.class));
    }

    @Override
    public void onControlRequest(ControlRequestType type) {
        // The conversation list has no selection or delete mode to change.
    }
}
