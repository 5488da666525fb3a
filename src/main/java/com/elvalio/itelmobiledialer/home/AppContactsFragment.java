/*
 * Builds a plain two-line ListView in code over a SimpleCursorAdapter that shows each subscriber
 * row's name and number. The current filter is kept in a field, so every reload queries with the
 * same text. Reloads come on resume, on a search from the dashboard, and on a change under the
 * subscriber Uri. The content observer is registered when the view is created and unregistered
 * when it is destroyed.
 */
package com.elvalio.itelmobiledialer.home;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.interfaces.ContactAddListener;
import com.elvalio.itelmobiledialer.util.CallUtil;

/**
 * The dashboard's app-contacts tab: the subscribers of the app, online ones first, narrowed by the
 * dashboard's search, and again when the subscribers change; a tap calls the subscriber through the app.
 */
public class AppContactsFragment extends Fragment implements ContactAddListener {
    private SimpleCursorAdapter adapter;
    /**
     * Starts empty, so loads before any search pass an empty filter to searchSubscribers.
     */
    private String filter = "";
    /** A subscriber that the service learns of shows at once. */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            applyFilter(filter);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{"name", "number"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor row = (Cursor) adapter.getItem(position);
                // The adapter item is its cursor moved to the tapped row, so the number is read
                // from that row.
                CallUtil.placeCall(getActivity(), row.getString(row.getColumnIndexOrThrow("number")), false);
            }
        });
        // With notifyForDescendants true, changes on Uris below subscriberUri also trigger a
        // reload.
        getActivity().getContentResolver().registerContentObserver(DialerDatabase.subscriberUri, true, observer);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        applyFilter(filter);
    }

    @Override
    public void applyFilter(String filter) {
        this.filter = filter;
        // The filter is stored even without a view, so onResume applies it later.
        if (adapter != null) {
            // changeCursor closes the previous cursor, so repeated reloads do not leave old
            // cursors open.
            adapter.changeCursor(DialerDatabase.getInstance(getActivity()).searchSubscribers(filter));
        }
    }

    @Override
    public void onDestroyView() {
        getActivity().getContentResolver().unregisterContentObserver(observer);
        // Null closes the last cursor. The adapter is then dropped, so a later search skips the
        // query through the null check in applyFilter.
        adapter.changeCursor(null);
        adapter = null;
        super.onDestroyView();
    }
}
