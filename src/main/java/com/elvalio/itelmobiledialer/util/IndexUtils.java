package com.elvalio.itelmobiledialer.util;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes of the side index of the phone book.
 */
public final class IndexUtils {

    private IndexUtils() {
    }

    /**
     * The height that all the list's rows take, with the dividers between them.
     */
    public static int getListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int height = 0;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(unspecified, unspecified);
            height += row.getMeasuredHeight();
        }
        return height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
    }
}
