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

import androidx.fragment.app.ListFragment;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.interfaces.Controllable;

/**
 * The dashboard's list of conversations, one-to-one and group, newest first, each with its last
 * message; a tap opens the chat.
 */
public class ImFragment extends ListFragment implements Controllable {
    private SimpleCursorAdapter adapter;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{"number", "messagecontent"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        setEmptyText(getString(R.string.no_conversations));
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getContentResolver().registerContentObserver(DialerDatabase.messageLogUri, true, observer);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    private void refresh() {
        if (adapter != null && getActivity() != null) {
            adapter.changeCursor(DialerDatabase.getInstance(getActivity()).getCombinedMessageLogs());
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
        Intent intent = new Intent(getActivity(), MessageActivity.class);
        if (groupId != null) {
            intent.putExtra("group_id", groupId);
        } else {
            intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", cursor.getString(cursor.getColumnIndex("number")));
        }
        startActivity(intent);
    }

    @Override
    public void onControlRequest(ControlRequestType type) {
        // The conversation list has no selection or delete mode to change.
    }
}
