/*
 * Fills a list with the dialer database's frequent callers, showing each number with its call
 * count beneath it. A tap places a call through CallUtil. The cursor is fetched fresh on every
 * resume and released when the view goes away, so the adapter never keeps a cursor past the view's
 * life.
 */
package com.elvalio.itelmobiledialer.home;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.util.CallUtil;

/**
 * The home screen's speed-dial tab: the numbers called most often, busiest first; a tap calls the
 * number through the app.
 */
public class SpeedDialFragment extends Fragment {
    private SimpleCursorAdapter adapter;

    public static SpeedDialFragment newInstance() {
        return new SpeedDialFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // The adapter starts with no cursor and gets one only in onResume. The "number" and "cnt"
        // columns must exist in the cursor that getFrequentCallers returns.
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{"number", "cnt"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A cursor adapter's item is its cursor moved to the tapped row, so the number is
                // read from that row.
                Cursor row = (Cursor) adapter.getItem(position);
                CallUtil.placeCall(getActivity(), row.getString(row.getColumnIndexOrThrow("number")), false);
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so counts changed by calls made elsewhere show up. changeCursor
        // closes the cursor it replaces.
        adapter.changeCursor(DialerDatabase.getInstance(getActivity()).getFrequentCallers());
    }

    @Override
    public void onDestroyView() {
        // Closes the current cursor before the view is destroyed. The adapter field survives, and
        // the next onResume gives it a new cursor.
        adapter.changeCursor(null);
        super.onDestroyView();
    }
}
