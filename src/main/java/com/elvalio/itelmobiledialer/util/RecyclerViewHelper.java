/*
 * Attaches an ItemTouchHelper to a RecyclerView so that a horizontal swipe hands the row's adapter
 * position to the listener; dragging is off. The helper only slides the row away. The listener
 * must remove the item and notify the adapter, or the row stays blank.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-delete on a list: a row swiped left or right asks its adapter to delete it.
 */
public final class RecyclerViewHelper {

    private RecyclerViewHelper() {
    }

    public interface ItemActionListener {
        void onDeleteItem(int position);
    }

    public static void attachItemActionListener(Activity activity, RecyclerView recyclerView, final ItemActionListener listener) {
        // Zero drag directions turns off moving; LEFT | RIGHT allows swipes in both directions.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView view, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                listener.onDeleteItem(holder.getAdapterPosition());
            }
        }).attachToRecyclerView(recyclerView);
    }
}
