/*
 * Background loading is delegated to loadData, and every result is cached in data whether or not
 * it reaches the client. onStartLoading registers for the local change broadcast once and hands
 * back any cached list at once. It loads afresh when nothing is cached or a change arrived.
 * onReset stops loading, unregisters the receiver and drops the cache.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

/**
 * Loads a list in the background and loads it again when the app announces changed data
 * (IntentUtil.sendDataChanged).
 */
public abstract class AsyncDataLoader extends AsyncTaskLoader<List> {
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onContentChanged reloads at once while the loader is started. Otherwise it flags the
            // change, and the next onStartLoading's takeContentChanged sees it.
            onContentChanged();
        }
    };
    private List data;
    private boolean registered;

    public AsyncDataLoader(Context context) {
        super(context);
    }

    public abstract List loadData();

    @Override
    public List loadInBackground() {
        return loadData();
    }

    @Override
    public void deliverResult(List data) {
        this.data = data;
        // A result that arrives while stopped is only cached, and is delivered at the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // The flag keeps repeated start/stop cycles from registering the receiver twice. The
        // receiver stays registered while stopped, so no change is missed.
        if (!registered) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(changeReceiver,
                    new IntentFilter("async_task_loader_data_changed"));
            registered = true;
        }
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (registered) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeReceiver);
            registered = false;
        }
        // Clearing the cache makes the next start load from scratch.
        data = null;
    }
}
